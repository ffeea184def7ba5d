/*
 * Holds one bridge as four public strings, along with the map keys and flag values that describe
 * it. getData copies the fields into a new HashMap keyed by the LOCATION, PHONE_NUMBER, IS_DEFAULT
 * and DIALING_FORMAT constants.
 */
package com.ixneria.ccd.bean;

import java.util.HashMap;
import java.util.Map;

public class BridgeEntry {

    public static final String LOCATION = "location";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String IS_DEFAULT = "isDefault";
    public static final String DIALING_FORMAT = "dialingFormat";

    /**
     * isDefault is compared with these strings by value. Any value other than "y" is treated as
     * not default.
     */
    public static final String DEFAULT_YES = "y";
    public static final String DEFAULT_NO = "n";

    public static final String JSON_MAPPING_LOCATION = "location";
    public static final String JSON_MAPPING_CONF_CODE = "confCode";

    public String location;
    public String phoneNumber;
    public String isDefault;
    public String dialingFormat;

    public BridgeEntry(String location, String phoneNumber, String isDefault, String dialingFormat) {
        this.location = location;
        this.phoneNumber = phoneNumber;
        this.isDefault = isDefault;
        this.dialingFormat = dialingFormat;
    }

    /**
     * A new map is built on each call, so changing the map leaves the bean unchanged. Null fields
     * are stored as null values.
     */
    public Map<String, String> getData() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(LOCATION, location);
        map.put(PHONE_NUMBER, phoneNumber);
        map.put(IS_DEFAULT, isDefault);
        map.put(DIALING_FORMAT, dialingFormat);
        return map;
    }

}
