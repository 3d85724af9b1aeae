// Stand-in for the UC (九游) game SDK, which no registry serves: only what the app calls.
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {

    private static final UCGameSdk SDK = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private boolean initialised;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        Object game = params == null ? null : params.get("gameParams");
        if (game instanceof GameParamInfo && ((GameParamInfo) game).getGameId() > 0) {
            initialised = true;
            post(1);
        } else {
            post(2, "no game id in gameParams");
        }
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (!initialised) {
            throw new AliNotInitException();
        }
        post(4, UUID.randomUUID().toString());
    }

    /** No payment is made here: the player leaves it unpaid (event 8). A missing amount throws. */
    public void pay(Activity activity, SDKParams params) {
        float amount = Float.parseFloat((String) params.get("amount"));
        post(8, new OrderInfo(amount, (String) params.get("cpOrderId"), 0));
    }

    public void exit(Activity activity, SDKParams params) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> post(15, "player confirmed exit"))
                .setNegativeButton("继续游戏", (dialog, which) -> post(16, "player cancelled exit"))
                .show();
    }

    /** Posts an event to every registered receiver's @Subscribe(event) methods on the main thread. */
    public void post(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : receivers) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        try {
                            method.setAccessible(true);
                            method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });
    }
}
