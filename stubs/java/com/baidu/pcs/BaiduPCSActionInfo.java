// Stand-in for com.baidu.pcs.BaiduPCSActionInfo of the Baidu PCS Android SDK (cloud storage for
// media files): the holder of the reply types that BaiduPCSClient returns. Only the members the
// app reads are here.
package com.baidu.pcs;

public final class BaiduPCSActionInfo {

	/** Outcome of a call: errorCode 0 on success, otherwise a PCS error code and its message. */
	public static class PCSSimplefiedResponse {
		public int errorCode = -1;
		public String message = null;
	}

	/** Space of the account. */
	public static class PCSQuotaResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public long total = 0;
		public long used = 0;
	}

	/** A stored file: its path, byte length and MD5 (hex) as block list. */
	public static class PCSCommonFileInfo {
		public String path = null;
		public long size = -1;
		public String blockList = null;
	}

	public static class PCSFileInfoResponse {
		public PCSCommonFileInfo commonFileInfo = new PCSCommonFileInfo();
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
	}

	public static class PCSMetaResponse {
		public PCSCommonFileInfo commonFileInfo = new PCSCommonFileInfo();
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
	}
}
