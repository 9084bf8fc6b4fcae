/*
 * Keeps one shared Apache DefaultHttpClient, built lazily on first request and backed by a
 * thread-safe pooled connection manager, until clear() shuts it down.
 */
package com.evnono.service;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

	private static DefaultHttpClient client = null;
	
	/**
	 * A first DefaultHttpClient is created only to borrow its default params and scheme registry.
	 * The pool is limited to 50 connections per route and 100 in total, and the client returned is
	 * built on those settings.
	 */
	synchronized public static DefaultHttpClient getThreadSafeClient() {
		if (client != null)
			return client;

		client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		
		ConnPerRoute connPerRoute = new ConnPerRouteBean(50);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, 100);
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);
		return client;
	}

	/**
	 * The field is reset to null, so the next getThreadSafeClient call builds a fresh client.
	 */
	public static void clear() {
		if (null != client) {
			client.getConnectionManager().shutdown();
		}
		client = null;
	}

}
