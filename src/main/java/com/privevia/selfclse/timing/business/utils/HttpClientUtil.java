/*
 * Sends a map of parameters as an application/x-www-form-urlencoded POST with UTF-8 encoding and
 * returns the reply body as text. Each call opens and closes its own client.
 */
package com.privevia.selfclse.timing.business.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** Plain HTTP form posts. */
public final class HttpClientUtil {

    private HttpClientUtil() {
    }

    /** POSTs the params as a UTF-8 form and returns the response body. */
    public static String doPost(String url, Map<String, String> params) throws IOException {
        List<NameValuePair> form = new ArrayList<>();
        // The map's iteration order decides the order of parameters in the body.
        params.forEach((k, v) -> form.add(new BasicNameValuePair(k, v)));
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            // The status code is not checked, so an error page body is returned like any other
            // body. The body is decoded as UTF-8, and null comes back only when there is no
            // entity.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
