// Stand-in for com.baidu.pcs.BaiduPCSStatusListener of the Baidu PCS Android SDK (cloud storage
// for media files): told of the progress of an upload.
package com.baidu.pcs;

public abstract class BaiduPCSStatusListener {
	public abstract void onProgress(long bytes, long total);
}
