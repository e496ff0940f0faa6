/*
 * Sends every account request through one shared AsyncHttpClient, optionally redirected to another
 * origin.
 */
package com.xd.sdklib.helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Posts to the account service through one async client.
 */
public class XDHTTPService {

    /**
     * A system property that replaces the account service's origin, e.g. http://127.0.0.1:8080.
     */
    public static final String API_ORIGIN_PROPERTY = "xdsdk.api.origin";

    private static final String API_ORIGIN = "https://api.sdk.example";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        String origin = System.getProperty(API_ORIGIN_PROPERTY);
        // The property is read on each post, so it can be set at any time before a request.
        // replace swaps the fixed API_ORIGIN prefix and keeps the path.
        client.post(origin == null ? url : url.replace(API_ORIGIN, origin), params, handler);
    }
}
