/*
 * Wraps native URL-check functions whose results come back through static callbacks rather than
 * return values. Native code calls the callbacks, which write the shared static fields, and Java
 * callers read them through the getters after a native call. The fields hold only the latest
 * result.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck.jni;

public class TmmsJni {
	public static String host;
	public static String path;
	/**
	 * Stays -1, as do score and risk, until the native callback or a setter writes a value.
	 */
	public static int type = -1;
	public static int score = -1;
	public static int risk = -1;
	
	public static native int getURLInfo(String url);
	public static native int parseResponse(String rps);
	public static native String getRequestURL(String tmms_glid,
											   String tmms_imei,
											   String tmms_lang,
											   String tmms_hver,
											   String tmms_sver);
	
	// Called from native code with the host and path of the checked url
	public static void cb_tmmsGetHostPath(String h, String p){
		host = h;
		path = p;
	}
	
	// Called from native code with the reputation result of the checked url
	public static void cb_tmmsGetReputationResult(int t, int s, int r){
		type = t;
		score = s;
		risk = r;
	}

	public static String getHost() {
		return host;
	}

	public static void setHost(String host) {
		TmmsJni.host = host;
	}

	public static String getPath() {
		return path;
	}

	public static void setPath(String path) {
		TmmsJni.path = path;
	}

	public static int getType() {
		return type;
	}

	public static void setType(int type) {
		TmmsJni.type = type;
	}

	public static int getScore() {
		return score;
	}

	public static void setScore(int score) {
		TmmsJni.score = score;
	}

	public static int getRisk() {
		return risk;
	}

	public static void setRisk(int risk) {
		TmmsJni.risk = risk;
	}

}
