/*
 * Application entry class that, once the superclass has done its own creation work, configures the
 * process-wide WebView cache interceptor singleton with a fixed cache size and 20-second connect
 * and read timeouts.
 */
package com.zm.h5rt;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.zmapp.mzsdk.MZApplication;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class APPAplication extends MZApplication {
    private static final String TAG = "h5rt_APPLICATION";

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    /**
     * Public static flag that starts false; nothing in this class reads or writes it afterwards.
     */
    public static boolean isFinishEnd = false;

    @Override
    public void onCreate(){
        Log.d(TAG, "APPAplication onProxyCreate");
        super.onCreate();

        //注意配置存储卡权限
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder.setCacheSize(503316480L).setConnectTimeoutSecond(20).setReadTimeoutSecond(20);

        WebViewCacheInterceptorInst.getInstance().init(builder);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
