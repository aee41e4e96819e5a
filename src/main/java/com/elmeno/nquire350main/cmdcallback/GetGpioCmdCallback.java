/*
 * Reads one of two input GPIO pins on request and replies with its level. The constructor maps the
 * pin byte used in remote commands to two values: the pin identifier passed to GpioUtils and the
 * pin number echoed in the reply. callback looks the pin up, reads it and sends the GPIO prefix,
 * the pin number and the level. It returns 0 on success, -1 for a missing source or a bad command,
 * and -2 when reading or replying throws.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;
import com.elmeno.nquire350main.utils.GpioUtils;
import com.elmeno.nquire350main.utils.NquireLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback to receive get-gpio cmd from remote server
 *
 */
public class GetGpioCmdCallback implements RemoteCmdThread.ICitCmdCallback {

    private static final byte PIN_BYTE_IN1 = '0';
    private static final byte PIN_BYTE_IN2 = '1';

    /**
     * Store in-pin-num and corresponding file-pin-num.
     * <p>
     * in-pin-num ~ pin-num in commands between remote server and nquire
     */
    private Map<Byte, PinInfo> pinMap = new HashMap<>(2);

    public GetGpioCmdCallback(){
        pinMap.put(PIN_BYTE_IN1, new PinInfo(GpioUtils.INPIN1, "0"));
        pinMap.put(PIN_BYTE_IN2, new PinInfo(GpioUtils.INPIN2, "1"));
    }

    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {

        int ret = -1;
        do{
            NquireLog.d("callback");
            System.out.println("callback");
            if(remoteCmdSrc==null){
                break;
            }
            // Any length other than three, including commands with extra trailing bytes, is
            // rejected with -1.
            if(cmd.length!=3){
                // cmd[0~1] = command
                // cmd[2] = pin-number
                break;
            }
            byte pin = cmd[2];
            PinInfo pinInfo = pinMap.get(pin);
            if(pinInfo == null) {
                // pin number error
                break;
            }
            try {
                // Example: pin byte '1' selects the second input. If that pin is high, the reply
                // body is the GPIO prefix followed by "11".
                String inPinValue = GpioUtils.isInPinHigh(pinInfo.pinFileNr)?"1":"0";
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(citRuntimeParams.gpioMsgPrefix +
                        pinInfo.pinValNr + inPinValue));
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
                ret = -2;
                break;
            }
        }while(false);
        return ret;
    }

    /**
     * Pairs the two identifiers for one input pin; both are filled by the constructor above.
     */
    private static class PinInfo{
        /**
         * pin number in file
         */
        public String pinFileNr;
        /**
         * pin number in network msg
         */
        public String pinValNr;

        public PinInfo(String fileNr, String valNr){
            this.pinFileNr = fileNr;
            this.pinValNr = valNr;
        }
    }
}
