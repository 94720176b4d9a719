// Stand-in for com.baidu.pcs.BaiduPCSClient of the Baidu PCS Android SDK (cloud storage for media
// files). A small working replacement: a folder on this machine stands for the cloud. Its path is
// the system property "pcs.root" (default: "pcs" under java.io.tmpdir); every access token is one
// account, whose files lie at <pcs.root>/<access token>/<remote path>. Uploads and downloads copy
// the real bytes; meta and quota are computed from what is stored; the space of an account is the
// system property "pcs.quota" in bytes (default 2 GiB). Errors carry the service's codes:
// 110 token refused (empty), 31061 file exists, 31066 file not found, 31112 quota exceeded,
// -1 with the exception's text for a local I/O failure. Calls are synchronous and never throw.
package com.baidu.pcs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BaiduPCSClient {
	public static final int ERROR_ACCESS_TOKEN = 110;
	public static final int ERROR_FILE_EXISTS = 31061;
	public static final int ERROR_FILE_NOT_FOUND = 31066;
	public static final int ERROR_QUOTA_EXCEEDED = 31112;

	private String mAccessToken;

	public BaiduPCSClient() {
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public BaiduPCSActionInfo.PCSQuotaResponse quota() {
		BaiduPCSActionInfo.PCSQuotaResponse response = new BaiduPCSActionInfo.PCSQuotaResponse();
		File account = account(response.status);
		if (account == null) {
			return response;
		}
		response.total = quotaTotal();
		response.used = usedSpace(account);
		ok(response.status);
		return response;
	}

	public BaiduPCSActionInfo.PCSMetaResponse meta(String path) {
		BaiduPCSActionInfo.PCSMetaResponse response = new BaiduPCSActionInfo.PCSMetaResponse();
		File account = account(response.status);
		if (account == null) {
			return response;
		}
		File file = new File(account, path);
		if (!file.isFile()) {
			fail(response.status, ERROR_FILE_NOT_FOUND, "file does not exist");
			return response;
		}
		try {
			InputStream in = Files.newInputStream(file.toPath());
			try {
				MessageDigest md5 = md5();
				DigestInputStream digestIn = new DigestInputStream(in, md5);
				byte[] buffer = new byte[8192];
				while (digestIn.read(buffer) != -1) {
				}
				fill(response.commonFileInfo, path, file.length(), md5);
			} finally {
				in.close();
			}
			ok(response.status);
		} catch (IOException e) {
			fail(response.status, -1, e.toString());
		}
		return response;
	}

	public BaiduPCSActionInfo.PCSFileInfoResponse uploadFile(String localPath, String remotePath, BaiduPCSStatusListener listener) {
		BaiduPCSActionInfo.PCSFileInfoResponse response = new BaiduPCSActionInfo.PCSFileInfoResponse();
		File account = account(response.status);
		if (account == null) {
			return response;
		}
		File target = new File(account, remotePath);
		if (target.exists()) {
			fail(response.status, ERROR_FILE_EXISTS, "file already exists");
			return response;
		}
		File source = new File(localPath);
		if (usedSpace(account) + source.length() > quotaTotal()) {
			fail(response.status, ERROR_QUOTA_EXCEEDED, "exceed quota");
			return response;
		}
		try {
			target.getParentFile().mkdirs();
			InputStream in = Files.newInputStream(source.toPath());
			try {
				MessageDigest md5 = md5();
				Files.copy(new DigestInputStream(in, md5), target.toPath());
				fill(response.commonFileInfo, remotePath, target.length(), md5);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			target.delete();
			fail(response.status, -1, e.toString());
			return response;
		}
		ok(response.status);
		if (listener != null) {
			// The listener is told only once, after the whole file is stored; the SDK reports
			// progress while the upload runs.
			listener.onProgress(response.commonFileInfo.size, response.commonFileInfo.size);
		}
		return response;
	}

	public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFile(String remotePath, String localPath) {
		BaiduPCSActionInfo.PCSSimplefiedResponse response = new BaiduPCSActionInfo.PCSSimplefiedResponse();
		File account = account(response);
		if (account == null) {
			return response;
		}
		File source = new File(account, remotePath);
		if (!source.isFile()) {
			fail(response, ERROR_FILE_NOT_FOUND, "file does not exist");
			return response;
		}
		try {
			Files.copy(source.toPath(), new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			ok(response);
		} catch (IOException e) {
			fail(response, -1, e.toString());
		}
		return response;
	}

	/** The folder of the account the token stands for, or null (status set) when it is refused. */
	private File account(BaiduPCSActionInfo.PCSSimplefiedResponse status) {
		if (mAccessToken == null || mAccessToken.length() == 0) {
			fail(status, ERROR_ACCESS_TOKEN, "Access token invalid or no longer valid");
			return null;
		}
		String root = System.getProperty("pcs.root", new File(System.getProperty("java.io.tmpdir"), "pcs").getPath());
		File account = new File(root, mAccessToken);
		if (!account.isDirectory()) { // only tokens the authorize page gave out have an account
			fail(status, ERROR_ACCESS_TOKEN, "Access token invalid or no longer valid");
			return null;
		}
		return account;
	}

	private static long quotaTotal() {
		return Long.getLong("pcs.quota", 2L * 1024 * 1024 * 1024);
	}

	private static long usedSpace(File dir) {
		long used = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				used += file.isDirectory() ? usedSpace(file) : file.length();
			}
		}
		return used;
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void fill(BaiduPCSActionInfo.PCSCommonFileInfo info, String path, long size, MessageDigest md5) {
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			hex.append(String.format("%02x", b));
		}
		info.path = path;
		info.size = size;
		info.blockList = hex.toString();
	}

	private static void ok(BaiduPCSActionInfo.PCSSimplefiedResponse status) {
		status.errorCode = 0;
		status.message = null;
	}

	private static void fail(BaiduPCSActionInfo.PCSSimplefiedResponse status, int errorCode, String message) {
		status.errorCode = errorCode;
		status.message = message;
	}
}
