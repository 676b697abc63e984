/*
 * Holds process-wide static settings for talking to the backend: a server host picked from a list
 * and remembered in shared preferences, plus version, device, screen and phone fields that
 * initParam fills once. initParam should run before the URL helpers, because getCallUrl joins
 * SERVER_HOST and getCommonParam reads VER, SR, MAC and TM. getConfigUrl passes a method name
 * through getCallUrl, which prefixes SERVER_HOST and CID. The result then goes through
 * getParamUrl, which appends the common query string only to URLs on the current host. chgServer
 * switches and persists the host index, and the fixed-page helpers join DEFAULT_HOST_NAME with one
 * of three paths.
 */
package com.telrifen.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import com.telrifen.http.PostParam;

import java.text.MessageFormat;

public class Config {
	public static final int TYPE_PROMPT_PAGE = 0;//启动显示页
	public static final int TYPE_FAILURE_PAGE = 1;//出错时显示页
	public static final int TYPE_HELP_PAGE = 2;//帮助查询页
	public static final String PATH_PROMPT = "/telrifen/android/topshow.txt";//启动显示页
	public static final String PATH_FAILURE = "/telrifen/android/failure.html";//出错时显示页
	public static final String PATH_HELP = "/telrifen/Android/Android_more.html";//帮助查询页
	public static final String DEFAULT_HOST_NAME = "http://m.photoservice.example";
	public static final String IMAGEBASEDIR = "telrifen";//图片等临时文件存放目录
    public static final String BAR_URL = "/zhongfang/barcode.jsp?bc=";//条形码查询网址
    public static final String BAR_URL2 = "/zhongfang/barcode2.jsp?bc=";//条形码查询网址 
	public static String YIPAI_SERVER_HOST = "http://m.scanbackend.example/yipai";
	public static final String NEWSURL = "http://m.photoservice.example/app3/YPNews.html";
	// client_id
	public static String CID = "telrifen";
	// server_host
	public static String[] SERVER_HOST_LIST = {
		"http://m.scanbackend.example/",
	};
	/**
	 * Indexes SERVER_HOST_LIST; initParam and chgServer keep it in range and keep SERVER_HOST in
	 * step with it.
	 */
	public static int SERVER_CURRENT = 0;
	/**
	 * Stays null until initParam or chgServer sets it; while it is null, initParam reloads the
	 * saved index.
	 */
	public static String SERVER_HOST = null;

    //  方法url
	public static String URL_HOME = "!home";
	public static String URL_MORE = "!more";
	public static String URL_HELP = "!help";
	public static String URL_VERSION = "!version";
	public static String URL_TIPS = "!tips";
	public static String URL_TAKEIMG = "http://m.photoservice.example/yipai/image.gateway";
	public static String URL_BARCODE = "!barcode?bc=";
	public static String URL_BAR2LOG = "!bar2log?bc=";
	public static String URL_BAR2URL = "!bar2url?id=";

	//  in request
	public static String VER_CODE = null;
	/**
	 * Fields in this group feed getCommonParam; M, MODEL, OS and UID come from Build at class
	 * load, and the rest stay null until initParam fills them.
	 */
	public static String VER = null;
	public static String M = "android";
	public static String MODEL = android.os.Build.MODEL;
	public static String OS = android.os.Build.VERSION.RELEASE;
	public static String SR = null;
	public static String UID = android.os.Build.PRODUCT;
	public static String MAC = null;
	public static String TM = null;
	
	//  初始化
	public static void initParam(Activity context) {
		//  服务器地址设置
		if (SERVER_HOST == null) {
			// The preferences file is named by CID and holds the same "server_id" key that
			// chgServer writes, so a chosen server survives restarts.
			SharedPreferences shared = context.getSharedPreferences(CID, Context.MODE_PRIVATE);
			int sid = shared.getInt("server_id", SERVER_CURRENT);
			// A stored index out of range, such as 3 when the list has one entry, falls back to 0.
			if ((sid < 0) || (sid>= SERVER_HOST_LIST.length)) {
				sid = 0;
			}
			SERVER_CURRENT = sid;
			SERVER_HOST = SERVER_HOST_LIST[SERVER_CURRENT];
		}

		//  版本号
		if (VER_CODE == null){
			// Any failure in the package lookup is swallowed, so the "1.0" fallback below applies.
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				if (info != null) {
					VER_CODE = info.versionName;
				}
			}catch(Exception e){}
			// Missing or empty versionName falls back to "1.0", making VER "telrifen-1.0".
			if ((VER_CODE == null) || (VER_CODE.length() == 0)){
				VER_CODE = "1.0";
			}
			// VER is built only here, inside the VER_CODE check, and a VER already set is kept.
			if (VER == null) {
				VER = CID+"-"+VER_CODE; 
			}
		}

