/*
 * Replies to a remote state query with the current GMT time and the system's available memory. The
 * reply body is "NS", then now:"yyyy.MM.dd-HH:mm:ss", then |memfree: with the byte count from
 * ActivityManager, all passed through the runtime params' formatter. Without a source it returns
 * -1 and sends nothing.
 */
package com.elmeno.nquire350main.cmdcallback;

import android.app.ActivityManager;
import android.content.Context;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Callback to receive get-nquire-state cmd from remote server
 *
 */
public class GetNqStateCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = 0;
        do{
            if(remoteCmdSrc == null){
                ret = -1;
                break;
            }
            // get current date
            SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss", Locale.US);
            gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currGmtTime = gmtTimeFormat.format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).getTime());
            // get memory left
            ActivityManager am = (ActivityManager) citFunction.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the MemoryInfo object in place; availMem is reported in bytes.
            am.getMemoryInfo(mi);
            long availMem = mi.availMem;
            // build msg to reply remote-cmd
            StringBuilder sb = new StringBuilder();
            sb.append("NS").append("now:\"").append(currGmtTime).append("\"").append("|").append("memfree:").append(availMem);
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(sb.toString()));
        }while(false);
        return ret;
    }
}
