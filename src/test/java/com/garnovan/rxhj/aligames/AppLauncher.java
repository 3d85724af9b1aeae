/*
 * Hosts the app under Robolectric and holds the steps the tests share: launch the launcher
 * activity, reach the system web view inside the X5 view, run the main looper, and wait for the
 * first page. Work the app posts to the main looper runs only when idle or idleUntil is called, so
 * every check of loaded URLs or dialogs must come after one of them. The start test chains these
 * steps after starting the login server, and prints what the screen shows instead of asserting it.
 */
package com.garnovan.rxhj.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import loginserver.LoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric hosts the app. Run with `mvn -B test -Dtest=AppLauncher`; the default
 * test run leaves it out. The tests use its host steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Launches the manifest's launcher activity with the given intent flags. */
    static ActivityController<? extends Activity> launch(int flags) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The package's launch intent names the manifest's launcher activity; addFlags ORs the
        // given flags into it, so 0 leaves it unchanged.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(flags);
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume before the controller is
        // returned.
        return Robolectric.buildActivity(main, intent).setup();
    }

    /** The system web view inside the activity's X5WebView. */
    static WebView webView(Activity activity) {
        return (WebView) ((X5WebView) activity.findViewById(R.id.mWebview)).getView();
    }

    /** Runs what the main looper holds. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idle();
        // Ten seconds is 1000 rounds of 10 ms. On timeout the loop just ends without failing, so
        // callers must check the result themselves, as the tests do with the URL that awaitPage
        // returns.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The URL last given to the web view, or null. */
    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until the web view has been given a page, and returns its URL. */
    static String awaitPage(Activity activity) throws InterruptedException {
        idleUntil(() -> lastUrl(activity) != null);
        return lastUrl(activity);
    }

    /** The renderer's part: the page has finished, as the web view's client is told. */
    static void finishPage(Activity activity) {
        WebView web = webView(activity);
        // No page is rendered here, so the client's onPageFinished is called by hand with the web
        // view's current URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    @Test
    public void start() throws Exception {
        // Started first so that the JVM's HTTPS proxy settings point at it before the app sends
        // its login request; port 0 takes a free port.
        LoginServer.startAsProxy(0);
        Activity activity = launch(0).get();
        String url = awaitPage(activity);
        finishPage(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        System.out.println("web view: " + url);
        System.out.println("splash (bg_image) shows: " + (activity.findViewById(R.id.bg_image).getVisibility() == View.VISIBLE));
        System.out.println("progress dialog shows: " + (progress != null && progress.isShowing()));
    }
}
