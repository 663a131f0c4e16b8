/*
 * Checks that starting the app alone, with no activity launched, has set up the single app-wide
 * WebViewCacheInterceptor with the application as its context and fixed cache size and timeouts;
 * with the stub library the getters just read back what the Builder was given.
 */
package com.zm.h5rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startSetsUpTheWebViewCacheInterceptor() {
        // The cast also checks that the application Robolectric created is APPAplication, failing
        // with ClassCastException otherwise.
        APPAplication app = (APPAplication) RuntimeEnvironment.getApplication();
        WebViewCacheInterceptor interceptor = WebViewCacheInterceptorInst.getInstance().getInterceptor();
        assertSame(app, interceptor.getContext());
        assertEquals(503316480L, interceptor.getCacheSize());
        assertEquals(20, interceptor.getConnectTimeoutSecond());
        assertEquals(20, interceptor.getReadTimeoutSecond());
    }
}
