/*
 * An Android bound service that exposes grouped device settings and relays change requests to one
 * in-process listener. Clients binding with one action get an AIDL stub. Its setters write JSON
 * key/value pairs into named settings sections, and its getters read those sections back as JSON.
 * Clients binding with the other action get a local Binder that only registers the listener. Each
 * accepted change is stored first and then posted through a Handler, so the listener runs on the
 * main thread rather than the caller's binder thread. onCreate must run before any stub call
 * because it creates the store that every method uses.
 */
package com.elmeno.nquire350main;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elmeno.nquire350main.net.OnNquireMainServiceEventListener;
import com.elmeno.nquire350main.store.ISettingsStore;
import com.elmeno.nquire350main.store.SettingsSharePreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CitService extends Service {

    /**
     * Null until onCreate, then a SynchronizedSettingsStore, so stub calls arriving on concurrent
     * binder threads take turns on the underlying store.
     */
    private ISettingsStore runtimeSetsStore = null;
    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the service; every listener callback is posted here.
     */
    private Handler msgHandler = new Handler();
    /**
     * Set only through CitServiceBinder and may stay null; each posted Runnable checks it at run
     * time and does nothing when it is absent.
     */
    private OnNquireMainServiceEventListener onNquireMainServiceEventListener = null;

    /**
     * Returned from onBind for the local binder action; it carries no settings calls, only
     * listener registration.
     */
    private CitServiceBinder citServiceBinder = new CitServiceBinder();

    /**
     * Local, same-process binder whose only job is to hand the service a listener.
     */
    public class CitServiceBinder extends Binder {
        public void setOnNquireMainServiceEventListener(OnNquireMainServiceEventListener onNquireMainServiceEventListener) {
            // Writes the outer service's field, so a later registration replaces the earlier
            // listener and passing null stops all notifications.
            CitService.this.onNquireMainServiceEventListener = onNquireMainServiceEventListener;
        }
    }

    /**
     * Cross-process interface returned for the AIDL action. Its methods run on binder threads,
     * which is why store access goes through the synchronized wrapper and listener calls are
     * posted to msgHandler.
     */
    private ICitService.Stub mBinder = new ICitService.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }

        // Stores each JSON entry under "<section> <key>" if that setting exists; returns whether anything was stored.
        private boolean doSet(String section, JSONObject setJson) throws JSONException {
            // Becomes true at the first key that matches an existing setting; keys the store does
            // not contain are skipped without error.
            boolean needUpdate = false;

            Iterator<String> it = setJson.keys();

            while (it.hasNext()) {
                String jsonKey = it.next();
                // For example, a JSON key k under section "Miscellaneous GPIO" is checked and
                // stored as "Miscellaneous GPIO k".
                String key = section + " " + jsonKey;
                if (runtimeSetsStore.contains(key)) {
                    // If getString throws partway through, keys already written stay stored and
                    // the exception reaches the caller instead of a return value.
                    runtimeSetsStore.set(key, setJson.getString(jsonKey));
                    needUpdate = true;
                }
            }

            return needUpdate;
        }

        // Collects all settings of a section, with the "<section> " prefix stripped from the keys.
        private JSONObject doGet(String section) {
            // Starts empty, so a section with no entries yields "{}" once converted to a string.
            JSONObject valsJson = new JSONObject();

            try {
                Map<String, String> sets = runtimeSetsStore.getSets(section);

                Set<String> setKeySet = sets.keySet();
                for (String key : setKeySet) {
                    // Drops the section name plus its separating space, so this relies on every
                    // returned key starting with that prefix; for "Miscellaneous GPIO" (18
                    // characters), "Miscellaneous GPIO x" becomes "x".
                    valsJson.put(key.substring(section.length() + 1, key.length()), sets.get(key));
                }
            } catch (JSONException e) {
                // Entries put before the failure are still returned.
                e.printStackTrace();
            }

            return valsJson;
        }

        @Override
        public boolean setIdleMsg(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                // Final because the posted Runnable captures it; the listener receives the whole
                // parsed object, including keys that doSet ignored.
                final JSONObject setJson = new JSONObject(setJsonStr);

                // The listener is notified only when at least one key was stored.
                if (doSet("Messages Idle message", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.OnIdleMsgUpdated(setJson);
                        }
                    });
                }
                // Reached whenever the string parses as JSON, so true does not mean any setting
                // changed; malformed JSON or a failing value leaves ret false.
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getIdleMsg() throws RemoteException {
            return doGet("Messages Idle message").toString();
        }

        @Override
        public boolean setErrMsg(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                // Same parse, store and notify sequence as setIdleMsg, applied to the error
                // message section.
                final JSONObject setJson = new JSONObject(setJsonStr);
                if (doSet("Messages Error message", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.OnErrMsgUpdated(setJson);
                        }
                    });
                }
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getErrMsg() throws RemoteException {
            return doGet("Messages Error message").toString();
        }

        @Override
        public boolean setProtocolParam(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                final JSONObject setJson = new JSONObject(setJsonStr);
                // Same sequence again; each JSON setter differs only in the section name and the
                // listener method it calls.
                if (doSet("Network NQuire protocol settings", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.OnProtocolParamUpdated(setJson);
                        }
                    });
                }

                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getProtocolParam() throws RemoteException {
            return doGet("Network NQuire protocol settings").toString();
        }

        @Override
        public boolean setGpioParam(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                final JSONObject setJson = new JSONObject(setJsonStr);
                if (doSet("Miscellaneous GPIO", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.OnGpioParamUpdated(setJson);
                        }
                    });
                }
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getGpioParam() throws RemoteException {
            return doGet("Miscellaneous GPIO").toString();
        }

        @Override
        public boolean setMsgMisc(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                final JSONObject setJson = new JSONObject(setJsonStr);
                if (doSet("Miscellaneous Text and messages", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.OnMsgMiscUpdated(setJson);
                        }
                    });
                }

                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getMsgMisc() throws RemoteException {
            return doGet("Miscellaneous Text and messages").toString();
        }

        @Override
        public boolean setFont(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                final JSONObject setJson = new JSONObject(setJsonStr);
                if (doSet("Messages Font sizes", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.OnFontUpdate(setJson);
                        }
                    });
                }
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getFont() throws RemoteException {
            return doGet("Messages Font sizes").toString();
        }

        @Override
        public boolean setDisplayBrightness(final int brightness) throws RemoteException {
            Log.d("", "brightness=" + brightness);
            boolean ret = false;

            // The range is inclusive: 0 and 100 are accepted, while -1 or 101 return false with
            // nothing stored and no listener call.
            if (brightness >= 0 &&
                    brightness <= 100) {
                // Stored as decimal text, so 75 becomes "75", which getDisplayBrightness parses
                // back.
                runtimeSetsStore.set("Miscellaneous Interaction Display brightness", Integer.toString(brightness));
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onNquireMainServiceEventListener != null)
                            onNquireMainServiceEventListener.OnDisplayBrightnessUpdated(brightness);
                    }
                });
                ret = true;
            }

            return ret;
        }

        @Override
        public int getDisplayBrightness() throws RemoteException {
            int brightness = 0;
            try {
                // If the stored value is not a decimal integer, including a missing (null) value,
                // parseInt throws and 0 is returned.
                brightness = Integer.parseInt(runtimeSetsStore.get("Miscellaneous Interaction Display brightness"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return brightness;
        }

        @Override
        public boolean setTouchParam(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                final JSONObject setJson = new JSONObject(setJsonStr);
                if (doSet("Miscellaneous Touch screen", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.onTouchParamUpdated(setJson);
                        }
                    });
                }

                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getTouchParam() throws RemoteException {
            return doGet("Miscellaneous Touch screen").toString();
        }

        @Override
        public boolean enableNqBarcodeId(final boolean enable) throws RemoteException {
            // Stores "Yes" or "No", then notifies and returns true whatever the previous value
            // was.
            runtimeSetsStore.set("Scanner Barcodes Enable barcode ID", enable ? "Yes" : "No");
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onNquireMainServiceEventListener != null)
                        onNquireMainServiceEventListener.onEnableNqBarcodeId(enable);
                }
            });

            return true;
        }

        @Override
        public boolean isNqBarcodeIdEnable() throws RemoteException {
            // The comparison ignores case, and a null value yields false, so a missing setting
            // reads as disabled.
            return "Yes".equalsIgnoreCase(runtimeSetsStore.get("Scanner Barcodes Enable barcode ID"));
        }

        @Override
        public boolean setRfidParam(String setJsonStr) throws RemoteException {
            boolean ret = false;

            try {
                final JSONObject setJson = new JSONObject(setJsonStr);
                if (doSet("Scanner Mifare scanner", setJson)) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onNquireMainServiceEventListener != null)
                                onNquireMainServiceEventListener.onRfidParamUpdated(setJson);
                        }
                    });

                    // Unlike the other JSON setters, ret is set only inside this branch, so the
                    // result is true only when at least one key was stored.
                    ret = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public String getRfidParam() throws RemoteException {
            return doGet("Scanner Mifare scanner").toString();
        }

        @Override
        public boolean setBarcodeTypePrefix(Map map) throws RemoteException {
            // Keys must be Integer and values String. Any other type makes the cast throw a
            // ClassCastException out of this call, after earlier entries have already been
            // written.
            Set keys = map.keySet();
            for (Object key : keys
            ) {
                // The boolean from each store call is not checked; the method notifies once after
                // the loop and returns true.
                runtimeSetsStore.setCitBarcodeTypePrefix((Integer) key, (String) map.get(key));
            }


            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onNquireMainServiceEventListener != null)
                        onNquireMainServiceEventListener.onBarcodeTypePrefixUpdated();
                }
            });

            return true;
        }

        @Override
        public Map getAllBarcodeTypePrefix() throws RemoteException {
            return runtimeSetsStore.getAllCitBarcodeTypePrefix();
        }

        @Override
        public boolean setDefaultBarcodeTypePrefix() throws RemoteException {
            // Resets the prefixes in the store, then sends the same update notification as
            // setBarcodeTypePrefix.
            runtimeSetsStore.setCitDefaultBarcodeTypePrefix();

            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onNquireMainServiceEventListener != null)
                        onNquireMainServiceEventListener.onBarcodeTypePrefixUpdated();
                }
            });

            return true;
        }

        @Override
        public boolean print(final String text, final int fontSize, final byte align, final int timeout) throws RemoteException {
            // Nothing is printed here. The arguments go to the listener on the Handler's thread,
            // and true is returned even when no listener is registered.
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onNquireMainServiceEventListener != null)
                        onNquireMainServiceEventListener.OnPrint(text, fontSize, align, timeout);
                }
            });
            return true;
        }

        @Override
        public boolean restartRemoteCmdConnection() throws RemoteException {
            // Like print, this only forwards a request to the listener; the return value says
            // nothing about the outcome.
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onNquireMainServiceEventListener != null)
                        onNquireMainServiceEventListener.OnRestartRemoteCmdConnection();
                }
            });
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // On first run the store gets default settings and default barcode prefixes. Otherwise
        // existing values are kept and the store is asked to add any newly defined ones.
        ISettingsStore settingsStore = new SettingsSharePreferences(getApplication());

        if (!settingsStore.isInitialized()) {
            settingsStore.loadDefaultSettings();
            settingsStore.setCitDefaultBarcodeTypePrefix();
        } else {
            settingsStore.updateNewSettings();
            settingsStore.updateCitNewBarcodeTypePrefix();
        }

        // Only the wrapper is kept, so every later call goes through its lock.
        runtimeSetsStore = new SynchronizedSettingsStore(settingsStore);
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        // When the action is null or matches neither resource string, null is returned and the
        // client receives no binder.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(getString(R.string.action_aidl_NQUIRE_CIT))) {
                binder = mBinder;
            } else if (action.equals(getString(R.string.action_binder_NQUIRE_CIT))) {
                binder = citServiceBinder;
            }
        }
        return binder;
    }

    /**
     * Every method is synchronized on this wrapper instance, which serializes calls from
     * concurrent binder threads; each one forwards to the wrapped store unchanged.
     */
    private class SynchronizedSettingsStore implements ISettingsStore {
        private ISettingsStore settingsStore;

        public SynchronizedSettingsStore(ISettingsStore settingsStore) {
            this.settingsStore = settingsStore;
        }

        @Override
        public synchronized boolean isInitialized() {
            return settingsStore.isInitialized();
        }

        @Override
        public synchronized void loadDefaultSettings() {
            settingsStore.loadDefaultSettings();
        }

        @Override
        public synchronized void updateNewSettings() {
            settingsStore.updateNewSettings();
        }

        @Override
        public synchronized String get(String key) {
            return settingsStore.get(key);
        }

        @Override
        public synchronized void set(String key, String value) {
            settingsStore.set(key, value);
        }

        @Override
        public synchronized boolean contains(String key) {
            return settingsStore.contains(key);
        }

        @Override
        public synchronized Map<String, String> getSets(String group) {
            return settingsStore.getSets(group);
        }

        @Override
        public synchronized String getCitBarcodeTypePrefix(int id) {
            return settingsStore.getCitBarcodeTypePrefix(id);
        }

        @Override
        public synchronized boolean setCitBarcodeTypePrefix(int id, String prefix) {
            return settingsStore.setCitBarcodeTypePrefix(id, prefix);
        }

        @Override
        public synchronized Map<Integer, String> getAllCitBarcodeTypePrefix() {
            return settingsStore.getAllCitBarcodeTypePrefix();
        }

        @Override
        public synchronized boolean setCitDefaultBarcodeTypePrefix() {
            return settingsStore.setCitDefaultBarcodeTypePrefix();
        }

        @Override
        public synchronized boolean updateCitNewBarcodeTypePrefix() {
            return settingsStore.updateCitNewBarcodeTypePrefix();
        }
    }


}
