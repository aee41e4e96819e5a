/*
 * Reports the state of configured GPIO pins to remote servers, either by polling on the main
 * thread at a fixed interval or by forwarding change broadcasts as they arrive. start registers
 * the change receiver and binds a system settings service, which is asked to begin observing GPIO
 * once it connects; stop reverses both and cancels polling. Both paths build the same message
 * (prefix, pin report number, state, and optionally the pin's change count), and neither reports
 * in "HTTP client" mode. The receiver counts changes even in poll mode, so polled messages carry
 * counts gathered from broadcasts.
 */
package com.elmeno.nquire350main.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.utils.CommonConst;
import com.elmeno.nquire350main.utils.GpioUtils;
import com.elmeno.nquire350main.utils.NquireLog;
import com.elmeno.nquiresyssettingsservice.INquireSysSettings;

public class CitGpio {
    private Context mContext;
    private Handler citMainThreadHandler;
    private ICitFunction citFunction;
    private CitRuntimeParams citRuntimeParams;

    /**
     * Tags every posted poll so that removeCallbacksAndMessages can cancel them all at once
     * without touching other work queued on the main-looper handler.
     */
    private Object gpioToken = new Object();
    /**
     * The poll runnable reposts itself only while this field is non-null.
     */
    private GpioPollRunnable currGpioPollRunnable = null;
    private GpioChangeBroadcastReceiver gpioChangeBroadcastReceiver = new GpioChangeBroadcastReceiver();

    public CitGpio(Context context, ICitFunction citFunction, CitRuntimeParams citRuntimeParams) {
        this.mContext = context;
        this.citMainThreadHandler = new Handler(Looper.getMainLooper());
        this.citFunction = citFunction;
        this.citRuntimeParams = citRuntimeParams;
    }

    /**
     * Always returns true, whatever the bind result. GPIO observing starts only later, when
     * onServiceConnected runs.
     */
    public boolean start() {
        registerGpioChangeBroadcastReceiver();
        bindNquireSysSetService();
        return true;
    }

