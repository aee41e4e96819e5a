package com.elmeno.nquire350main.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the last saved text (the TCP client's connect state) in a small file under external
 * storage, so the input classes can read what the last send did.
 */
public class NquireFileOpr {
    private static NquireFileOpr instance = null;


    public static synchronized NquireFileOpr getInstance() {
        if (instance == null) {
            instance = new NquireFileOpr();
        }
        return instance;
    }

    private File stateFile() {
        return new File(Environment.getExternalStorageDirectory(), "nquire_cit_state.txt");
    }

    public synchronized void save(String text) {
        File stateFile = stateFile();
        FileOutputStream out = null;
        try {
            stateFile.getParentFile().mkdirs();
            out = new FileOutputStream(stateFile);
            out.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns "" when nothing was saved or the file cannot be read.
     */
    public synchronized String load() {
        File stateFile = stateFile();
        if (!stateFile.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(stateFile);
            byte[] buf = new byte[(int) stateFile.length()];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
