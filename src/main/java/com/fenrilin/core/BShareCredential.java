/*
 * Groups the keys a share call needs for one platform: the application key and its secret, and the
 * user's access token and token secret. The fields are only read and written through plain
 * accessors with no checks or defaults, so any of them stays null until it is set.
 */
package com.fenrilin.core;

public class BShareCredential {
    private PlatformType platformType;
    private String appkey;
    private String appkeySecret;
    private String accessToken;
    private String accessTokenSecret;
	public PlatformType getPlatformType() {
		return platformType;
	}
	public void setPlatformType(PlatformType platformType) {
		this.platformType = platformType;
	}
	public String getAppkey() {
		return appkey;
	}
	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}
	public String getAppkeySecret() {
		return appkeySecret;
	}
	public void setAppkeySecret(String appkeySecret) {
		this.appkeySecret = appkeySecret;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}
	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}
}
