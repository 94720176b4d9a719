/*
 * Runs a Weibo request on a new background thread and passes the response body, or a
 * WeiboException, to a listener. Each call also hands over the wrapped Weibo's access token.
 */
package com.fenrilin.api.sina.connect;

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
        // Each call starts its own thread, so listener methods run on that thread rather than the
        // caller's. Only a WeiboException is routed to onError.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The access token is read when the thread runs, not when request() is called.
                    String resp = mWeibo.request(context, url, params, httpMethod,
                            mWeibo.getAccessToken());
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
