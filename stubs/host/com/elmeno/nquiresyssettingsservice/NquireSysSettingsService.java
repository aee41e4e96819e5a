/*
 * Stand-in for the device's system settings service, another app (package
 * com.elmeno.nquiresyssettingsservice) that CitGpio binds: a plain Binder that keeps the flag
 * enableObservingGpio sets, and while it is set passes a GPIO switch change on as the broadcast
 * the real service sends.
 */
package com.elmeno.nquiresyssettingsservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NquireSysSettingsService extends INquireSysSettings.Stub {
    public static final String ACTION = "com.elmeno.nquiresyssettingsservice.aidl.action.NQUIRE_SYS_SETTINGS";
    public static final ComponentName COMPONENT = new ComponentName("com.elmeno.nquiresyssettingsservice",
            "com.elmeno.nquiresyssettingsservice.NquireSysSettingsService");

    private volatile boolean observingGpio = false;

    @Override
    public void enableObservingGpio(boolean enable) {
        observingGpio = enable;
    }

    public boolean isObservingGpio() {
        return observingGpio;
    }

    /** A GPIO input switch changed; observers hear it while observing is on. */
    public void switchChanged(Context context, String switchName, String state) {
        if (observingGpio) {
            context.sendBroadcast(new Intent("com.elmeno.nquiresyssettingsservice.broadcast.GPIO_CHANGE")
                    .putExtra("SWITCH_NAME", switchName)
                    .putExtra("SWITCH_STATE", state));
        }
    }
}
