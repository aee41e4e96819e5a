/*
 * Declares a store of string settings addressed by string keys, which can be filled from defaults,
 * plus a second store that maps integer ids to barcode type prefix strings with its own reset and
 * merge operations.
 */
package com.elmeno.nquire350main.store;

import android.support.annotation.NonNull;

import java.util.Map;

public interface ISettingsStore {

    /**
     * Each prefix is matched against the start of keys, so getSets(STORGE_PREFIX_FONT) in
     * SettingsSharePreferences returns every key beginning with "Messages Font sizes".
     */
    String STORGE_PREFIX_ERR = "Messages Error message";
    String STORGE_PREFIX_IDLE = "Messages Idle message";
    String STORGE_PREFIX_FONT = "Messages Font sizes";
    String STORGE_PREFIX_TOUCH = "Miscellaneous Touch screen";
    String STORGE_PREFIX_GPIO = "Miscellaneous GPIO";
    String STORGE_PREFIX_MISC = "Miscellaneous Text and messages";
    String STORGE_PREFIX_RFID = "Scanner Mifare scanner";
    String STORGE_PREFIX_PROTOCOL = "Network NQuire protocol settings";


    boolean isInitialized();

    void loadDefaultSettings();

    void updateNewSettings();

    String get(String key);

    void set(String key, String value);

    boolean contains(String key);

    Map<String, String> getSets(String prefix);

    //CIT use
    String getCitBarcodeTypePrefix(int elmenoU3Id);

    Map<Integer, String> getAllCitBarcodeTypePrefix();

    boolean setCitBarcodeTypePrefix(int elmenoU3Id, @NonNull String typePrefix);

    boolean setCitDefaultBarcodeTypePrefix();

    boolean updateCitNewBarcodeTypePrefix();
}
