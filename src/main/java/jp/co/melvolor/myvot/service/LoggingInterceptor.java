/*
 * OkHttp interceptor that logs the method, URL and body text of each request before passing it on,
 * then the status code, final URL and body of the response.
 */
package jp.co.melvolor.myvot.service;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Logs each request and its response; the response goes on unchanged.
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String body = "";
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            // The body is copied into a buffer and read as UTF-8; the request itself is sent
            // unchanged.
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        Logger.v("request: " + request.method() + " " + request.url() + " " + body);
        Response response = chain.proceed(request);
        // peekBody copies up to Long.MAX_VALUE bytes without consuming the body, so callers can
        // still read the returned response. The response's own request URL is logged, which may
        // differ from the sent one after redirects.
        Logger.v("response: " + response.code() + " " + response.request().url() + " " + response.peekBody(Long.MAX_VALUE).string());
        return response;
    }
}
