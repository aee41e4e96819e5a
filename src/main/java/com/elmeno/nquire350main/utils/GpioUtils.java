/*
 * Reads and writes one sysfs control file to get input pin levels and set output pins. The pin
 * path constants serve only as selectors compared with equals. setOutPinHigh maps a pin and level
 * to a code string written through setGPIO, and isInPinHigh reads the same file through
 * readTxtFile and interprets its content per pin.
 */
package com.elmeno.nquire350main.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class GpioUtils {
    public static final String GPIO = "/sys/class/misc/door_gpio/door_set";
    /**
     * INPIN1 and INPIN2 are likewise never opened; isInPinHigh only compares against them.
     */
    public static final String INPIN1 = "/sys/class/switch/INPIN1/state";//前端外设1
    public static final String INPIN2 = "/sys/class/switch/INPIN2/state";//前端外设2
    public static final String OUTPIN1 = "/sys/class/gpio/gpio163/value";//状态灯1
    public static final String OUTPIN2 = "/sys/class/gpio/gpio165/value";//状态灯2

    //设置输出引脚
    public static boolean setOutPinHigh(String pin, boolean high) {
        // OUTPIN1 and OUTPIN2 are only compared with pin and never opened; the code is written to
        // GPIO instead. Any other path writes nothing. The result is false when the write fails.
        boolean ret = true;

        try {
            // These are separate ifs, but the constants differ, so at most one write happens per
            // call.
            if (pin.equals(OUTPIN1)) {
                if (high) {
                    setGPIO("161");
                } else {
                    setGPIO("160");
                }
            }
            if (pin.equals(OUTPIN2)) {
                if (high) {
                    setGPIO("291");
                } else {
                    setGPIO("290");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    //获取输入引脚状态（高低电平）
    public static boolean isInPinHigh(String pin) throws Exception {
        // true is also returned for any other pin, for content that matches no case, and when
        // reading fails.
        boolean result = true;

        try {
            // readTxtFile ends each line with a newline and returns "" on failure; stripping
            // newlines turns "10\n" into "10", while "" matches no case below.
            String gpioValue = GpioUtils.readTxtFile(GPIO).replace("\n", "");
            // For INPIN1 the last digit decides: "11" and "1" are high, "10" and "0" are low.
            if (pin.equals(INPIN1)) {
                if (gpioValue.equals("11"))//引脚远离高
                    return true;
                else if (gpioValue.equals("10"))//引脚接触低电平
                    return false;
                else if (gpioValue.equals("1"))//引脚远离高
                    return true;
                else if (gpioValue.equals("0"))//引脚接触低电平
                    return false;
            }
            if (pin.equals(INPIN2)) {
                // For INPIN2 the two-digit values "11" and "10" are high, and the one-digit values
                // "1" and "0" are low.
                if (gpioValue.equals("11") || (gpioValue.equals("10"))) {
                    result = true;
                } else if (gpioValue.equals("1")) {
                    result = false;
                } else if (gpioValue.equals("0")) {
                    result = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String readTxtFile(String filePath) {
        String returnTxt = "";
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;

        try {
            // Decodes the file as GBK and puts a newline after every line, including the last. A
            // missing path gives "", and a read error returns whatever was read before it.
            String encoding = "GBK";
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                inputReader = new InputStreamReader(new FileInputStream(file), encoding);
                bufferedReader = new BufferedReader(inputReader);

                String lineTxt = "";
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    returnTxt += lineTxt + "\n";
                }

                // On success the method returns here; the closes below run only on the
                // missing-file or error path.
                inputReader.close();
                return returnTxt;
            } else {
                System.out.println("找不到指定的文件" + filePath);
            }
        } catch (Exception e) {
            System.out.println("读取文件内容出错");
            e.printStackTrace();
        }

        if (null != inputReader) {
            try {
                inputReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != bufferedReader) {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return returnTxt;
    }

    /**
     * Each call opens the file, writes the value with no newline, and closes it, also when the
     * write fails. Failures reach the caller as IOException.
     */
    public static void setGPIO(String value) throws IOException {
        try (FileWriter fw = new FileWriter(GPIO)) {
            fw.write(value);
        }
    }
}
