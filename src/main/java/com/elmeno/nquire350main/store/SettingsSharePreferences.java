/*
 * Keeps the runtime settings and the barcode type prefixes in two separate Android
 * SharedPreferences files, each filled from a JSON asset. loadDefaultSettings and
 * setCitDefaultBarcodeTypePrefix wipe a file and refill it from its asset. updateNewSettings and
 * updateCitNewBarcodeTypePrefix only add asset keys the file lacks, so stored values survive.
 * isInitialized reports whether loadDefaultSettings has run. Every value is stored as a string,
 * and every write is committed with apply.
 */
package com.elmeno.nquire350main.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSharePreferences implements ISettingsStore {
    /**
     * One editor per file is created in the constructor and reused by every write, so puts left
     * pending by one method are committed by the next apply on the same editor.
     */
    private SharedPreferences barcodeTyptePrefixPreferences = null;
    private SharedPreferences.Editor barcodeTyptePrefixEditor = null;
    private SharedPreferences settingsPreferences = null;
    private SharedPreferences.Editor settingsEditor = null;
    private Context appContext = null;

    public SettingsSharePreferences(Context appCtx) {
        appContext = appCtx;
        settingsPreferences = appContext.getSharedPreferences("cit_runtime_param", Context.MODE_PRIVATE);
        settingsEditor = settingsPreferences.edit();
        barcodeTyptePrefixPreferences = appContext.getSharedPreferences("cit_barcode_type_prefix",Context.MODE_PRIVATE);
        barcodeTyptePrefixEditor = barcodeTyptePrefixPreferences.edit();
    }

    @Override
    public boolean isInitialized() {
        // The "initialized" flag is written only by loadDefaultSettings; a file that was never
        // filled reads the default "no" and gives false.
        return settingsPreferences.getString("initialized", "no").equals("yes");
    }

    //read in the given JSON file from the asset directory; null on read or parse errors
    private JSONObject loadDefaultSettinsJson(final String jsonFile) {
        JSONObject defSetsObj = null;
        BufferedReader jsonReader = null;

        // Reads the whole asset into one string in 1024-char chunks before parsing; read returns
        // -1 at end of stream, which ends the loop.
        try {
            jsonReader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(jsonFile)));
            char[] buf = new char[1024];
            int n = 0;
            StringBuilder jsonStrBuilder = new StringBuilder(1024 * 5);
            while ((n = jsonReader.read(buf, 0, buf.length)) > 0) {
                jsonStrBuilder.append(buf, 0, n);
            }
            defSetsObj = new JSONObject(jsonStrBuilder.toString());

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return defSetsObj;
    }

    @Override
    public void loadDefaultSettings() {
        // Requires the asset to load: on a read or parse failure the helper returns null and
        // keys() below throws NullPointerException.
        JSONObject defSetsObj = loadDefaultSettinsJson("default_settings.json");
        Iterator<String> keys = defSetsObj.keys();
        String key;
        // The editor applies clear() before the puts of the same commit, so the file ends up
        // holding exactly the asset's keys plus the flag.
        settingsEditor.clear();
        while (keys.hasNext()) {
            key = keys.next();
            // optString coerces non-string JSON values, so a number 5 is stored as "5".
            settingsEditor.putString(key, defSetsObj.optString(key));
        }
        settingsEditor.putString("initialized", "yes");
        settingsEditor.apply();
    }

    @Override
    public void updateNewSettings() {
        JSONObject defSetsObj = loadDefaultSettinsJson("default_settings.json");
        Iterator<String> keys = defSetsObj.keys();
        String key;
        try {
            while (keys.hasNext()) {
                key = keys.next();
                // Only keys absent from the file are added, so a stored value keeps its setting
                // while a key new to the asset gets its default.
                if (!settingsPreferences.contains(key)) {
                    settingsEditor.putString(key, defSetsObj.getString(key));
                }
            }
            // A JSONException from getString skips this apply, but puts made so far stay pending
            // in the shared editor.
            settingsEditor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String get(final String key) {
        // A missing key reads as the empty string, so an absent key and an empty value look alike
        // unless contains() is checked.
        return settingsPreferences.getString(key, "");
    }

    @Override
    public void set(final String key, final String value) {
        settingsEditor.putString(key, value).apply();
    }

    @Override
    public boolean contains(final String key) {
        return settingsPreferences.contains(key);
    }

    @Override
    public Map<String, String> getSets(final String prefix) {
        // Scans every stored key; an empty prefix matches all of them, including the "initialized"
        // flag. Values are read back with getString, which works because this class writes only
        // strings.
        Set<String> keySet = settingsPreferences.getAll().keySet();
        Map<String, String> resultSets = new HashMap<>(keySet.size());

        for (String key : keySet) {
            if (key.startsWith(prefix)) {
                resultSets.put(key, settingsPreferences.getString(key, ""));
            }
        }

        return resultSets;
    }

    @Override
    public String getCitBarcodeTypePrefix(int elmenoU3Id) {
        // Ids are stored as decimal text, so id 13 uses the key "13"; an id with no entry gives
        // "".
        return barcodeTyptePrefixPreferences.getString(String.valueOf(elmenoU3Id), "");
    }

    @Override
    public boolean setCitBarcodeTypePrefix(int elmenoU3Id, @NonNull String typePrefix) {
        barcodeTyptePrefixEditor.putString(String.valueOf(elmenoU3Id), typePrefix).apply();
        return true;
    }

    @Override
    public Map<Integer, String> getAllCitBarcodeTypePrefix() {
        Map<String, ?> map = barcodeTyptePrefixPreferences.getAll();
        Set<String> keySet = map.keySet();
        Map<Integer, String> ret = new HashMap<>();
        for (String s: keySet) {
            // Every key must parse as a decimal int. Keys written by setCitBarcodeTypePrefix do; a
            // non-numeric key coming from the asset would throw NumberFormatException.
            ret.put(Integer.parseInt(s), (String)(map.get(s)));
        }
        return ret;
    }

    @Override
    public boolean setCitDefaultBarcodeTypePrefix() {
        JSONObject defBarcodeTypePrefixJson = loadDefaultSettinsJson("default_barcode_type_prefix.json");
        Iterator<String> keys = defBarcodeTypePrefixJson.keys();
        String key;
        // Like loadDefaultSettings, this needs the asset to load and replaces the whole prefix
        // file; it returns true whenever it does not throw.
        barcodeTyptePrefixEditor.clear();
        while (keys.hasNext()) {
            key = keys.next();
            barcodeTyptePrefixEditor.putString(key, defBarcodeTypePrefixJson.optString(key));
        }
        barcodeTyptePrefixEditor.apply();
        return true;
    }

    @Override
    public boolean updateCitNewBarcodeTypePrefix() {
        JSONObject defBarcodeTypePrefixJson = loadDefaultSettinsJson("default_barcode_type_prefix.json");
        Iterator<String> keys = defBarcodeTypePrefixJson.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            // Adds only ids missing from the prefix file and keeps stored prefixes; it also
            // returns true in every case that does not throw.
            if (!barcodeTyptePrefixPreferences.contains(key)) {
                barcodeTyptePrefixEditor.putString(key, defBarcodeTypePrefixJson.optString(key));

            }

        }
        barcodeTyptePrefixEditor.apply();
        return true;
    }
}
