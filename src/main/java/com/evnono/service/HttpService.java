/*
 * Both helpers build a request and send it through execute, which reads the whole response body as
 * text; network errors reach the caller as IOException.
 */
package com.evnono.service;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EntityUtils;

/**
 * Plain GET and POST through the shared client, so every call (and the captcha image) keeps
 * one session cookie. The body is read as UTF-8.
 */
public class HttpService {

    /** The url already carries '?', so the pairs are appended with '&'. */
    public static String get(String url, List<NameValuePair> nvps) throws ClientProtocolException, IOException {
        // With no pairs the url goes out unchanged; with a=1 and b="x y" the suffix is
        // "&a=1&b=x+y".
        if (nvps != null && !nvps.isEmpty()) {
            url += "&" + URLEncodedUtils.format(nvps, "UTF-8");
        }
        return execute(new HttpGet(url));
    }

    public static String post(String url, List<NameValuePair> nvps) throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        return execute(post);
    }

    private static String execute(HttpUriRequest request) throws ClientProtocolException, IOException {
        HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(request);
        // The status code is never looked at, so an error page's body comes back like any other;
        // toString also consumes the entity, which frees the connection for the shared client.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
