/*
 * Tests MainActivity end to end under Robolectric. UCGameSdk delivers its events through the main
 * looper, a watcher receiver records them in order, and LoginServer, reached through the HTTPS
 * proxy, turns each session id into the page URL. Each test launches through AppLauncher and
 * drives the looper. It then checks the web view's last URL, the dialogs, the started intents and
 * the MainActivity log lines that ShadowLog captured. The login server is shared by the whole
 * class, while the watcher is registered and the activity destroyed around each test.
 */
package com.garnovan.rxhj.aligames;

import static com.garnovan.rxhj.aligames.AppLauncher.awaitPage;
import static com.garnovan.rxhj.aligames.AppLauncher.idle;
import static com.garnovan.rxhj.aligames.AppLauncher.idleUntil;
import static com.garnovan.rxhj.aligames.AppLauncher.lastUrl;
import static com.garnovan.rxhj.aligames.AppLauncher.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;

import com.garnovan.rxhj.aligames.log.DebugLog;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started once for the class, so every test's login request reaches the same server.
     */
    private static HttpServer loginServer;

    /** What the SDK tells every receiver: "init" for event 1, the session id for event 4. */
    private final List<String> sdkEvents = new ArrayList<>();
    private final SDKEventReceiver watcher = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            sdkEvents.add("init");
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            sdkEvents.add(sid);
        }
    };
    /**
     * Set by launch and read by close; it stays null in a test that never launches, such as the
     * DebugLog test, and close skips it then.
     */
    private ActivityController<? extends Activity> controller;

    @BeforeClass
    public static void startLoginServer() throws Exception {
        loginServer = LoginServer.startAsProxy(0);
    }

    @AfterClass
    public static void stopLoginServer() {
        loginServer.stop(0);
    }

    @Before
    public void watchSdk() {
        UCGameSdk.defaultSdk().registerSDKEventReceiver(watcher);
    }

    @After
    public void close() {
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(watcher);
        // Skips an activity that the test has already destroyed itself, as the destroy test does.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    private Activity launch(int flags) throws Exception {
        controller = AppLauncher.launch(flags);
        return controller.get();
    }

    /** Launches the app and waits for the home page; DebugLog is on from then. */
    private Activity launchToHomePage() throws Exception {
        Activity activity = launch(0);
        assertNotNull(awaitPage(activity));
        DebugLog.setDebugEnabled(true);
        return activity;
    }

    private static String log() {
        StringBuilder text = new StringBuilder();
        // Only MainActivity's tag is read, one message per line, so the checks below match that
        // class's debug messages alone.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private String lastSid() {
        // The newest recorded event, such as the session id of the latest sign-in; it throws
        // IndexOutOfBoundsException while the list is empty.
        return sdkEvents.get(sdkEvents.size() - 1);
    }

    @Test
    public void launchSignsInAndShowsTheHomePageWithItsPayBridge() throws Exception {
        Activity activity = launch(0);
        String url = awaitPage(activity);

        assertEquals("init", sdkEvents.get(0));
        // The server answers with a protocol-relative URL holding the URL-encoded sid. A UUID has
        // only hex digits and hyphens, so encoding leaves it unchanged and the expected URL is the
        // https form with the raw sid.
        assertEquals("https://game.example/index.html?sid=" + sdkEvents.get(1), url);
        WebView web = webView(activity);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("androidObject") instanceof MainActivity.JsPayBridge);
        // The progress dialog is already showing while the page loads, and must be hidden once the
        // page finishes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        AppLauncher.finishPage(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bg_image).getVisibility());
        assertFalse(progress.isShowing());
    }

    @Test
    public void launchBroughtToFrontFinishesWithoutTheSdk() throws Exception {
        // With this flag the activity finishes before it touches the SDK, so no event is recorded.
        Activity activity = launch(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        idle();

        assertTrue(activity.isFinishing());
        assertTrue(sdkEvents.isEmpty());
    }

    @Test
    public void withoutNetworkAsksForSettingsAndRetriesOnReturn() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = launch(0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络未连接,请设置网络", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Settings is started for a result. Feeding that result back below is what makes the
        // activity check the network again and go on to init and sign-in.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        assertTrue(sdkEvents.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String url = awaitPage(activity);
        assertEquals("init", sdkEvents.get(0));
        assertEquals("https://game.example/index.html?sid=" + lastSid(), url);
    }

    @Test
    public void failedInitFailedSignInAndLogoutSignInAgain() throws Exception {
        Activity activity = launchToHomePage();
        int[] events = {2, 5, 13};
        for (int event : events) {
            int before = sdkEvents.size();
            UCGameSdk.defaultSdk().post(event, "desc");
            idleUntil(() -> lastUrl(activity).endsWith(lastSid()));

            List<String> after = sdkEvents.subList(before, sdkEvents.size());
            // Event 2 brings a new init and a new sign-in, so two entries ("init" and a sid).
            // Events 5 and 13 bring only a new sid, so one entry.
            assertEquals(event == 2 ? 2 : 1, after.size());
            assertEquals(event == 2, after.contains("init"));
            assertEquals("https://game.example/index.html?sid=" + lastSid(), lastUrl(activity));
        }
    }

    @Test
    public void emptySidRefusedByTheLoginServerLoadsNothing() throws Exception {
        Activity activity = launchToHomePage();
        String home = lastUrl(activity);

        // An empty sid makes LoginServer answer with code 1. The app logs that JSON after
        // "jsonObject===" but never logs a new "mHomeUrl===", and the web view keeps the old home
        // URL.
        UCGameSdk.defaultSdk().post(4, "");
        idleUntil(() -> log().contains("jsonObject==="));

        assertTrue(log().contains("\"code\":1"));
        assertFalse(log().contains("mHomeUrl==="));
        assertEquals(home, lastUrl(activity));
    }

    @Test
    public void payFromThePageReachesTheSdkAndLogsTheUnpaidOrder() throws Exception {
        MainActivity.JsPayBridge bridge = (MainActivity.JsPayBridge)
                shadowOf(webView(launchToHomePage())).getJavascriptInterface("androidObject");

        // UCGameSdk.pay parses the string "6" as the float 6.0 and reports the order unpaid with
        // pay way 0, which the app logs as "支付界面关闭6.0,cp1,0".
        bridge.ucJiuyouPay("{\"amount\":\"6\",\"cpOrderId\":\"cp1\",\"accountId\":\"acc\","
                + "\"signType\":\"MD5\",\"sign\":\"s1\"}");
        idle();
        String log = log();
        for (String param : new String[] {"amount=6", "cpOrderId=cp1", "accountId=acc", "signType=MD5", "sign=s1"}) {
            assertTrue(param, log.contains(param));
        }
        assertTrue(log.contains("支付界面关闭6.0,cp1,0"));

        // Cleared so the checks below see only what the next two calls log.
        ShadowLog.clear();
        // Broken JSON stops the bridge before it logs any SDK params.
        bridge.ucJiuyouPay("{amount");
        idle();
        assertFalse(log().contains("sdkParams:"));

        // Without an amount, Float.parseFloat(null) in UCGameSdk.pay throws; the app then logs a
        // failed charge and no pay-exit event follows.
        bridge.ucJiuyouPay("{\"cpOrderId\":\"cp2\"}");
        idle();
        assertTrue(log().contains("charge failed"));
        assertFalse(log().contains("pay exit"));
    }

    @Test
    public void backKeyAsksToExitAndConfirmingGoesHome() throws Exception {
        Activity activity = launchToHomePage();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first exit dialog is cancelled and leaves the activity running; the second is
        // confirmed, which finishes it and starts the home screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void destroyUnregistersTheReceiverAndTearsDownTheWebView() throws Exception {
        Activity activity = launchToHomePage();
        View x5 = activity.findViewById(R.id.mWebview);
        WebView web = webView(activity);

        controller.destroy();
        // Posted after destroy, so the watcher still gets it, but no "login succ" in the log shows
        // the app's receiver is gone.
        UCGameSdk.defaultSdk().post(4, "after destroy");
        idle();

        assertFalse(log().contains("login succ"));
        // The X5 view has been detached from its parent and the inner web view destroyed.
        assertNull(x5.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void debugLogIsSilentUntilEnabledAndLogsNullAsText() {
        // Turned off explicitly, since the other tests in this class turn it on.
        DebugLog.setDebugEnabled(false);
        DebugLog.logDebug("t", "hidden");
        assertTrue(ShadowLog.getLogsForTag("t").isEmpty());

        DebugLog.setDebugEnabled(true);
        // A null message is logged as the text "null", not skipped.
        DebugLog.logDebug("t", null);
        assertEquals("null", ShadowLog.getLogsForTag("t").get(0).msg);
    }
}
