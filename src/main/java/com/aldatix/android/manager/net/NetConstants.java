/*
 * Holds the timeouts, the form content type and the fixed endpoint locations used by the
 * connection classes, plus the selection of the master list URL.
 */
package com.aldatix.android.manager.net;

public class NetConstants {
	
	/**
	 * Connection.getResponse applies this as the connect timeout, 3 seconds.
	 */
	public static final int TIMEOUT = 3000; // milliseconds
	/**
	 * Applied as the socket read timeout, 60 seconds, so a stalled response fails well after a
	 * slow connect.
	 */
	public static final int SOCKET_TIMEOUT = 60000; // milliseconds
	private static final int TIMEOUT_SEC = 3;
	private static final int SOCKET_TIMEOUT_SEC = 60;
	/**
	 * RMSConnection sends this as an explicit header on its posts.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";

	public static final String URL_CATALOG = 
		"https://www.appvendor.example/produce/app/data/Android.XML";

	public static final String URL_MANAGER_CATALOG = 
		"https://www.appvendor.example/produce/app/data/AppManager.XML";

	public static final String URL_CAMPAIGN_CATALOG = 
		"https://www.appvendor.example/produce/app/data/CampaignCatalog.XML";
	
	/**
	 * true selects the list numbered 3; false selects the base list.
	 */
	public static String getMaster(boolean url_flg){
		String url;
		if (url_flg) {
			url = "https://www.appvendor.example/import/AndroidList3.json";
		}else{
			url = "https://www.appvendor.example/import/AndroidList.json";
		}
		return url;
	}

	private static String getMaster(){
		String url;
		if (isNewURL) {
			url = "https://www.appvendor.example/import/AndroidList2.json";
		}else{
			url = "https://www.appvendor.example/import/AndroidList.json";
		}
		return url;
	}
	
	/**
	 * This must stay above URL_MASTER: static fields are set in textual order, so if it came later
	 * it would still be null when getMaster() runs, and unboxing it would throw and fail class
	 * loading.
	 */
	private static Boolean isNewURL = true;
	
	/**
	 * Computed once when the class loads; because isNewURL is true it holds the list numbered 2.
	 */
	public static final String URL_MASTER = getMaster();
}
