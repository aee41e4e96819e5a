/*
 * Static helpers for hex conversion, for device facts (model, serial number from the kernel
 * command line, MAC and IPv4 addresses) and for unescaping text. getNewlandSn, getCurrMac and
 * getCurrIp catch every exception and fall back to "n/a".
 */
package com.elmeno.nquire350main.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class CommonUtils {

    public static String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5",
                "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
        String out = "";
        // Masking with 0xff maps a negative byte to 0..255 before it is split into nibbles, so
        // {0x1F, (byte)0xA0} gives "1fa0"; an empty array gives "".
        for (j = 0; j < inarray.length; ++j) {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    public static String ByteArrayToHexString(byte[] inArray, int inOffset, int inLen) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5",
                "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
        String out = "";
        // The bytes from inOffset up to inOffset+inLen-1 must lie inside the array, or indexing
        // throws ArrayIndexOutOfBoundsException.
        int len = inOffset + inLen;
        for (j = inOffset; j < len; ++j) {
            in = inArray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    public static String flipHexStr(final String s) {
        // Reverses the order of two-character pairs and keeps each pair intact: each pair is
        // reversed, then the whole string, so "a1b2c3" becomes "1a2b3c" and then "c3b2a1". An odd
        // trailing character is dropped, so "abc" gives "ab".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i <= s.length() - 2; i += 2)
            result.append(new StringBuilder(s.substring(i, i + 2)).reverse());
        return result.reverse().toString();
    }

    public static boolean isNquire1000() {
        return "NQ1000-II".equals(Build.MODEL);
    }

    public static String getNewlandSn(){
        //get serial num from the 'sn_num=[...]' entry of /proc/cmdline

        String sn = "n/a";
        BufferedReader reader = null;

        try {
            // Only the first line is read; a token sn_num=[ABC123] yields ABC123.
            reader = new BufferedReader(new FileReader("/proc/cmdline"));
            String cmd = reader.readLine();
            if (cmd != null) {
                for (String item : cmd.split(" ")) {
                    if (item.startsWith("sn_num=[") && item.endsWith("]")) {
                        sn = item.substring("sn_num=[".length(), item.length() - 1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sn;
    }

    public static String getEthMac() {
        return getCurrMac("eth0");
    }

    public static String getWifiMac() {
        return getCurrMac("wlan0");
    }

    public static String getCurrMac(final String intfName) {

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                if (intfName.equals(intf.getName())) {
                    byte[] macBytes = intf.getHardwareAddress();

                    if (macBytes != null) {
                        StringBuilder builder = new StringBuilder();
                        for (byte b : macBytes) {
                            // %02x prints a byte as two unsigned lowercase digits, so (byte)0xFF
                            // gives "ff:". The last colon is removed afterwards, giving text such
                            // as "00:1a:ff:02:03:04".
                            builder.append(String.format("%02x:", b));
                        }
                        builder.deleteCharAt(builder.length() - 1);
                        return builder.toString();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "n/a";
    }

    public static String getCurrIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in interface enumeration order
                    // and skips IPv6 addresses.
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "n/a";
    }

    public static String escapeString(final String str) {
        // Replacements run in this order, so backslash, backslash, n becomes backslash plus
        // newline, because the first pass already takes the second backslash.
        return str.replace("\\n", "\n")
                .replace("\\t", "\t")
                .replace("\\\\", "\\");
    }

    public static byte[] hexStringToBytes(final String hexStr) {
        byte[] ret = null;

        // Gives null for null, empty or odd-length input and for any non-hex pair; "0aff" gives
        // {0x0A, (byte)0xFF}, because the cast turns 255 into -1.
        if (hexStr != null && !hexStr.isEmpty() && (hexStr.length() % 2 == 0)) {
            ret = new byte[hexStr.length() / 2];

            try {
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);

                }

            } catch (NumberFormatException e) {
                ret = null;
                e.printStackTrace();
            }
        }

        return ret;
    }
}
