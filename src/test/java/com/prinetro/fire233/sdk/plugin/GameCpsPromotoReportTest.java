/*
 * Checks the market report traffic sent through the JS API: step logs for game events, and a pay
 * flow that asks for a rewrite rule and then sends purchase logs. Every call made by
 * HttpRequest.client is rerouted to a local MockWebServer. form and stepLog read each recorded
 * POST, check its path, User-Agent and signature, and return the decoded fields.
 */
package com.prinetro.fire233.sdk.plugin;

import static com.prinetro.fire233.sdk.GameSDKAndroidTest.intercept;
import static com.prinetro.fire233.sdk.GameSDKAndroidTest.jsApi;
import static com.prinetro.fire233.sdk.GameSDKAndroidTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prinetro.fire233.sdk.GameSDKAndroid;
import com.prinetro.fire233.sdk.okhttp.HttpRequest;
import com.prinetro.fire233.sdk.util.MD5Helper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The CPS market report, with the report servers replaced by a MockWebServer on this machine.
@RunWith(RobolectricTestRunner.class)
public class GameCpsPromotoReportTest {
    /**
     * Role fields shared by every channelDataSend payload, spliced into the JSON object.
     */
    private static final String ROLE = "\"app_id\":\"1001\",\"game_id\":\"200186\",\"adid\":\"pt0\",\"open_id\":\"u1\",\"role_id\":\"r1\",\"role_level\":\"3\"";

    private MockWebServer server = new MockWebServer();
    private GameSDKAndroid activity;

    @Before
    public void setUp() throws IOException {
        server.start();
        // Replaces the shared client before start(). Each request keeps its path and query while
        // its scheme, host and port are rewritten to the mock server, so report calls need no real
        // host.
        HttpRequest.client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme("http").host(server.getHostName()).port(server.getPort()).build()).build());
            }
        }).build();
        activity = start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private Map<String, String> form(String path) throws Exception {
        // Waits up to 5 seconds; if no request arrives the result is null and the next line fails.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        assertEquals(HttpRequest.getUserAgent(activity), request.getHeader("User-Agent"));
        Map<String, String> form = new HashMap<String, String>();
        // Splits the url-encoded body on & and each pair at its first '=', so "b=x%3Dy" gives b ->
        // "x=y"; a repeated key keeps its last value.
        for (String pair : request.getBody().readUtf8().split("&")) {
            form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                    URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        return form;
    }

    private Map<String, String> stepLog(String step) throws Exception {
        Map<String, String> log = form("/log/promotoReportStepLog");
        assertEquals(step, log.get("report_step"));
        // The sign is removed before recomputing, because it is computed over the other fields and
        // not over itself.
        String sign = log.remove("sign");
        // Recomputed over the remaining fields with the step-log key.
        assertEquals(MD5Helper.md5(log, "YOUR_PROMOTO_LOG_SIGN_KEY"), sign);
        return log;
    }

    @Test
    public void stepLogsAreSignedAndSent() throws Exception {
        jsApi(activity).channelDataSend("{\"action\":\"enterGameLog\"," + ROLE + "}");
        // enterGameLog is reported as the activate step, with the open id as report_json.
        Map<String, String> log = stepLog("activate");
        assertEquals("u1", log.get("report_json"));
        assertEquals("report-appkey", log.get("report_appkey"));
        assertEquals("1001", log.get("app_id"));

        jsApi(activity).channelDataSend("{\"action\":\"levelUpLog\"," + ROLE + "}");
        stepLog("levelup");

        // Malformed JSON sends nothing: no request arrives within half a second.
        jsApi(activity).channelDataSend("{bad json");
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void payAsksTheRewriteRuleAndReportsEachEntry() throws Exception {
        // The rule response turns the market report on, with scheme 9 and two purchase entries to
        // report.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"is_market_report\":\"1\",\"market_scheme_id\":\"9\","
                + "\"market_action\":\"purchase\",\"market_report_list\":[{\"action\":\"purchase\",\"orderno\":\"A\",\"sub_rmb\":\"2.00\"},"
                + "{\"action\":\"purchase\",\"orderno\":\"B\",\"sub_rmb\":\"4.00\"}]}}"));
        // The preparepay URL gives the client the ids and the amount that the pay report uses
        // later.
        intercept(activity, "https://d.gamehost.example/preparepay?app_id=1001&game_id=200186&open_id=u1&payment_amount=6.00&game_payorder=G1");
        jsApi(activity).paySuccess("ORDER1");

        // The rule request's path carries app_id and game_id. Its form carries the paid order and
        // the amount from preparepay, signed with the game key.
        Map<String, String> rule = form("/marketReport/getMarektReportRuleRewrite/1001/200186");
        assertEquals("ORDER1", rule.get("orderno"));
        assertEquals("6.00", rule.get("order_rmb"));
        String sign = rule.remove("sign");
        assertEquals(MD5Helper.md5(rule, "game-key"), sign);

        // both logs are posted at once, so they may arrive in either order
        Map<String, String> first = stepLog("purchase");
        Map<String, String> second = stepLog("purchase");
        // Each entry becomes a report_msg of the form "orderno_sub_rmb", for example "A_2.00".
        assertEquals(new HashSet<String>(Arrays.asList("A_2.00", "B_4.00")),
                new HashSet<String>(Arrays.asList(first.get("report_msg"), second.get("report_msg"))));
        // report_json joins the rule's scheme id and the open id as a query string.
        assertEquals("market_scheme_id=9&open_id=u1", second.get("report_json"));
    }

    @Test
    public void payIsReportedNaturallyWhenTheRuleSaysSo() throws Exception {
        // With code 1 no entries are rewritten, and one purchase log reports the paid order and
        // the preparepay amount as "ORDER1_6.00".
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        intercept(activity, "https://d.gamehost.example/preparepay?app_id=1001&game_id=200186&open_id=u1&payment_amount=6.00&game_payorder=G1");
        jsApi(activity).paySuccess("ORDER1");

        form("/marketReport/getMarektReportRuleRewrite/1001/200186");
        assertEquals("ORDER1_6.00", stepLog("purchase").get("report_msg"));
    }
}
