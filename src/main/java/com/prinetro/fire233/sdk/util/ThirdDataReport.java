/*
 * Static identity and keys used for data reporting, one field per game.properties entry.
 */
package com.prinetro.fire233.sdk.util;

/**
 * 上报身份, filled by GameSDKAndroid from the app's settings (game.properties)
 */
public class ThirdDataReport {
    /**
     * Empty until onCreate fills them, and entries missing from the settings stay empty.
     */
    public static String appId = "";
    public static String gameId = "";
    public static String adid = "";
    public static String gameKey = "";
    public static String report_appid = "";
    public static String report_appkey = "";
    public static String report_gameid = "";
    public static String report_gamekey = "";
    /**
     * True only when is_new_pt reads true, in any case.
     */
    public static boolean isNewPt = false;
}
