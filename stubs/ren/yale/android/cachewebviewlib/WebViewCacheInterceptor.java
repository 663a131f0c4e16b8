// Replacement for the WebView cache library, which no registry serves: the interceptor with the
// settings that its Builder was given; only the members that the app calls, and their read-back.
package ren.yale.android.cachewebviewlib;

import android.content.Context;

/**
 * Stores the Builder's settings for read-back but caches nothing and intercepts no requests,
 * unlike the real library, which serves WebView resource requests from a disk cache.
 */
public class WebViewCacheInterceptor {
    private final Context context;
    private final long cacheSize;
    private final long connectTimeoutSecond;
    private final long readTimeoutSecond;

    WebViewCacheInterceptor(Builder builder) {
        context = builder.context;
        cacheSize = builder.cacheSize;
        connectTimeoutSecond = builder.connectTimeoutSecond;
        readTimeoutSecond = builder.readTimeoutSecond;
    }

    public Context getContext() {
        return context;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getConnectTimeoutSecond() {
        return connectTimeoutSecond;
    }

    public long getReadTimeoutSecond() {
        return readTimeoutSecond;
    }

    public static class Builder {
        private final Context context;
        private long cacheSize;
        private long connectTimeoutSecond;
        private long readTimeoutSecond;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }
    }
}
