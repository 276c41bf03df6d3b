/*
 * Forwards in-game milestones (entering the game, creating a role, levelling up and paying) to a
 * promotion log server, and some of them to GameReportHelper. Each public marketReport* call
 * except pay first replaces the shared static currentGameActionUrlArgsMap with fields parsed from
 * JSON data or, for prepare-pay, from a URL query. That map supplies open_id, app_id, game_id and
 * role fields to later reports, so pay depends on an earlier call having filled it. Enter,
 * create-role and level-up go straight to doMarketReport, while pay first posts a signed request
 * to a rule endpoint whose reply decides whether, with which actions and how often it is reported.
 */
package com.prinetro.fire233.sdk.plugin;

import android.content.Context;
import android.util.Log;

import com.bytedance.applog.game.GameReportHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.prinetro.fire233.sdk.okhttp.HttpRequest;
import com.prinetro.fire233.sdk.util.CommonUtils;
import com.prinetro.fire233.sdk.util.MD5Helper;
import com.prinetro.fire233.sdk.util.ThirdDataReport;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 市场上报处理类
 */
public class GameCpsPromotoReport {


    /**
     * Sent as cps_name on every report that doMarketReport makes.
     */
    public static final String cpsNames = "cpstoutiao";


    /**
     * Default log endpoint for sendReportLog; the dxd endpoint below replaces it when
     * ThirdDataReport.isNewPt is set.
     */
    private static final String localProtocol = "https://d.report-sdk.example/log/promotoReportStepLog";
    private static final String dxdlocalProtocol = "https://dxd.report-sdk.example/log/promotoReportStepLog";
    /**
     * Rule endpoint used only for pay; marketReportRewrite appends /app_id/game_id taken from the
     * shared map.
     */
    private static final String urlGetMarektReportRuleRewrite = "https://dxd.report-sdk.example/marketReport/getMarektReportRuleRewrite";

    //游戏的CP 动作
    private static String gameActionEnterGame = "entergame";
    /**
     * These CP action names are what isMarketReportNormal tests and what the rule request sends as
     * cp_action.
     */
    private static String gameActionCreateRole = "createrole";
    private static String gameActionPreparepay = "preparepay";
    private static String gameActionLevelup = "levelup";
    private static String gameActionPayFinish = "pay";

    // 推给市场的 动作
    private static String marketActionEnterGame = "activate";
    /**
     * doMarketReport dispatches on these market action strings, and any other value, including one
     * returned by the rule server, is only logged; enter game maps to activate and create role to
     * register.
     */
    private static String marketActionCreateRole = "register";
    private static String marketActionLevelup = "levelup";
    private static String marketActionPayFinish = "purchase";





    //保存当前游戏的cp动作链接数据
    private static Map<String, String> currentGameActionUrlArgsMap;

    /**
     * 解析游戏动作 URL
     */
    private static void setCurrentGameActionUrlArgsMap(String gameCpAction, String url) {
        // Parsed into currentGameActionUrlArgsMap, replacing whatever an earlier action stored.
        getUrlDataMap(gameCpAction, url);
    }

    /**
     * 解析
     */
    private static void setCurrentGameActionArgsMap(String gameCpAction, String data) {
        getDataMap(gameCpAction, data);
    }


    public static void marketReportEnterGame(Context context, String data) {
        // The data must be stored before marketReport runs, because doMarketReport reads open_id
        // from the map it builds.
        setCurrentGameActionArgsMap(gameActionEnterGame, data);
        marketReport(context, gameActionEnterGame, marketActionEnterGame);
    }

    public static void marketReportCreateRole(Context context, String data) {
        setCurrentGameActionArgsMap(gameActionCreateRole, data);
        marketReport(context, gameActionCreateRole, marketActionCreateRole);
    }

    public static void marketReportLevelUp(Context context, String data) {
        setCurrentGameActionArgsMap(gameActionLevelup, data);
        marketReport(context, gameActionLevelup, marketActionLevelup);
    }



    public static void marketReportPreparepay(Context context, String url) {
        Log.i("sss", "marketReportPreparepay url:" + url);
        // Nothing is reported here; the parsed query (app_id, game_id, open_id, role fields) waits
        // in the shared map for the following marketReportPay, whose rule request reads it.
        setCurrentGameActionUrlArgsMap(gameActionPreparepay, url);
    }

