/*
 * Turns a PlatformType into a Platform. The OAuth types get their own class only when Config
 * enables that OAuth, while MORE, SMS and EMAIL always get theirs.
 */
package com.fenrilin.platform;

import android.content.Context;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

public class PlatformFactory {
	private PlatformFactory() {
	}

	public static Platform getPlatform(Context ctx, PlatformType pt) {
		switch (pt) {
		case SINAMINIBLOG:
			if (Config.configObject().isShouldUseSinaOauth()) {
				return new SinaO2(ctx);
			}
			break;
		case QQMB:
			if (Config.configObject().isShouldUseQQMBOauth()) {
				return new Tencent(ctx);
			}
			break;
		case RENREN:
			if (Config.configObject().isShouldUseRenrenOauth()) {
				return new RenRen(ctx);
			}
			break;
		case KAIXIN:
			if (Config.configObject().isShouldUseKaixinOauth()) {
				return new Kaixin(ctx);
			}
			break;
		case SOHUMINIBLOG:
			if (Config.configObject().isShouldUseSohuOauth()) {
				return new Sohu(ctx);
			}
		break;
		case MORE:
			return new More(ctx);
		case SMS:
			return new SMS(ctx);
		
		case EMAIL:
			return new EMail(ctx);
		}
		// Reached by unlisted types and by OAuth types whose Config flag is off. For example,
		// RENREN with Renren OAuth disabled returns GeneralPlatform(ctx, RENREN).
		return new GeneralPlatform(ctx, pt);
	}
}
