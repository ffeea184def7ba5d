/*
 * Keeps an in-memory list of bridge entries loaded from DatabaseHelper and answers questions about
 * it. It finds the default entry, whose isDefault is DEFAULT_YES, and offers two views of the
 * list: an array of locations and a list of maps for UI binding. makeDefault changes the flags in
 * memory and saves the choice through setDefaultBridge. getEntriesForList must run once before
 * makeDefault or refreshBridgeEntries, because those refill entriesForList without creating it.
 */
package com.ixneria.ccd.bean;

import com.ixneria.ccd.DatabaseHelper;

import java.util.ArrayList;
import java.util.Map;

public class BridgeEntries {

    public DatabaseHelper databaseHelper;
    public ArrayList<BridgeEntry> entries;
    private String[] locations;
    private ArrayList<Map<String, String>> entriesForList;

    public BridgeEntries(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        entries = databaseHelper.getBridgeEntries();
    }

    public String getDefaultPhoneNumber() {
        for (int i = 0; i < entries.size(); i++) {
            if (BridgeEntry.DEFAULT_YES.equals(entries.get(i).isDefault))
                return entries.get(i).phoneNumber;
        }
        // Returns the phone number of the first entry flagged as default, or an empty string when
        // no entry has the DEFAULT_YES flag.
        return "";
    }

    public BridgeEntry getDefault() {
        for (int i = 0; i < entries.size(); i++) {
            if (BridgeEntry.DEFAULT_YES.equals(entries.get(i).isDefault))
                return entries.get(i);
        }
        return null;
    }

    /**
     * The array is built on the first call and then cached. Neither refreshBridgeEntries nor
     * makeDefault rebuilds it, so it keeps the locations from the first call.
     */
    public String[] getLocations() {
        if (locations == null) {
            locations = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                locations[i] = entries.get(i).location;
            }
        }
        return locations;
    }

    /**
     * The same list instance is cleared and refilled on every call, so a caller holding an earlier
     * result sees the newest contents.
     */
    public ArrayList<Map<String, String>> getEntriesForList() {
        if (entriesForList == null)
            entriesForList = new ArrayList<Map<String, String>>();
        refreshEntriesForList();
        return entriesForList;
    }

    private void refreshEntriesForList() {
        entriesForList.clear();
        for (int i = 0; i < entries.size(); i++) {
            entriesForList.add(entries.get(i).getData());
        }
    }

    /**
     * Example with three entries and index 1: entries 0 and 2 become "n" and entry 1 becomes "y".
     * Then the location of entry 1 is saved as the default. An index outside the list throws from
     * ArrayList.get, after every flag has already been set to "n".
     */
    public void makeDefault(int index) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            entries.get(i).isDefault = BridgeEntry.DEFAULT_NO;
        }
        entries.get(index).isDefault = BridgeEntry.DEFAULT_YES;
        databaseHelper.setDefaultBridge(entries.get(index).location);
        refreshEntriesForList();
    }

    public void refreshBridgeEntries() {
        entries = databaseHelper.getBridgeEntries();
        refreshEntriesForList();
    }

}
