package com.yunos.account.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class GlobalConfig {
    private static final String META_APP_KEY = "com.yunos.account.APP_KEY";
    private static final String META_APP_SECRET = "com.yunos.account.APP_SECRET";
    private static final String META_SERVER_URL = "com.yunos.account.SERVER_URL";

    private static String sAppKey;
    private static String sAppSecret;
    private static String sAccountServerUrl;

    public static void initGlobalParams(Context appContext) {
        try {
            Bundle metaData = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                metaData = Bundle.EMPTY;
            }
            sAppKey = metaData.getString(META_APP_KEY);
            sAppSecret = metaData.getString(META_APP_SECRET);
            sAccountServerUrl = metaData.getString(META_SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static String getAppSecret() {
        return sAppSecret;
    }

    public static String getAccountServerUrl() {
        return sAccountServerUrl;
    }
}
