/*
 * Hosts a web game inside the UC game SDK's login and payment flow. Startup checks the network,
 * initializes the SDK and reacts to its events through sdkEventReceiver. A successful init
 * triggers SDK login, the login sid is posted to the game server, and a success reply supplies the
 * home URL that the WebView loads. The page calls JsPayBridge to start SDK payments, and the back
 * key asks the SDK to exit, whose exit event ends the process. A second launch that was brought to
 * the front only sets mRepeatCreate and finishes, so every lifecycle method branches on that flag
 * and skips SDK work.
 */
package com.garnovan.rxhj.aligames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.garnovan.rxhj.aligames.log.DebugLog;
import com.garnovan.rxhj.aligames.log.NetworkUtils;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends Activity {

    public static String TAG = "jiuyousdkpro";
    /**
     * Passed to GameParamInfo in initUCSdk as the game id for SDK init.
     */
    public static final int gameId = 861947;// 游戏ID

    /**
     * Assigned only in loadHomePage, after a successful server login, so it stays null until then;
     * onDestroy checks for that.
     */
    private X5WebView webView;
    private ImageView bgImage;
    /**
     * Filled only by a server login reply with code 0, and loaded as is by loadHomePage.
     */
    private String homeUrl = "";
    private ProgressDialog progressDialog;

    /**
     * Endpoint that receives the SDK sid by POST in loginToServer.
     */
    private String loginUrl = "https://game.example/login";
    /**
     * Bound to the main looper in initSdkOnCreate; a repeated instance never creates it and never
     * registers the receiver that posts to it.
     */
    private Handler handler;

    /**
     * Set only in initSdkOnCreate; once true, this instance never initializes the SDK or registers
     * sdkEventReceiver, which is why onDestroy skips unregistering.
     */
    public boolean mRepeatCreate = false; // 避免activity多次重新打开

    // 实现事件接收的回调receiver
    SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {

        // Login is posted through handler instead of being called directly, so it runs on the main
        // thread whichever thread delivers the event.
        @Subscribe(event = 1)
        private void onInitSucc() {
            // 初始化成功
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loginAfterInit();
                }
            });
        }

        @Subscribe(event = 2)
        private void onInitFailed(String desc) {
            // 初始化失败
            DebugLog.logDebug(TAG, "init failed");
            // Retries the whole network check and init with the launch data from the current
            // intent; no counter is kept, so each further failure starts another attempt.
            ucNetworkAndInitUCGameSDK(getLaunchData(getIntent()));
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // 登录成功
            // 用sid与自己服务器同步

            DebugLog.logDebug(TAG, "login succ");
            // Hands the sid to the game server; the page loads only after that server replies with
            // code 0.
            loginToServer(sid);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
            // 登录失败，重新登录

            DebugLog.logDebug(TAG, "desc==" + desc);
            // A failed login reopens SDK login at once, so the user stays in the login flow until
            // it succeeds.
            ucSdkLogin();
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            // 订单已生成

            if (null != orderInfo) {
                // Only logs amount, order id and pay way; no state in the activity changes when an
                // order is created.
                String orderDesc = orderInfo.getOrderAmount() + "," + orderInfo.getOrderId() + "," + orderInfo.getPayWay();
                DebugLog.logDebug(TAG, "订单已生成，获取支付结果请留意服务端回调" + orderDesc);
            }
            DebugLog.logDebug(TAG, "pay create succ");

        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            // 支付过程中，用户退出支付

            if (null != orderInfo) {
                String orderDesc = orderInfo.getOrderAmount() + "," + orderInfo.getOrderId() + "," + orderInfo.getPayWay();
                DebugLog.logDebug(TAG, "支付界面关闭" + orderDesc);
            }
            DebugLog.logDebug(TAG, "pay exit");

        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            // 登出成功
            DebugLog.logDebug(TAG, "logout succ");
            // After logout the SDK login opens again, while the WebView keeps its current page; a
            // new login success reloads it through loginToServer.
            ucSdkLogin();
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            // 登出失败
            DebugLog.logDebug(TAG, "logout failed");

        }

        @Subscribe(event = 15)
        private void onExit(String desc) {
            // 退出游戏，回到桌面并结束进程
            DebugLog.logDebug(TAG, desc);
            // Order matters: this activity finishes, the launcher is brought forward, then the
            // process is killed, which ends the SDK and the WebView with it.
            finish();
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String desc) {
            // 继续游戏

            DebugLog.logDebug(TAG, "desc==" + desc);
        }

    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        DebugLog.setDebugEnabled(false); // 关闭调试日志

        // 设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bgImage = findViewById(R.id.bg_image);

        initSdkOnCreate();

    }

    private void initSdkOnCreate() {

        // A duplicate instance finishes here without touching the SDK, the handler or the
        // receiver.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {// 判断是否是多次启动;
            DebugLog.logDebug(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            mRepeatCreate = true;
            finish(); // 多次重新进入时关闭此Activity
        } else {
            // 初始化SDK
            ucNetworkAndInitUCGameSDK(getLaunchData(getIntent()));
            // 实例化handler
            handler = new Handler(Looper.getMainLooper());

            // 注册事件接收器
            UCGameSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
        }
    }

    /**
     * Posted from onInitSucc; it only forwards to ucSdkLogin.
     */
    private void loginAfterInit() {
        ucSdkLogin();
    }

    /**
     * Opens SDK login; the result arrives later as a login success or failure event, not as a
     * return value. Both exceptions are only printed, and nothing here retries.
     */
    public void ucSdkLogin() {
        try {
            UCGameSdk.defaultSdk().login(this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录成功返回的sid
     */
    private void loginToServer(String sid) {
        // Sends the sid as a body parameter in an asynchronous xUtils POST; the reply is handled
        // in the callback below.
        RequestParams params = new RequestParams(loginUrl);
        params.addBodyParameter("sid", sid);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors are only logged, so no page is loaded and the background image stays
                // shown.
                DebugLog.logDebug(TAG, "postTologinServer:===" + ex.toString());
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    DebugLog.logDebug(TAG, "jsonObject===" + jsonObject.toString());
                    // The cast expects code to be a JSON integer; a string value or a missing key
                    // throws into the catch below, and the page is not loaded.
                    int code = (Integer) jsonObject.get("code");
                    // 0:success
                    if (code == 0) {
                        // Only the scheme is prepended, so the code assumes the url value begins
                        // with two slashes, which then becomes a full https address.
                        homeUrl = "https:" + jsonObject.getString("url");
                        DebugLog.logDebug(TAG, "mHomeUrl===" + homeUrl);
                        loadHomePage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This override and the ones below only call super, plus a log line when the instance is a
     * repeated launch.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "onStart is repeat activity!");
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "onRestart is repeat activity!");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "onStop is repeat activity!");
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // The new intent is neither read nor stored, so getIntent() still returns the original
        // launch intent.
        super.onNewIntent(intent);
        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "onNewIntent is repeat activity!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "is repeat activity!");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "AppActivity:onPause is repeat activity!");
        }

    }

    /**
     * Prefers the intent's data URI string and falls back to the "data" extra when that is null or
     * empty; returns null if the intent is null or neither is set. The result reaches the SDK as
     * pullup_info.
     */
    private String getLaunchData(final Intent intent) {
        if (intent == null) {
            return null;
        }
        String pullUpInfo = intent.getDataString();
        if (TextUtils.isEmpty(pullUpInfo)) {
            pullUpInfo = intent.getStringExtra("data");
        }
        return pullUpInfo;
    }

    /**
     * Any request code takes this path; coming back from the settings screen opened by the network
     * dialog re-runs the check with null launch data, so the original pull-up info is not passed
     * on this path.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "onActivityResult is repeat activity!");
        } else {
            ucNetworkAndInitUCGameSDK(null);
        }
    }

    /**
     * 检查网络后初始化SDK，无网络时提示设置网络
     *
     * @param pullupInfo 拉起信息，可为null
     */
    public void ucNetworkAndInitUCGameSDK(final String pullupInfo) {
        // Without a connection, SDK init waits: the dialog either opens system settings for a
        // result, which comes back through onActivityResult, or ends the process at once.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("网络未连接,请设置网络");
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ends the process directly, without finishing the activity first.
                    System.exit(0);
                }
            });
            builder.show();
        } else {// 有网时初始化
            initUCSdk(pullupInfo);
        }

    }

    /**
     * Puts the game id and portrait orientation inside gameParams, plus the pull-up info, which
     * may be null; success or failure comes back as an SDK event, and a missing-activity exception
     * is only printed.
     */
    private void initUCSdk(final String pullupInfo) {

        // 设置游戏参数
        GameParamInfo gpi = new GameParamInfo();
        gpi.setGameId(gameId); // CP自己申请的游戏ID；
        gpi.setOrientation(UCOrientation.PORTRAIT); // 竖屏

        // 初始化SDK参数
        SDKParams params = new SDKParams();
        params.put("gameParams", gpi);
        params.put("pullup_info", pullupInfo);

        try {
            UCGameSdk.defaultSdk().initSdk(MainActivity.this, params);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }

    }

    /**
     * Can run more than once, once per successful server login: the progress dialog is created on
     * first use and reused, while the bridge and WebViewClient are set again on the same view each
     * time.
     */
    private void loadHomePage() {
        // 显示进度条
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在加载中，请稍候。。。");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        webView = findViewById(R.id.mWebview);
        // 注册供页面调用的支付接口
        webView.addJavascriptInterface(new JsPayBridge(), "androidObject");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // The background image stays over the WebView until a page finishes loading;
                // INVISIBLE keeps its layout space.
                bgImage.setVisibility(View.INVISIBLE);
                // The isFinishing check keeps the dialog from being dismissed after the activity
                // has finished.
                if (MainActivity.this != null && !MainActivity.this.isFinishing() && progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        webView.loadUrl(homeUrl);// webview加载首页

    }

    /**
     * 供H5页面调用的支付接口
     */
    public class JsPayBridge {
        /**
         * Expects a JSON object string from the page; optString turns missing keys into empty
         * strings, so incomplete data still reaches pay, while malformed JSON goes to the outer
         * catch and no payment starts. The five values are copied unchanged into SDKParams under
         * the same key names.
         */
        @JavascriptInterface
        public void ucJiuyouPay(String json) {
            DebugLog.logDebug(TAG, "json:===" + json);
            try {
                JSONObject payJsonObj = new JSONObject(json);
                String amount = payJsonObj.optString("amount");
                String accountId = payJsonObj.optString("accountId");
                String cpOrderId = payJsonObj.optString("cpOrderId");
                String signType = payJsonObj.optString("signType");
                String sign = payJsonObj.optString("sign");
                SDKParams sdkParams = new SDKParams();
                sdkParams.put("amount", amount);
                sdkParams.put("cpOrderId", cpOrderId);
                sdkParams.put("accountId", accountId);
                sdkParams.put("signType", signType);
                sdkParams.put("sign", sign);
                DebugLog.logDebug(TAG, "sdkParams:" + sdkParams.toString());

                try {
                    // Only order creation and the user leaving payment are observed, through the
                    // receiver's events; anything thrown here is only logged.
                    UCGameSdk.defaultSdk().pay(MainActivity.this, sdkParams);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.logDebug(TAG, "charge failed - Exception: ");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Back asks the SDK to show its exit flow, which ends in the exit or exit-canceled event;
     * every key returns false without calling super, so Activity's own key handling does not run
     * here.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ucSdkExit();
        }
        return false;
    }

    public void ucSdkExit() {
        try {
            UCGameSdk.defaultSdk().exit(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    finish();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the instance that registered the receiver tears down; a repeated launch just logs.
        if (mRepeatCreate) {
            DebugLog.logDebug(TAG, "onDestroy is repeat activity!");
        } else {
            DebugLog.logDebug(TAG, "----------onDestroy---------");
            // 注销事件接收器
            UCGameSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);

            sdkEventReceiver = null;
            // WebView防止内存泄漏
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                // The view is detached from its parent before the later destroy call, so it is out
                // of the hierarchy when destroyed.
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                // JavaScript is turned off and a blank page is loaded before loading stops and the
                // clients are removed, so the game page is no longer shown once the view is
                // destroyed.
                webView.getSettings().setJavaScriptEnabled(false);
                webView.loadUrl("about:blank");
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                if (webView != null) {
                    webView.destroy();
                }
                webView = null;
            }
        }
    }

}
