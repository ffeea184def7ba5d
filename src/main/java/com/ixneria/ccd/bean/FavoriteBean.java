/*
 * Holds one favourite as six public strings: a name, a complex phone number, a basic phone number
 * with conference code and leader pin, and a calling method. getData copies them into a new map
 * keyed by the matching constants.
 */
package com.ixneria.ccd.bean;

import java.util.HashMap;
import java.util.Map;

public class FavoriteBean {

    public static final String NAME = "name";
    public static final String COMPLEX_PHONE_NUMBER = "complexPhoneNumber";
    public static final String BASIC_PHONE_NUMBER = "basicPhoneNumber";
    public static final String BASIC_CONFERENCE_CODE = "basicConferenceCode";
    public static final String BASIC_LEADER_PIN = "basicLeaderPin";
    public static final String CALLING_METHOD = "callingMethod";
    /**
     * callingMethod is a free string. This class never compares it with CALLING_METHOD_BASIC or
     * CALLING_METHOD_COMPLEX.
     */
    public static final String CALLING_METHOD_BASIC = "basic";
    public static final String CALLING_METHOD_COMPLEX = "complex";

    public String name;
    public String complexPhoneNumber;
    public String basicPhoneNumber;
    public String basicConferenceCode;
    public String basicLeaderPin;
    public String callingMethod;

    public FavoriteBean(String name, String complexPhoneNumber, String basicPhoneNumber, String basicConferenceCode, String basicLeaderPin, String callingMethod) {
        this.name = name;
        this.complexPhoneNumber = complexPhoneNumber;
        this.basicPhoneNumber = basicPhoneNumber;
        this.basicConferenceCode = basicConferenceCode;
        this.basicLeaderPin = basicLeaderPin;
        this.callingMethod = callingMethod;
    }

    /**
     * A new HashMap is built on each call, so changes to the map do not reach the bean. Null
     * fields are stored as null values under their keys.
     */
    public Map<String, String> getData() {

        Map<String, String> map = new HashMap<String, String>();
        map.put(NAME, name);
        map.put(COMPLEX_PHONE_NUMBER, complexPhoneNumber);
        map.put(BASIC_PHONE_NUMBER, basicPhoneNumber);
        map.put(BASIC_CONFERENCE_CODE, basicConferenceCode);
        map.put(BASIC_LEADER_PIN, basicLeaderPin);
        map.put(CALLING_METHOD, callingMethod);
        return map;
    }

}
