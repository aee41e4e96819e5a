/*
 * Drives one of two output GPIO pins high or low from a four-byte remote command. The constructor
 * maps the pin byte to the pin identifier that GpioUtils expects. callback checks the length, pin
 * and value, then writes the level. It returns -1 for a malformed command, -2 when GpioUtils
 * reports failure and 0 otherwise; nothing is sent back to the remote source.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;
import com.elmeno.nquire350main.utils.GpioUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback to receive set-gpio cmd from remote server
 *
 */
public class SetGpioCmdCallback implements RemoteCmdThread.ICitCmdCallback {

    private static final byte PIN_BYTE_OUT1 = '0';
    private static final byte PIN_BYTE_OUT2 = '1';
    private static final byte VAL_BYTE_LOW = '0';
    private static final byte VAL_BYTE_HIGH = '1';

    /**
     * Store out-pin-num and corresponding file-pin-num.
     * <p>
     * out-pin-num ~ pin-num in commands between remote server and nquire
     */
    private Map<Byte, String> pinMap = new HashMap<>(2);

    public SetGpioCmdCallback(){
        pinMap.put(PIN_BYTE_OUT1, GpioUtils.OUTPIN1);
        pinMap.put(PIN_BYTE_OUT2, GpioUtils.OUTPIN2);
    }

    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = 0;
        do{
            // The length must be exactly four, so both shorter and longer commands return -1.
            if(cmd.length!=4){
                // cmd[0~1] = command
                // cmd[2] = pin-number
                // cmd[3] = high / low
                ret = -1;
                break;
            }
            byte pin = cmd[2];
            byte setVal = cmd[3];
            String accessFile = pinMap.get(pin);
            if(accessFile == null){
                // pin number error
                ret = -1;
                break;
            }
            if(setVal != VAL_BYTE_HIGH && setVal != VAL_BYTE_LOW){
                // set value error
                ret = -1;
                break;
            }
            // Example: bytes 2 and 3 equal to '1' and '1' set the second output pin high; '0' and
            // '0' set the first one low.
            if(!GpioUtils.setOutPinHigh(accessFile, (setVal == VAL_BYTE_HIGH))){
                ret = -2;
                break;
            }
        }while(false);
        return ret;
    }
}
