/*
 * Builds requests to the server's single app endpoint, where the operation is chosen by a q
 * parameter holding one of the code strings declared here. getData sends q as the first query
 * parameter, followed by the map entries, through JsonHttpService.get4JSONObject. postData appends
 * q to the URL and posts the map entries. Both return whatever JsonHttpService returns, which can
 * be the reply, an error object or null. The base URL is taken from the evnono.domain system
 * property, with a built-in default.
 */
package com.evnono.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DataService {
	/**
	 * BASE_URL and VERIFY_IMG are computed from DOMAIN when the class loads, so reassigning DOMAIN
	 * later does not change them.
	 */
	public static String DOMAIN=System.getProperty("evnono.domain", "https://www.lending-platform.example/");
	public static String BASE_URL = DOMAIN+"?app";
	public static String VERIFY_IMG = DOMAIN+"?plugins&q=imgcode";
	
	//--对应服务端内部代码
	public static String HOME= "code/app";
	public static String APP_ONLINE="app_online";
	public static String LOGIN= "applogin";
	public static String REGISTER= "appreg";
	/**
	 * BULLETIN_LIST and BULLETIN_DETAIL send the same q value, so the two requests differ only in
	 * their other parameters.
	 */
	public static String BULLETIN_LIST="notice";
	public static String BULLETIN_DETAIL = "notice";
	
	public static String ACCOUNT = "appGetUserinfo";
	public static String AUTHENTICATION ="apprealname";
	public static String CHARGE_LIST ="apprec";
	public static String CARD_SETTING="appbank";
	public static String CARD = "getbankinfo";
	
	public static String INVEST_LIST = "code/appBorrow";
	public static String CLAIMS_BUY = "change";
	public static String BIDDING = "publishOntice";
	
	public static String MY_BACK_INVEST = "zhang_yes";
	public static String MY_INVEST="zhang_wait";

	public static String MY_INVESTING = "tou";
	public static String DEBTING="debting";
	
	public static String WITHDRAW_LIST ="appcash";
	public static String WITHDRAW_INFO = "cashBankInfo";
	public static String WITHDRAW="getcash";
	
	public static String SUGGEST="feedback";
	public static String AUTO_INVEST="auto_qry";
	public static String NEWS_LIST= "code/appArticles";
	public static String NEWS_DETAIL= "code/appArticles";
	public static String FUND_LIST="code/appAccount";
	
	//安全中心代码
	public static String LOGIN_PASSWORD="appuserpwd";
	public static String SAFE = "idOver";
	public static String MATERIA = "code/appAttestations";
	public static String TRADE_PASSWORD="apppaypwd";
	public static String FORGET_PASSWORD="appgetpwd";
	/**
	 * Both mobile-authentication codes, and CARD_SETTING_CODE below, carry the same q value.
	 */
	public static String MOBILE_AUTHENTICATION="appphone_status";
	public static String MOBILE_AUTHENTICATION_CODE="appphone_status";
	//代码与手机认证一致
	public static String CARD_SETTING_CODE="appphone_status"; 
	public static String DO_AUTO_INVEST="auto_set";
	public static String DO_INVEST="apptender";
	
	/**
	 * This sends the same q value as MATERIA.
	 */
	public static String INVEST_RECORD="code/appAttestations";
	
	//隐私政策
	public static String POLICY = "rule";
	//忘记交易密码
	public static String FORGET_TRADE_PASSWORD ="findPaypwd";
	
	
	
	/**
	 * Parameters follow q in map iteration order, and a null map sends q alone. A map key named q
	 * would be sent a second time.
	 */
	public static JSONObject getData(String key, Map<String,String> map) {
		String url = getUrl(key);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("q",key));
		if (map!=null){
			Set<String> keySet = map.keySet();
			for (String k : keySet) {
				nvps.add(new BasicNameValuePair(k, map.get(k)));
			}
		}
		return JsonHttpService.get4JSONObject(url, nvps);
	}
	
	public static JSONObject postData(String key, Map<String,String> map) {
		return postData(key, map, getUrl(key));
	}
	
	/**
	 * The key is concatenated onto the URL without encoding, while map entries go in the request
	 * body; a null map posts no parameters.
	 */
	public static JSONObject postData(String key, Map<String,String> map, String url) {
		url+="&q="+key;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (map!=null){
			Set<String> keySet = map.keySet();
			for (String k : keySet) {
				nvps.add(new BasicNameValuePair(k, map.get(k)));
			}
		}
		return JsonHttpService.post4JSONObject(url, nvps);
	}
	
	/**
	 * 所有q参数共用同一个url
	 */
	private static String getUrl(String key) {
		return BASE_URL;
	}
	
	
	
}