    public static void marketReportPay(Context context, String orderNo, String orderRmb) {
        // No arguments are parsed, so the map left by the latest earlier call is used; if no set
        // call has run yet the field is null and the rule request throws a NullPointerException to
        // the caller.
        marketReport(context, gameActionPayFinish, marketActionPayFinish, orderNo, orderRmb);
    }


    /**
     * 构造请求
     */
    private static void marketReport(final Context context, final String gameAction, final String marketAction) {
        // Non-pay actions carry no order, so empty strings keep doMarketReport's equals checks
        // working and leave orderNo without a suffix.
        marketReport(context, gameAction, marketAction, "", "");
    }

    private static void marketReport(final Context context, final String gameAction, final String marketAction,
                                     String orderNo, String orderRmb) {
        // Enter, create-role and level-up report at once with no scheme id; pay waits for the rule
        // server's reply.
        if (isMarketReportNormal(context, gameAction, marketAction, orderNo, orderRmb)) {
            // 正常上报
            Log.i("sss", "normal report ");
            doMarketReport(context, gameAction, marketAction, orderNo, orderRmb, "");
        } else {
            // 特殊上报
            Log.i("sss", "rewrite report ");
            marketReportRewrite(context, gameAction, marketAction, orderNo, orderRmb);
        }
    }

