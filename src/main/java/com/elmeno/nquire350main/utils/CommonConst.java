/*
 * Shared constants: the main service port and two broadcast intent action strings.
 */
package com.elmeno.nquire350main.utils;

public interface CommonConst {
    int MAIN_SERVICE_PORT = 6321;
    String BROADCAST_ACTION_INTO_PROGRAM_MODE = "com.android.server.bcr.broadcast.INTO_PROGRAM_MODE";
    String BROADCAST_ACTION_GPIO_CHANGE = "com.elmeno.nquiresyssettingsservice.broadcast.GPIO_CHANGE";
}
