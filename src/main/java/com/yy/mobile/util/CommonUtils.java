/*
 * Small helpers: date formats in the default locale, and the device id.
 */
package com.yy.mobile.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommonUtils {

    /**
     * Returns a new instance on each call because SimpleDateFormat is not thread-safe; LogManager
     * asks for two on each write.
     */
    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    /**
     * The device id, or "" where the platform refuses it (no permission, newer Android).
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }
}