    private static boolean isMarketReportNormal(final Context context, final String gameAction, final String marketAction,
                                                String orderNo, String orderRmb) {

        // Only the CP action decides, and among the public entry points only pay falls outside
        // this list.
        List<String> normalGameActions = Arrays.asList(gameActionCreateRole, gameActionEnterGame, gameActionLevelup, gameActionPreparepay);
        if (normalGameActions.contains(gameAction)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 特殊上报
     */
    private static void marketReportRewrite(final Context context, final String gameAction, final String marketAction,
                                            final String orderNo, final String orderRmb) {
        final Map<String, String> reportMap = new HashMap<String, String>();
        String appId = currentGameActionUrlArgsMap.get("app_id");
        String gameId = currentGameActionUrlArgsMap.get("game_id");
        reportMap.put("cp_action", gameAction);
        reportMap.put("app_id", appId);
        reportMap.put("game_id", gameId);
        reportMap.put("adid", ThirdDataReport.adid);
        reportMap.put("open_id", currentGameActionUrlArgsMap.get("open_id"));
        // Missing role fields become empty strings, but app_id, game_id and open_id go in as
        // found, so they are null when the stored data lacked them.
        reportMap.put("role_id", currentGameActionUrlArgsMap.get("role_id") != null ? currentGameActionUrlArgsMap.get("role_id") : "");
        reportMap.put("role_level", currentGameActionUrlArgsMap.get("role_level") != null ? currentGameActionUrlArgsMap.get("role_level") : "");
        reportMap.put("orderno", orderNo);
        reportMap.put("order_rmb", orderRmb);
        // The sign is computed with ThirdDataReport.gameKey before the sign key itself is added.
        reportMap.put("sign", MD5Helper.md5(reportMap ,ThirdDataReport.gameKey));


        // Example: app_id 12 and game_id 34 give the rule URL ending in
        // /getMarektReportRuleRewrite/12/34.
        String postUrl = urlGetMarektReportRuleRewrite + "/" + appId + "/" + gameId;
        Log.i("sss", postUrl + ", " + reportMap.toString());
        Callback httpCallback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged, so that pay is never reported.
                Log.i("sss", " api onFailure " + e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string and handed over whole to
                // doMarketReportRewrite.
                String jsonStr = response.body().string();
                Log.i("sss", "market api onResponse jsonStr: " + jsonStr);
                doMarketReportRewrite(context, gameAction, marketAction, orderNo, orderRmb, jsonStr);
            }
        };

        Map<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("User-Agent", HttpRequest.getUserAgent(context));

        HttpRequest.post(postUrl, headersMap, reportMap,  httpCallback);

    }

    private static void doMarketReportRewrite(final Context context, final String gameAction, final String marketAction,
                                              final String orderNo, final String orderRmb, String jsonStr) {
        Log.i("sss", "doMarketReportRewrite: " + jsonStr);
        try {
            JsonParser parser = new JsonParser();

            // A missing code field or a body that is not JSON throws and is caught below, so the
            // pay goes unreported.
            int code = parser.parse(jsonStr).getAsJsonObject().get("code").getAsInt();

            if (code == 0) {
                //is_market_report 渠道上报控制 1，需要上报
                //market_scheme_id  该上报流程标识
                //market_action  市场动作
                Map<String, String> dataMap = jsonToMapByJsonKey(jsonStr, "data");

                // If is_market_report is anything but 1 the pay is dropped silently; a missing key
                // throws and is caught.
                if (dataMap.get("is_market_report").equals("1")) {
                    String marketSchemeId = dataMap.get("market_scheme_id");
                    String reportMarketAction  = dataMap.get("market_action");
                    String marketReportList = dataMap.get("market_report_list");
                    // jsonToMap stores every value through getString, so the list arrives as JSON
                    // text and is parsed again below. An empty list means one report with the
                    // server's market_action and the original order.
                    if (marketReportList.equals("") || marketReportList.equals("[]")) {
                        doMarketReport(context, gameAction, reportMarketAction, orderNo, orderRmb, marketSchemeId);
                    } else {
                        Gson g = new Gson();
                        JsonArray jsonArray = parser.parse(marketReportList).getAsJsonArray(); // json 数组
                        for (int i = 0; i < jsonArray.size(); i++) {
                            Map<String, String> jsonDataMap = jsonToMap(g.toJson(jsonArray.get(i)));

                            // Example: two list objects with ordernos A1 and A2 and sub_rmb 30 and
                            // 18 make two reports, sent as A1_30 and A2_18 under the same scheme
                            // id. An element missing a field makes its own doMarketReport throw
                            // and catch, and the loop moves on.
                            doMarketReport(context, gameAction, jsonDataMap.get("action"), jsonDataMap.get("orderno"), jsonDataMap.get("sub_rmb"), marketSchemeId);
                        }
                    }

                }

            } else {
                Log.i("sss", "走自然上报流程: ");
                // A non-zero code falls back to the plain report with the original market action
                // and no scheme id.
                doMarketReport(context, gameAction, marketAction, orderNo, orderRmb, "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }








    /**
     * 请求
     */
    private static void doMarketReport(Context context, String gameAction, String marketAction,
                                       String orderNo, String orderRmb,
                                       String marketSchemeId) {
        Log.i("sss", "doMarketReport1:" + currentGameActionUrlArgsMap);

        String report_appid = ThirdDataReport.report_appid;
        String report_appkey = ThirdDataReport.report_appkey;
        String report_gameid = ThirdDataReport.report_gameid;
        String report_gamekey = ThirdDataReport.report_gamekey;
        // open_id defaults to empty, but this line is outside the try, so an unset shared map
        // throws to the caller.
        String open_id = currentGameActionUrlArgsMap.get("open_id") != null ? currentGameActionUrlArgsMap.get("open_id") : "";
        String report_json = open_id;

        try {

            // A scheme id other than empty or 0 turns report_json into a query-style string, e.g.
            // scheme 7 and open_id u1 give market_scheme_id=7&open_id=u1; otherwise report_json is
            // the bare open_id.
            if (!(marketSchemeId.equals("") || marketSchemeId.equals("0"))) {
                report_json = "market_scheme_id=" + marketSchemeId + "&open_id=" + open_id;
            }

            if (!orderNo.equals("")) {
                // The amount is joined to the order number, e.g. A1 and 30.00 give A1_30.00, which
                // sendReportLog sends as report_msg.
                orderNo = orderNo + "_" + orderRmb;
            }
            Log.i("sss", "doMarketReport:" + gameAction + " => " + marketAction);

            // A null marketAction, possible when the rule server omits market_action, throws here
            // and is caught below.
            if (marketAction.equals(marketActionCreateRole)) {
                //创角
                sendReportLog(context, cpsNames, report_appid, report_appkey, report_gameid, report_gamekey, marketActionCreateRole, report_json, orderNo, marketSchemeId);
            } else if (marketAction.equals(marketActionEnterGame)) {
                //激活
                GameReportHelper.onEventRegister("mobile", true);
                // Activation also records a register event with GameReportHelper before the log
                // post.
                sendReportLog(context, cpsNames, report_appid, report_appkey, report_gameid, report_gamekey, marketActionEnterGame, report_json, orderNo, marketSchemeId);
            } else if (marketAction.equals(marketActionLevelup)) {
                //升级
                sendReportLog(context, cpsNames, report_appid, report_appkey, report_gameid, report_gamekey, marketActionLevelup, report_json, orderNo, marketSchemeId);
            } else if (marketAction.equals(marketActionPayFinish)) {
                //付费完成

                //火山引擎上报
                String orderName = "充值" + orderRmb;
                // The amount passed is the integer part from convertStringToInt, e.g. 30.50 gives
                // 30. An empty or non-numeric amount throws here and the catch absorbs it, so the
                // log post below is skipped too.
                GameReportHelper.onEventPurchase(orderName, orderName, orderName, 1, "mobile", "¥", true, convertStringToInt(orderRmb));

                sendReportLog(context, cpsNames, report_appid, report_appkey, report_gameid, report_gamekey, marketActionPayFinish, report_json, orderNo, marketSchemeId);
            } else {
                Log.i("sss", "error game act " + gameAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 上报步骤日志，请求头带 UA
     */
    public static void sendReportLog(final Context context, final String cpsName, final String reportAppid, final String reportAppkey, final String reportGameid, final String reportGamekey,
                                     String reportStep) {
        // Fills report_json, report_msg and market_scheme with empty strings.
        sendReportLog(context, cpsName, reportAppid, reportAppkey, reportGameid, reportGamekey, reportStep, "", "", "");
    }
    public static void sendReportLog(final Context context,String cpsName, String reportAppid, final String reportAppkey, final String reportGameid, final String reportGamekey,
                                     final String reportStep, final String reportJson) {

        // Fills report_msg and market_scheme with empty strings.
        sendReportLog(context, cpsName, reportAppid, reportAppkey, reportGameid, reportGamekey, reportStep, reportJson, "", "");
    }
    public static void sendReportLog(final Context context, final String cpsName, final String reportAppid, final String reportAppkey, final String reportGameid, final String reportGamekey,
                                     final String reportStep, final String reportJson, final String reportMsg, final String marketScheme) {
        Log.i("sss", "sendReportLog  " + cpsName + ", " + reportAppid + ", " + reportGameid + ", " + reportStep + ", " + reportJson + ", " + reportMsg + ", " + marketScheme + ", " + ThirdDataReport.appId + ", " + ThirdDataReport.gameId + ", " + ThirdDataReport.adid);
        final Map<String, String> argMap = new HashMap<String, String>();

        argMap.put("app_id", ThirdDataReport.appId);
        argMap.put("game_id", ThirdDataReport.gameId);
        // Every occurrence of pt is removed from adid, and a null adid throws here.
        argMap.put("adid", ThirdDataReport.adid.replace("pt", ""));

        argMap.put("cps_name", cpsName);
        argMap.put("report_appid", reportAppid);
        argMap.put("report_appkey", reportAppkey);
        argMap.put("report_gameid", reportGameid);
        argMap.put("report_gamekey", reportGamekey);
        argMap.put("report_step", reportStep);
        argMap.put("report_json", reportJson);
        argMap.put("report_msg", reportMsg);
        argMap.put("market_scheme", marketScheme);

        argMap.put("device_brand", CommonUtils.getBrand());
        argMap.put("device_model", CommonUtils.getModel());
        argMap.put("device_release", CommonUtils.getRelease());
        argMap.put("device_serial", CommonUtils.getSerial());

        // The signature covers every key put above, including the two report keys that the log
        // copy below hides; sign is added only afterwards.
        String sign = MD5Helper.md5(argMap, "YOUR_PROMOTO_LOG_SIGN_KEY");
        argMap.put("sign", sign);

        String defaultProtocol = localProtocol;
        // ThirdDataReport.isNewPt alone selects which log endpoint receives the post.
        if (ThirdDataReport.isNewPt) {
            defaultProtocol = dxdlocalProtocol;
        }

        Map<String, String> headersMap = new HashMap<String, String>();
        String userAgent = HttpRequest.getUserAgent(context);
        // The header is left out when the user agent is empty.
        if (!userAgent.equals("")) {
            headersMap.put("User-Agent", userAgent);
        }
        // 日志中不输出密钥
        Map<String, String> logMap = new HashMap<String, String>(argMap);
        logMap.remove("report_appkey");
        logMap.remove("report_gamekey");
        Log.i("sss", "data: " + logMap.toString() + ", ua : " + userAgent);
        // Posted without a callback, so the result is not observed here.
        HttpRequest.post(defaultProtocol, headersMap, argMap);
    }


    /**
     * 解析执行游戏动作链接数据
     */
    public static void getUrlDataMap(final String gameCpAction, String url) {

        // The field is replaced before parsing, so a failed parse leaves an empty map rather than
        // the previous action's data.
        currentGameActionUrlArgsMap = new HashMap<String, String>();
        try {
            if (url.indexOf('?') != -1) {
                String paramsStr = url.substring(url.indexOf('?') + 1);
                // Only %22 is decoded, to a double quote, and other percent escapes stay as they
                // are.
                paramsStr = paramsStr.replace("%22", "\"");
                String[] paramsArray = paramsStr.split("&");
                String key = "", value = "";
                for (int i = 0; i < paramsArray.length; i++) {
                    if (paramsArray[i].indexOf("=") == -1) {
                        paramsArray[i] += "=";
                    }
                    // Example: the query a=1&b&c=x=y stores a=1, b as empty and c=x=y, since only
                    // the first = splits; a repeated key keeps its last value.
                    key = paramsArray[i].substring(0, paramsArray[i].indexOf("="));
                    value = paramsArray[i].substring(paramsArray[i].indexOf("=") + 1);
                    currentGameActionUrlArgsMap.put(key, value);
                }
            }
            // cp_action is set after the loop, so it overrides any cp_action in the query; a null
            // url throws before this and leaves the map empty.
            currentGameActionUrlArgsMap.put("cp_action", gameCpAction);
        } catch (Exception e) {
            // 解析请求 URL 异常
            e.printStackTrace();
        }
    }


    /**
     * data数据
     * @param gameCpAction
     * @param data
     */
    public static void getDataMap(final String gameCpAction, String data) {
        Log.i("sss", "getDataMap: " + data);
        // As with URLs, the previous action's map is discarded before parsing begins.
        currentGameActionUrlArgsMap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(data);

            Log.i("sss", "getDataMap: sendData:" + jsonObject.has("action"));
            // Without an action key nothing is stored and the map stays empty; the action value
            // itself is not kept, and cp_action comes from the caller.
            if (jsonObject.has("action")) {
                String app_id = jsonObject.getString("app_id");
                String game_id = jsonObject.getString("game_id");

                currentGameActionUrlArgsMap.put("cp_action", gameCpAction);
                currentGameActionUrlArgsMap.put("app_id", app_id);
                currentGameActionUrlArgsMap.put("game_id", game_id);

                // getString throws when a key is absent, so fields after the missing one are not
                // stored while earlier ones remain.
                currentGameActionUrlArgsMap.put("adid", jsonObject.getString("adid"));
                currentGameActionUrlArgsMap.put("open_id", jsonObject.getString("open_id"));
                currentGameActionUrlArgsMap.put("role_id", jsonObject.getString("role_id") != null ? jsonObject.getString("role_id") : "");
                currentGameActionUrlArgsMap.put("role_level", jsonObject.getString("role_level") != null ? jsonObject.getString("role_level") : "");
            }



        } catch (Exception e) {
            // 解析 data 异常
            e.printStackTrace();
        }
    }





    public static Map<String, String> jsonToMapByJsonKey(String jsonString, String jsonKey) {
        Map<String, String> jsonMap = new HashMap<String, String>();
        try {
            // A missing key or bad JSON returns the empty map, and the nested value is taken as
            // text and parsed again by jsonToMap.
            jsonMap = jsonToMap(new JSONObject(jsonString).getString(jsonKey));
        } catch (Exception e) {
            // 解析json异常
            e.printStackTrace();
        }
        return jsonMap;
    }

    // json string to map
    public static Map<String, String> jsonToMap(String jsonString) {
        Map<String, String> jsonMap = new HashMap<>();

        try {
            JSONObject object = new JSONObject(jsonString);
            for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // Values are coerced to strings, so nested objects or arrays are kept as their
                // JSON text.
                jsonMap.put(key, object.getString(key));
            }
        } catch (Exception e) {
            // 解析json异常
            e.printStackTrace();
        }

        return jsonMap;
    }

    public static int convertStringToInt(String rmb) {
        int ret = 0;
        // Example: 30.50 gives 30, 30 with no dot parses whole to 30, and .5 with the dot first
        // gives 0; an empty or non-numeric string throws NumberFormatException.
        int index = rmb.indexOf(".");
        if (index != 0) {
            if (index <= 0) {
                ret = Integer.parseInt(rmb);
            } else {
                ret = Integer.parseInt(rmb.substring(0, index));
            }
        }

        return ret;
    }
}
