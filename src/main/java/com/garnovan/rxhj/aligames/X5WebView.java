/*
 * Gives the game page an X5 web view whose constructor turns JavaScript on, so it is on before any
 * page loads.
 */
package com.garnovan.rxhj.aligames;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * 游戏页面的X5 WebView，页面通过JS接口支付，故开启JavaScript
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
