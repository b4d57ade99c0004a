package com.bravonor.frontpage.pages.work;

/**
 * The five work app spheres. IDS and LABELS are parallel, and a slot number is a position in them.
 */
final class WorkModel {
    static final String[] IDS = {"teams", "mail", "people", "cloud", "contacts"};
    static final String[] LABELS = {"Teams", "Mail", "People", "Cloud", "Contacts"};

    static boolean validSlot(int slot) {
        return slot >= 0 && slot < IDS.length;
    }

    /**
     * "serial:package/class", e.g. "10:com.example/com.example.Main", so one component in two
     * profiles gets two keys.
     */
    static String key(long profileSerial, String component) {
        return profileSerial + ":" + component;
    }
}
