/*
 * Replacement for the account client library: posts a signed UTF-8 form to the account server
 * and returns the body of its answer.
 */
package com.yunos.account.client;

import com.yunos.account.client.bo.OAuthPairBo;
import com.yunos.account.client.exception.OAuthException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class YunosAccountClient {
    private final String mServerUrl;
    private final String mAppKey;
    private final String mAppSecret;

    public YunosAccountClient(String serverUrl, String appKey, String appSecret) {
        mServerUrl = serverUrl;
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    public String callApi(String method, List<OAuthPairBo> params) throws OAuthException {
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("method", method);
        fields.put("app_key", mAppKey == null ? "" : mAppKey);
        for (OAuthPairBo pair : params) {
            fields.put(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
        }
        StringBuilder signed = new StringBuilder();
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&")
                    .append(field.getKey()).append('=').append(field.getValue());
            form.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                    .append('&');
        }
        try {
            form.append("sign=").append(sign(mAppSecret, signed.toString()));
            HttpURLConnection conn = (HttpURLConnection) new URL(mServerUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + mServerUrl);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new OAuthException(method + ": " + e.getMessage(), e);
        }
    }

    private static String sign(String secret, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8),
                "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
