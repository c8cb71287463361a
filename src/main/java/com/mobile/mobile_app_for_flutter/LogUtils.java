/*
 * Appends one line per call, the given text plus a timestamp, to a text file in the app's cache
 * directory, with a new file for each calendar month. Errors from opening, writing or closing are
 * printed and swallowed.
 */
package com.mobile.mobile_app_for_flutter;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtils {

    public static void w(Context context, String callInfo) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to get 1 to 12.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

        // The month is not zero-padded, so names for one-digit months are a character shorter than
        // for two-digit months.
        String fileName = year + "" + month + "log" + ".txt";

        File file = new File(context.getCacheDir(), fileName);
        BufferedWriter writer = null;
        try {
            // Passing true opens in append mode, so earlier lines in the month's file are kept.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            writer.write(callInfo + " " + getNowDate() + "\n");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getNowDate() {
        // A new formatter is made on each call, using the device's default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
