/*
 * Exposes game-page JavaScript calls to native code through a WebView bridge. Each
 * @JavascriptInterface method makes a fresh random callback id and packs its arguments into one
 * payload string: raw text, JSON built from a map, Gson JSON, or a boolean as text. It then hands
 * the payload to GameBridge along with a module name and an action name. Methods without a result
 * use jsExec, while methods with a result use jsExecSync and return its string to JavaScript.
 * WebView calls these methods on its own background thread, not the UI thread.
 */
package com.prinetro.fire233.sdk.plugin;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.prinetro.fire233.sdk.model.ShortCutData;
import com.prinetro.fire233.sdk.plugin.core.GameBridge;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameExposedJsApi {

    /**
     * Receives every call; it is set only in the constructor.
     */
    private GameBridge mBridge;

    public GameExposedJsApi(GameBridge bridge) {
        mBridge = bridge;
    }

    /**
     * 打开注册登录界面
     */
    @JavascriptInterface
    public void showLoginView() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        // Calls without arguments pass an empty string as the payload.
        mBridge.jsExec("Login", "showLoginView", onJsCallBackID, "");
    }

    /**
     * 打开第三方登录界面
     */
    @JavascriptInterface
    public void showSSOLoginView(String data) throws JSONException {
        Log.e("TEST", "showSSOLoginView");
        String onJsCallBackID = genRandomCallbackId();
        Log.e("jsCallArgument:", data);
        // data is forwarded unchanged as the payload.
        mBridge.jsExec("SSOLogin", "showSSOLoginView", onJsCallBackID, data);
    }


    /**
     * 打开第三方登录界面(新增扩展字段)
     */
    @JavascriptInterface
    public void showSSOLoginViewWithExt(String ssoType, String ext) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("type", ssoType);
        hashMap.put("extData", ext);
        // Both strings are wrapped in one JSON object with keys type and extData, so the bridge
        // still receives a single payload.
        JSONObject jsonObject = new JSONObject(hashMap);

        mBridge.jsExec("SSOLogin", "showSSOLoginViewWithExt", onJsCallBackID, jsonObject.toString());
    }

    /**
     * 打开支付界面
     */
    @JavascriptInterface
    public void showPayView(String payData, String payType) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("payData", payData);
        hashMap.put("payType", payType);
        // Packed the same way, with keys payData and payType.
        JSONObject jsonObject = new JSONObject(hashMap);
        mBridge.jsExec("Pay", "showPayView", onJsCallBackID, jsonObject.toString());
    }

    /**
     * 显示分享界面
     */
    @JavascriptInterface
    public void showShareView(String data) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();

        mBridge.jsExec("Share", "showShareView", onJsCallBackID, data);
    }

    /**
     * 游戏信息
     */
    @JavascriptInterface
    public void gameInfo(String data) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("Info", "gameInfo", onJsCallBackID, data);
    }

    /**
     * 页面配置
     */
    @JavascriptInterface
    public void pageConfig(String data) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();

        // The JavaScript name pageConfig maps to the bridge action pageInfo, in the same Info
        // module as gameInfo.
        mBridge.jsExec("Info", "pageInfo", onJsCallBackID, data);
    }

    @JavascriptInterface
    public void goToUrl(String data) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("App", "goToUrl", onJsCallBackID, data);
    }

    /**
     * 获取票据
     */
    @JavascriptInterface
    public void getTicket() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("Ticket", "getTicket", onJsCallBackID, "");
    }

    /**
     * 查看支付结果
     */
    @JavascriptInterface
    public String checkPay() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        // The bridge's string result is handed straight back to JavaScript.
        return mBridge.jsExecSync("Pay", "checkPay", onJsCallBackID, "");
    }

    @JavascriptInterface
    public void paySuccess(String data) throws JSONException {
        Log.i("sss", "paySuccess: " + data);
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("App", "paySuccess", onJsCallBackID, data);
    }

    @JavascriptInterface
    public void backToApp() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();

        mBridge.jsExec("App", "backToApp", onJsCallBackID, "");
    }

    @JavascriptInterface
    public String checkInterface() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        return mBridge.jsExecSync("App", "checkInterface", onJsCallBackID, "");
    }

    @JavascriptInterface
    public void screenshot() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("App", "screenshot", onJsCallBackID, "");
    }

    @JavascriptInterface
    public void createShortCut(String name, String url, String logoUrl) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();

        ShortCutData data = new ShortCutData();
        data.name = name;
        data.logoUrl = logoUrl;
        data.url = url;
        Gson gson = new Gson();
        // Gson serializes the three fields into one JSON string, because jsExec takes a single
        // payload.
        String gsonString = gson.toJson(data);

        mBridge.jsExec("ShortCut", "createShortCut", onJsCallBackID, gsonString);
    }

    @JavascriptInterface
    public void channelDataSend(String argument) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("App", "channelDataSend", onJsCallBackID, argument);
    }

    /**
     * 取桌面版标识
     */
    @JavascriptInterface
    public String getMicroClientInfo() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        return mBridge.jsExecSync("MC", "getMicroClientInfo", onJsCallBackID, "");
    }

    @JavascriptInterface
    public void onUpdateMicroClient(String argument) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("MC", "onUpdateMicroClient", onJsCallBackID, argument);
    }

    /**
     * 清除缓存
     */
    @JavascriptInterface
    public void onClearMicroClientCache(boolean isClear) throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        // The boolean travels as the text true or false.
        String argument = String.valueOf(isClear);
        mBridge.jsExec("MC", "onClearMicroClientCache", onJsCallBackID, argument);
    }

    @JavascriptInterface
    public void onInstallMicroClient() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("MC", "onInstallMicroClient", onJsCallBackID, "");
    }


    @JavascriptInterface
    public void isMicroClientXWalkCore() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        mBridge.jsExec("MC", "isMicroClientXWalkCore", onJsCallBackID, "");
    }

    /**
     * 取游戏中心PUSH TOKEN
     */
    @JavascriptInterface
    public String getUmengToken() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        return mBridge.jsExecSync("MC", "getUmengToken", onJsCallBackID, "");
    }

    /**
     * 是否支持强制登录
     */
    @JavascriptInterface
    public boolean isSupportForceLogin() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        // parseBoolean gives true only for true in any letter case; a null or any other reply
        // gives false.
        return Boolean.parseBoolean(mBridge.jsExecSync("MC", "isSupportForceLogin", onJsCallBackID, ""));
    }

    /**
     * 设备信息
     */

    @JavascriptInterface
    public String getDeviceInfo() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        // String.valueOf turns a null reply into the text null, so JavaScript never receives null
        // here.
        return String.valueOf(mBridge.jsExecSync("MC", "getDeviceInfo", onJsCallBackID, ""));
    }

    @JavascriptInterface
    public String getInstalledApp() throws JSONException {
        String onJsCallBackID = genRandomCallbackId();
        // Same null-to-text conversion as getDeviceInfo.
        return String.valueOf(mBridge.jsExecSync("MC", "getInstalledApp", onJsCallBackID, ""));
    }

    /**
     * Builds a 10-character id from 36 lowercase letters and digits, about 3.7e15 combinations.
     * Each call creates a new Random, and no earlier ids are consulted.
     */
    private String genRandomCallbackId() {
        Random r = new Random();
        int length = 10;
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuffer result = new StringBuffer();
        for(int i=0;i<length;i++){
            result.append(base.charAt(r.nextInt(base.length())));
        }
        return result.toString();
    }
}
