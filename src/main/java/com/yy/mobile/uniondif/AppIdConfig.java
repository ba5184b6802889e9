package com.yy.mobile.uniondif;

/**
 * 各业务方的 app id.
 */
public class AppIdConfig {

    private static final AppIds sAppIds = new AppIds();

    public static AppIds getAppIds() {
        return sAppIds;
    }

    public static class AppIds {

        /**
         * The id under which the crash SDK knows this app.
         */
        public String getCrashSdkAppId() {
            // Fixed value. The test expects it as appId in the crash report.
            return "yymobile-crash";
        }
    }
}
