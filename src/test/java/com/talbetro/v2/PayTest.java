/*
 * Drives both pay screens through the URIs a game sends, against a local HTTP pay server that each
 * test starts and reaches through the static Constants.PAY_SERVER. It checks the order shown, the
 * result page and the PAY_CODE and PAY_MESSAGE extras each screen returns. The server knows only
 * order o-1 and answers unpaid until setPaid(true), so the first payment in a test fails and a
 * later one can succeed. Tests that repoint PAY_SERVER rely on the @After reset.
 */
package com.talbetro.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talbetro.v2.payserver.PayServerStandIn;
import com.talbetro.v2.utils.CommonUtil;
import com.talbetro.v2.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

public class PayTest extends AppHarness {
    /**
     * A fresh server per test, so orders and the paid flag never carry over between tests.
     */
    private PayServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new PayServerStandIn();
        // o-1, with body "月卡" and fee 600, is the only order a lookup finds; the SDK test expects
        // this fee to show as "6.0".
        server.putOrder("o-1", "月卡", 600);
        // The URL carries the port the system chose at bind time, so it is only known after the
        // server has started.
        Constants.PAY_SERVER = server.url();
    }

    @After
    public void stopServer() {
        // Cleared because tests point PAY_SERVER at "/missing" or at a closed port, which must not
        // leak into the next test. The stop comes second so no screen is left holding a URL for a
        // live server.
        Constants.PAY_SERVER = null;
        server.stop();
    }

    /** Opens the pay screen that the app's manifest gives the URI, as a game does. */
    private <T extends Activity> T open(Class<T> cls, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Fails if the manifest sends the URI to another activity; if nothing resolves,
        // resolveActivity gives null and the line throws instead.
        assertEquals(cls.getName(), js.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup() takes the activity through create, start and resume, so the screen has already
        // read the intent's query parameters.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitResultPage(Activity activity) {
        // findViewById gives null until the result layout is shown, so the view's presence marks
        // the result page.
        await(() -> activity.findViewById(R.id.pay_result) != null);
    }

    private static void assertResult(Activity activity, int code, String message) {
        // The result intent is whatever the screen passed to setResult before finishing.
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        // A default of 99 keeps a missing PAY_CODE from passing as 0, 1 or -1.
        assertEquals(code, result.getIntExtra("PAY_CODE", 99));
        assertEquals(message, result.getStringExtra("PAY_MESSAGE"));
    }

    private static String payUri(String openId) {
        // Tests strip parameters with String.replace on these exact substrings, such as
        // "&TURBO_SIGN=s1". If a value or separator here changes, replace quietly does nothing and
        // those tests stop covering the missing-parameter case.
        return "tongren://pay?PAY_VALUE=6.00&PAY_ACCOUNT_NAME=player-1&PAY_ACCOUNT_TYPE=金币&PAY_DES=60金币"
                + "&PAY_PRODUCT_ID=p-60&PAY_COUNT_NUM=1&PAY_TURBO_USER_OPEN_ID=" + openId
                + "&PAY_GAME_PAGCAGE_NAME=com.acme.game&PAY_GAME_NAME=Acme&TURBO_SIGN=s1&SEND_DATA=%7B%7D"
                + "&TURBO_USER_TOKEN=u1";
    }

    private static String sdkPayUri(String orderId) {
        // ORDER_ID comes first so that removing "ORDER_ID=o-1&" leaves a well-formed query.
        return "tongren://turbosdkpay?ORDER_ID=" + orderId + "&APPID=a&PARTNERID=p&PACKAGESTR=k&NONCESTR=n&TIMESTAMP=1&SIGN=s";
    }

    @Test
    public void ctokenIsSavedForThePayScreen() {
        // The token must reach the saved "userinfo" settings and the static fields of both the
        // module and TurboSDKPayActivity, because the SDK pay screen reads it from there.
        TurboSDKModule turbo = module("TurboSDKModule");
        turbo.turboCTokenCB("ct-1", "player-1");
        assertEquals("ct-1", CommonUtil.getSettingNote(js, "userinfo", "token"));
        assertEquals("ct-1", TurboSDKModule.mTurboCtoken);
        assertEquals("player-1", TurboSDKModule.mName);
        assertEquals("ct-1", TurboSDKPayActivity.mTurboCtoken);
        assertEquals("player-1", TurboSDKPayActivity.mName);
    }

    @Test
    public void payScreenShowsTheOrderAndReturnsTheServersAnswer() {
        // Each field of the URI must appear unchanged on screen, for example PAY_VALUE=6.00 as
        // "6.00".
        TurboPayActivity pay = open(TurboPayActivity.class, payUri("open-1"));
        assertEquals("6.00", text(pay, R.id.pay_value));
        assertEquals("player-1", text(pay, R.id.pay_account));
        assertEquals("金币", text(pay, R.id.pay_type));
        assertEquals("60金币", text(pay, R.id.pay_detail));
        pay.findViewById(R.id.button_pay).performClick();
        awaitResultPage(pay);
        // The server answers status 1 with "未支付" while unpaid. The screen shows that message as
        // the description, and "是" returns code 1 with the same message.
        assertEquals("支付失败", text(pay, R.id.pay_result));
        assertEquals("未支付", text(pay, R.id.pay_result_des));
        pay.findViewById(R.id.button_yes).performClick();
        assertResult(pay, 1, "未支付");

        // Only a newly opened screen sees the changed flag; the finished one above is not reused.
        server.setPaid(true);
        TurboPayActivity paid = open(TurboPayActivity.class, payUri("open-1"));
        paid.findViewById(R.id.button_pay).performClick();
        awaitResultPage(paid);
        assertEquals("支付成功", text(paid, R.id.pay_result));
        paid.findViewById(R.id.pay_result_button_closed).performClick();
        // Success returns code 0, with the title "支付成功" as the message.
        assertResult(paid, 0, "支付成功");
    }

    @Test
    public void payScreenRefusesAMissingValueAndCancels() {
        // The literal string "null" as the open id counts as a missing parameter, so no request is
        // sent and an error dialog appears.
        TurboPayActivity pay = open(TurboPayActivity.class, payUri("null"));
        pay.findViewById(R.id.button_pay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("错误", shadowOf(dialog).getTitle());
        assertEquals("缺少必要的参数", shadowOf(dialog).getMessage());
        // Closing without paying always gives -1 and "取消支付".
        pay.findViewById(R.id.button_closed).performClick();
        assertResult(pay, -1, "取消支付");

        // Leaving TURBO_SIGN out entirely gives the same dialog as the "null" value.
        TurboPayActivity leftOut = open(TurboPayActivity.class, payUri("open-1").replace("&TURBO_SIGN=s1", ""));
        leftOut.findViewById(R.id.button_pay).performClick();
        assertEquals("缺少必要的参数", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void payScreenSendsWithoutDataAndSurvivesAnErrorPageOrNoServer() throws Exception {
        // SEND_DATA and TURBO_USER_TOKEN are optional: without them the payment still reaches the
        // server and comes back unpaid.
        TurboPayActivity noData = open(TurboPayActivity.class,
                payUri("open-1").replace("&SEND_DATA=%7B%7D", "").replace("&TURBO_USER_TOKEN=u1", ""));
        noData.findViewById(R.id.button_pay).performClick();
        awaitResultPage(noData);
        assertEquals("未支付", text(noData, R.id.pay_result_des));

        // No context of the server matches paths under "/missing", so it answers 404. The screen
        // reports "支付异常", not the server's message.
        Constants.PAY_SERVER = server.url() + "/missing";
        TurboPayActivity errorPage = open(TurboPayActivity.class, payUri("open-1"));
        errorPage.findViewById(R.id.button_pay).performClick();
        awaitResultPage(errorPage);
        assertEquals("支付异常", text(errorPage, R.id.pay_result_des));

        // The try block binds a free loopback port and then closes it, leaving a URL where nothing
        // listens, so the connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constants.PAY_SERVER = "http://127.0.0.1:" + closed.getLocalPort();
        }
        TurboPayActivity offline = open(TurboPayActivity.class, payUri("open-1"));
        offline.findViewById(R.id.button_pay).performClick();
        // A failed connection shows a toast and hides the spinner (avi) but opens no result page,
        // so the test closes the screen by hand.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, offline.findViewById(R.id.avi).getVisibility());
        offline.findViewById(R.id.button_closed).performClick();
        assertResult(offline, -1, "取消支付");
    }

    @Test
    public void sdkPayScreenNeedsACtokenThenLooksTheOrderUpAndPays() {
        // With no ctoken saved, the SDK screen starts MainActivity instead of looking the order
        // up.
        TurboSDKPayActivity signedOut = open(TurboSDKPayActivity.class, sdkPayUri("o-1"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        ((TurboSDKModule) module("TurboSDKModule")).turboCTokenCB("ct-1", "player-1");
        TurboSDKPayActivity pay = open(TurboSDKPayActivity.class, sdkPayUri("o-1"));
        // Order details appear only after the lookup request answers, so the test waits for them.
        await(() -> pay.findViewById(R.id.pay_value) != null);
        // 600 from the server shows as "6.0", not "6.00" as on the other screen.
        assertEquals("6.0", text(pay, R.id.pay_value));
        assertEquals("月卡", text(pay, R.id.pay_detail));
        pay.findViewById(R.id.button_pay).performClick();
        awaitResultPage(pay);
        assertEquals("支付失败", text(pay, R.id.pay_result));
        pay.findViewById(R.id.button_yes).performClick();
        assertResult(pay, 1, "未支付");
        // The SDK screen echoes the order id in PAY_ORDERID on every exit, including a cancel.
        assertEquals("o-1", shadowOf(pay).getResultIntent().getStringExtra("PAY_ORDERID"));

        TurboSDKPayActivity cancelled = open(TurboSDKPayActivity.class, sdkPayUri("o-1"));
        await(() -> cancelled.findViewById(R.id.button_closed) != null);
        cancelled.findViewById(R.id.button_closed).performClick();
        assertResult(cancelled, -1, "取消支付");
        assertEquals("o-1", shadowOf(cancelled).getResultIntent().getStringExtra("PAY_ORDERID"));
    }

    @Test
    public void sdkPayScreenReportsAnUnknownOrder() {
        ((TurboSDKModule) module("TurboSDKModule")).turboCTokenCB("ct-1", "player-1");
        // o-404 was never put on the server, so it answers status 1 with "订单不存在". The screen shows
        // its own title and description, and returns -1 with the server's text as PAY_MESSAGE.
        TurboSDKPayActivity pay = open(TurboSDKPayActivity.class, sdkPayUri("o-404"));
        awaitResultPage(pay);
        assertEquals("获取订单详情失败", text(pay, R.id.pay_result));
        assertEquals("订单无效", text(pay, R.id.pay_result_des));
        pay.findViewById(R.id.pay_result_button_closed).performClick();
        assertResult(pay, -1, "订单不存在");
        assertEquals("o-404", shadowOf(pay).getResultIntent().getStringExtra("PAY_ORDERID"));

        // Without ORDER_ID the screen shows the same "订单无效" description as an unknown order.
        TurboSDKPayActivity leftOut = open(TurboSDKPayActivity.class, sdkPayUri("o-1").replace("ORDER_ID=o-1&", ""));
        awaitResultPage(leftOut);
        assertEquals("订单无效", text(leftOut, R.id.pay_result_des));

        // An HTTP error on lookup gives "订单异常", which is kept apart from "订单无效".
        Constants.PAY_SERVER = server.url() + "/missing";
        TurboSDKPayActivity errorPage = open(TurboSDKPayActivity.class, sdkPayUri("o-1"));
        awaitResultPage(errorPage);
        assertEquals("订单异常", text(errorPage, R.id.pay_result_des));
    }
}
