/*
 * Runs a GET or POST through HttpService and parses the response text as JSON. Every failure is
 * logged and turned into a null or placeholder result instead of an exception. Callers of the
 * object methods must handle three outcomes: the parsed reply, an object with has_error true and
 * error_code 100 after an I/O failure, or null.
 */
package com.evnono.service;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpService {
	private static String TAG = "JsonHttpService";

	public static JSONObject get4JSONObject(String url, List<NameValuePair> nvps){
		try {
			String result = HttpService.get(url, nvps);
			return new JSONObject(result);
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			JSONObject jo = new JSONObject();
			try {
				jo.put("has_error", true);
				jo.put("error_code", 100);
				return jo;
			} catch (JSONException e1) {
				Log.e(TAG, String.valueOf(e.getMessage()));
				return jo;
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}
	
	public static JSONObject post4JSONObject(String url, List<NameValuePair> nvps){
		try {
			String result = HttpService.post(url, nvps);
			return new JSONObject(result);
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			JSONObject jo = new JSONObject();
			try {
				jo.put("has_error", true);
				jo.put("error_code", 100);
				return jo;
			} catch (JSONException e1) {
				Log.e(TAG, String.valueOf(e.getMessage()));
				return jo;
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * The array variant has no placeholder: every failure, I/O included, returns null.
	 */
	public static JSONArray post4JSONArray(String url, List<NameValuePair> nvps){
		try {
			String result = HttpService.post(url, nvps);
			return new JSONArray(result);
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}
}
