/*
 * Handles the remote time command in two ways: a short command is answered with the current GMT
 * time as text, while a longer one has its time text parsed into calendar fields that go to the
 * main service as a JSON request.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;
import com.elmeno.nquire350main.utils.NquireException;
import com.elmeno.nquire350main.utils.NquireLog;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/*
    with a time param: set time, format: yyyy.MM.dd-HH:mm:ss
    without it: reply the current GMT time
*/
public class SetTimeCmdCallback implements RemoteCmdThread.ICitCmdCallback{
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        // A command under 21 bytes is treated as a query and answered with the current GMT time
        // instead of setting it.
        if (cmd.length < 21){
            // With no source to reply to, the query cannot be answered, so it returns -1.
            if (remoteCmdSrc == null)
                return -1;
            SimpleDateFormat format = new SimpleDateFormat( "yyyy.MM.dd-HH:mm:ss", Locale.US );
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currGmtTime = format.format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).getTime());
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(currGmtTime));
            return 0;
        }

        // Bytes 0-1 are skipped; the next 19 bytes match the length of the yyyy.MM.dd-HH:mm:ss
        // pattern, and any bytes after byte 20 are ignored.
        String dateTime = new String(cmd, 2, 19);
        try {
            SimpleDateFormat format = new SimpleDateFormat( "yyyy.MM.dd-HH:mm:ss", Locale.US );
            // This parse overload returns null instead of throwing on bad text, and the check
            // below turns that into an exception so it reaches the -2 path. No time zone is set
            // here, and the default lenient mode rolls out-of-range fields over rather than
            // rejecting them.
            Date date = format.parse(dateTime, new ParsePosition(0));
            if (date == null)
                throw new NquireException("invalid param");
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTime(date);
            JSONObject valJson = new JSONObject();
            valJson.put("year", calendar.get(Calendar.YEAR));
            valJson.put("month", (calendar.get(Calendar.MONTH)) + 1); //Jan begin with 0
            valJson.put("day", calendar.get(Calendar.DAY_OF_MONTH));
            valJson.put("hour", calendar.get(Calendar.HOUR_OF_DAY));
            valJson.put("minute", calendar.get(Calendar.MINUTE));
            valJson.put("second", calendar.get(Calendar.SECOND));
            JSONObject retJson = new JSONObject();
            retJson.put("Remote Set Time", valJson);
            citFunction.sendReqToMainSvc(retJson, null);
        } catch (Exception e) {
            e.printStackTrace();
            NquireLog.e("failed to config time. invalid reomote cmd:" + dateTime);
            return -2;
        }
        return 0;
    }
}