    /**
     * The service is told to stop observing before unbinding, because the interface reference is
     * cleared right after.
     */
    public boolean stop() {
        stopGpioReport();
        unregisterGpioChangeBroadcastReceiver();
        if (nquireSysSetServiceIf != null) {
            try {
                nquireSysSetServiceIf.enableObservingGpio(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindNquireSysSetService();
        nquireSysSetServiceIf = null;
        return true;
    }

    public void stopGpioReport() {
        citMainThreadHandler.removeCallbacksAndMessages(gpioToken);
    }

    /**
     * Cancels any pending poll first, so repeated calls never leave two poll chains running. In
     * ON_CHANGE mode it only cancels. The first poll runs gpioPollSpeedMs after the call, for
     * example 500 ms later when the speed is 500.
     */
    public void chkGpioReport() {
        stopGpioReport();
        if (citRuntimeParams.gpioMethod == CitRuntimeParams.GpioMethod.POLL) {
            currGpioPollRunnable = new GpioPollRunnable();
            postAtTimeWrap(currGpioPollRunnable, gpioToken, citRuntimeParams.gpioPollSpeedMs);
        }
    }

    private class GpioPollRunnable implements Runnable {
        @Override
        public void run() {
            try {
                NquireLog.i("GpioPollRunnable ");
                // In HTTP client mode polling ends without being rescheduled
                if ("HTTP client".equals(citRuntimeParams.mode)) {
                    return;
                }

                for (CitRuntimeParams.GpioPinRuntime pinRuntime : citRuntimeParams.gpioPinRuntimeList) {
                    String switchState = GpioUtils.isInPinHigh(pinRuntime.pinPath) ? "1" : "0";
                    // Example: prefix "GPIO", reportNr 2 and a high pin give "GPIO21". With
                    // needGpioCount set and a count of 3, the message becomes "GPIO21 3".
                    String msg = citRuntimeParams.gpioMsgPrefix + pinRuntime.reportNr + switchState;
                    if (citRuntimeParams.needGpioCount) {
                        msg += " " + pinRuntime.changeCount;
                    }
                    NquireLog.i("gpio: " + msg);
                    citFunction.sendMsg2RemoteServers(msg);
                }
            } catch (Exception e) {
                // The catch wraps the whole loop, so an exception on one pin skips the remaining
                // pins for this cycle, but the repost below still runs.
                e.printStackTrace();
            }

            // Reposts the same instance with the same token, so stopGpioReport can still cancel
            // it.
            if (currGpioPollRunnable != null) {
                postAtTimeWrap(currGpioPollRunnable,gpioToken, citRuntimeParams.gpioPollSpeedMs);
            }

        }
    }

    private class GpioChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("SWITCH_NAME");
            String state = intent.getStringExtra("SWITCH_STATE");
            NquireLog.d("GpioChangeBroadcastReceiver;name=" + name + ";state=" + state);
            // Broadcasts missing either extra are ignored.
            if (name == null || state == null) return;

            if (!"HTTP client".equals(citRuntimeParams.mode)) {
                for (CitRuntimeParams.GpioPinRuntime pinRuntime : citRuntimeParams.gpioPinRuntimeList) {
                    NquireLog.d("pinRuntime.switchName=" + pinRuntime.switchName);
                    // Every pin whose switchName matches is counted, so pins sharing a name each
                    // get counted and reported. The count rises under any method, but messages are
                    // sent only in ON_CHANGE mode.
                    if (pinRuntime.switchName.equals(name)) {
                        pinRuntime.changeCount++;
                        if (citRuntimeParams.gpioMethod == CitRuntimeParams.GpioMethod.ON_CHANGE) {
                            //进行GPIO变化上抛
                            String msg = citRuntimeParams.gpioMsgPrefix + pinRuntime.reportNr + state;
                            if (citRuntimeParams.needGpioCount) {
                                msg += " " + pinRuntime.changeCount;
                            }

                            citFunction.sendMsg2RemoteServers(msg);
                        }
                    }
                }
            }
        }
    }

    private void registerGpioChangeBroadcastReceiver() {
        NquireLog.d("registerGpioChangeBroadcastReceiver");
        mContext.registerReceiver(gpioChangeBroadcastReceiver,
                new IntentFilter(CommonConst.BROADCAST_ACTION_GPIO_CHANGE));

    }

    private void unregisterGpioChangeBroadcastReceiver() {
        mContext.unregisterReceiver(gpioChangeBroadcastReceiver);
    }


    private void postAtTimeWrap(Runnable r, Object token, int delayMsec) {
        // postAtTime is used so the token can be attached for cancellation. The target time is
        // based on uptime, which does not advance during deep sleep.
        citMainThreadHandler.postAtTime(r, token, SystemClock.uptimeMillis() + delayMsec);
    }


    private INquireSysSettings nquireSysSetServiceIf = null;
    private ServiceConnection nquireSysSetServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NquireLog.i("nquiresyssettingsservice connected");
            // Observing is enabled on every connection, including the ones that follow a rebind.
            nquireSysSetServiceIf = INquireSysSettings.Stub.asInterface(service);
            try {
                nquireSysSetServiceIf.enableObservingGpio(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            NquireLog.i("nquiresyssettingsservice disconnected");
            // After a disconnect it unbinds and binds again, so observing resumes when the next
            // onServiceConnected call arrives.
            unbindNquireSysSetService();
            nquireSysSetServiceIf = null;
            bindNquireSysSetService();
        }
    };

    private boolean bindNquireSysSetService() {
        Intent mIntent = new Intent("com.elmeno.nquiresyssettingsservice.aidl.action.NQUIRE_SYS_SETTINGS");
        // Names the explicit component, package and class, in addition to the action, so the bind
        // targets exactly that service.
        mIntent.setClassName("com.elmeno.nquiresyssettingsservice",
                "com.elmeno.nquiresyssettingsservice.NquireSysSettingsService");
        return mContext.bindService(mIntent, nquireSysSetServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void unbindNquireSysSetService() {
        mContext.unbindService(nquireSysSetServiceConn);
    }
}
