/*
 * Runs a Weibo request on a new background thread and passes the response body, or a
 * WeiboException, to a listener. The request call receives only the context, URL, parameters and
 * HTTP method.
 */
package com.fenrilin.api.sina.oauth2;

import android.content.Context;

import java.io.IOException;

/**
 * Asynchronous task of Weibo Request.
 * 
 */
public class AsyncWeiboRunner {

    private Weibo mWeibo;

    public AsyncWeiboRunner(Weibo weibo) {
        mWeibo = weibo;
    }

    public void request(final Context context, final String url,
            final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        // A fresh thread per call means the listener callbacks arrive off the caller's thread.
        // Only a WeiboException reaches onError.
        new Thread() {
            @Override
            public void run() {
                try {
                    String resp = mWeibo.request(context, url, params, httpMethod);
                    listener.onComplete(resp);
                } catch (WeiboException e) {
                    listener.onError(e);
                }
            }
        }.start();
    }

    public interface RequestListener {
        public abstract void onComplete(String response);

        public abstract void onIOException(IOException e);

        public abstract void onError(WeiboException e);
    }

}
