// Stand-in: the AIDL interface of the device's system settings service (another app on the
// device), with only the method this app calls.
package com.elmeno.nquiresyssettingsservice;

interface INquireSysSettings {
    void enableObservingGpio(boolean enable);
}