		// mac
		if (MAC == null) {
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wfi = wifi.getConnectionInfo();
			// A null connection info or a null address both end as an empty string, so MAC is
			// non-null after this block.
			MAC = (wfi==null) ? "" : wfi.getMacAddress();
			if (MAC == null) {
				MAC = "" ;
			}
		}
		
		// screen
		if (SR == null) {
			Display display = context.getWindowManager().getDefaultDisplay();
            // Width and height are joined as "480_800"; once set, SR is not refreshed on later
            // calls, even after rotation.
            SR = display.getWidth() + "_" + display.getHeight();
		}
		
		// 我的号码
		if (TM == null) { 
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// If getLine1Number returns null, TM stays null and this block runs again on the next
			// initParam call.
			TM = (tm==null) ? "" : tm.getLine1Number();
		}
	}
	
	public static void chgServer(Context context, int sid) {
		// Out-of-range indexes and the current index are ignored, so nothing is persisted in those
		// cases.
		if ((sid >= 0) && (sid< SERVER_HOST_LIST.length) && (sid != SERVER_CURRENT)) {
			SERVER_CURRENT = sid;
			SERVER_HOST = SERVER_HOST_LIST[SERVER_CURRENT];
			
			SharedPreferences shared = context.getSharedPreferences(CID, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt("server_id", SERVER_CURRENT);
			// commit writes synchronously; its boolean result is ignored.
			editor.commit();
		}
	}
	
	public static String getUrlByType(int type) {
		String path = "";
		
		switch (type) {
		case TYPE_PROMPT_PAGE:
			path = Config.PATH_PROMPT;
			break;
		case TYPE_FAILURE_PAGE:
			path = Config.PATH_FAILURE;
			break;
		case TYPE_HELP_PAGE:
			path = Config.PATH_HELP;
			break;
		default:
			break;
		}

		// An unknown type such as 7 leaves path empty, so it yields the failure page URL.
		if (TextUtils.isEmpty(path)) {
            path = Config.PATH_FAILURE;
        }
		
		// With "{0}{1}", the host and the path are simply concatenated.
		return MessageFormat.format("{0}{1}", DEFAULT_HOST_NAME, path);
	}
	public static String getNewHelpUrl(){
		return getUrlByType(TYPE_HELP_PAGE);
	}
	
	public static String getCallUrl(String _method) {
		String url = _method;
		// Only the "http:" and "https:" prefixes count as absolute; anything else gets the host
		// prefix.
		if (!url.startsWith("http:") && !url.startsWith("https:")) {
			// No separator is added between CID and the method, which is why method names start
			// with "!".
			url = SERVER_HOST+CID+_method; 
		}
		return url;
	}
	
	public static String getConfigUrl(String _method) {
		return getParamUrl(getCallUrl(_method));
	}
	
	public static String getWelcomeUrl() {
		return getUrlByType(TYPE_PROMPT_PAGE);
	}
	
	public static String getFailureUrl() {
		return getUrlByType(TYPE_FAILURE_PAGE);
	}
	
	public static String getParamUrl(String url) {
		if ((url == null) || (url.length() == 0)) {
			url = "about:blank";
		} else if (url.startsWith(SERVER_HOST)) {
			// "…!barcode?bc=123" already holds "?", so "&" is added before the parameters.
			url += url.contains("?") ? "&" : "?";
			url += getCommonParam();
		}
		return url;
	}
	
	//  普通参数
	public static String getCommonParam() {
        // Every value is encoded through PostParam.encode except M and MAC, which are appended as
        // they stand; userid is always sent empty.
        return "m="+Config.M+
		    "&model="+PostParam.encode(Config.MODEL)+
		    "&os="+PostParam.encode(Config.OS)+
		    "&cid="+PostParam.encode(Config.CID)+
		    "&ver="+PostParam.encode(Config.VER)+
		    "&sr="+PostParam.encode(Config.SR)+
		    "&uid="+PostParam.encode(Config.UID)+
		    "&mac="+Config.MAC+
		    "&tm="+PostParam.encode(Config.TM)+
			"&userid=";  
    }
	
	public static String getUserAgent() {
        // Built directly from Build fields, so it does not depend on initParam having run.
        return "Android [brand="+android.os.Build.BRAND+
               "][device="+android.os.Build.DEVICE+
               "][display="+android.os.Build.DISPLAY+
               "][model="+android.os.Build.MODEL+
               "][release="+android.os.Build.VERSION.RELEASE+
               "][sdk="+android.os.Build.VERSION.SDK+"]";
    }
	
	public static String getLinkUrl(String path) {
		// The path is appended directly with no slash inserted, so it must start with "/".
		return YIPAI_SERVER_HOST + path;
	}
}
