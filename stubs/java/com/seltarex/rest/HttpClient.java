/*
 * Replacement for the maker's own REST library, which is not served anywhere: written from this
 * project's callers, with only the members they call.
 */
package com.seltarex.rest;

import com.seltarex.core.util.DataMapUtil;
import com.seltarex.rest.data.ResponseData;
import com.seltarex.rest.exception.RestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HttpClient<T> {

    /**
     * GETs the URL and converts the JSON body into the given class. A status other than the
     * expected one, or a failed request, throws RestException with the body or the failure. The
     * user and password, when given, are sent as basic authentication.
     */
    public T httpGet(int expectedStatus, Class<T> returnedClassType, String url, String accept, String user,
            String password) throws RestException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (user != null) {
                String token = user + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
            }
            int statusCode = connection.getResponseCode();
            InputStream body = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ResponseData responseData = new ResponseData(statusCode, read(body));
            if (responseData.getStatus().getStatusCode() != expectedStatus) {
                throw new RestException(responseData.getResponseBody());
            }
            return DataMapUtil.convertJsonToObject(responseData.getResponseBody(), returnedClassType);
        } catch (IOException e) {
            throw new RestException(String.valueOf(e));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
