/*
 * Initializes process-wide libraries once at app startup: the X5 web core, allowed to download
 * over mobile data, and the xUtils framework with its debug logging turned off.
 */
package com.garnovan.rxhj.aligames;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

import org.xutils.x;

public class BaseApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		initX5();
		x.Ext.init(this);
		x.Ext.setDebug(false); // 是否输出debug日志
	}

	private void initX5() {
		QbSdk.setDownloadWithoutWifi(true);
		// Nothing waits on this callback: one method only logs the isX5Core flag and the other is
		// empty.
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {			
			@Override
			public void onViewInitFinished(boolean isX5Core) {
				Log.d("app", " onViewInitFinished is " + isX5Core);
			}			
			@Override
			public void onCoreInitFinished() {
			}
		};
		QbSdk.initX5Environment(getApplicationContext(), cb);
	}

	public void onViewInitFinished(boolean isX5Core) {
		Log.d("app", " onViewInitFinished is " + isX5Core);

	}

}
