/*
 * Relays share and authorization events to every registered BShareHandler on the main thread. The
 * static on* methods may be called from any thread. Each one puts the platform into a Bundle under
 * "platformType", puts its payload in the message object and posts a message whose code names the
 * event. The main-looper Handler then reads the code and calls the matching callback on each
 * handler in registration order.
 */
package com.fenrilin.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BShareMessageDispatcher {

	/**
	 * Message codes that handleMessage switches on, so each on* method must post the code matching
	 * its callback.
	 */
	private static final int SHARE_START = 1;
	private static final int SHARE_COMPLETE = 2;
	private static final int AUTH_SUC = 3;
	private static final int AUTH_FAILED = 4;

	/**
	 * Shared static list: a handler registered twice is called twice per event, and remove drops
	 * only the first match. Registering or unregistering inside a callback changes the list during
	 * the loop, which can make the iterator throw ConcurrentModificationException.
	 */
	private static final List<BShareHandler> handlers = new ArrayList<BShareHandler>();
	/**
	 * Bound to the main looper, so every callback runs on the UI thread whatever thread posted the
	 * event.
	 */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			// Read before the switch, since every event code carries the platform in its Bundle.
			PlatformType platformType = msg.getData().getParcelable("platformType");
			switch (msg.what) {
				case SHARE_START:
					for (BShareHandler handler : handlers) {
						handler.onShareStart(platformType, (BSShareItem) msg.obj);
					}
					break;
				case SHARE_COMPLETE:
					for (Iterator<BShareHandler> it = handlers.iterator(); it.hasNext(); ) {
						BShareHandler h = it.next();
						h.onShareComplete(platformType, (ShareResult) msg.obj);
					}
					break;
				case AUTH_SUC:
					for (BShareHandler handler : handlers) {
						handler.onVerifySuccess(platformType, (TokenInfo) msg.obj);
					}
					break;
				case AUTH_FAILED:
					for (BShareHandler handler : handlers) {
						handler.onVerifyError(platformType);
					}
					break;
				default:
					break;
			}
		};
	};

	public static void registerHandler(BShareHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterHandler(BShareHandler handler) {
		handlers.remove(handler);
	}
	
	public static void clearHandler(){
		handlers.clear();
	}

	public static void onShareComplete(PlatformType platformType, ShareResult result) {
		Message msg = HANDLER.obtainMessage(SHARE_COMPLETE);
		Bundle bundle = new Bundle();
		bundle.putParcelable("platformType", platformType);
		msg.setData(bundle);
		msg.obj = result;
		HANDLER.sendMessage(msg);
	}

	public static void onShareStart(PlatformType platformType, BSShareItem shareItem) {
		Message msg = HANDLER.obtainMessage(SHARE_START);
		Bundle bundle = new Bundle();
		bundle.putParcelable("platformType", platformType);
		msg.setData(bundle);
		msg.obj = shareItem;
		HANDLER.sendMessage(msg);
	}

	/**
	 * Sets no payload, so msg.obj stays null and only the platform reaches onVerifyError.
	 */
	public static void onVerifyError(PlatformType platformType) {
		Message msg = HANDLER.obtainMessage(AUTH_FAILED);
		Bundle bundle = new Bundle();
		bundle.putParcelable("platformType", platformType);
		msg.setData(bundle);
		HANDLER.sendMessage(msg);
	}

	public static void onVerifySuccess(PlatformType platformType, TokenInfo credential) {
		Message msg = HANDLER.obtainMessage(AUTH_SUC);
		Bundle bundle = new Bundle();
		bundle.putParcelable("platformType", platformType);
		msg.setData(bundle);
		msg.obj = credential;
		HANDLER.sendMessage(msg);
	}

}
