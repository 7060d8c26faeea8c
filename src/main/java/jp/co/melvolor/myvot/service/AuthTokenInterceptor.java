/*
 * Checks every reply on the shared client and, when the JSON says the auth token is invalid, sends
 * a token update on a separate short-timeout client, rewrites the original JSON body with the
 * stored token and retries once. intercept drives the flow, requestAuthTokenUpdate refreshes and
 * saves the token, and updateAuthToken with bodyToString rebuilds the body; a false or null from
 * either step returns the first response unchanged.
 */
package jp.co.melvolor.myvot.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.co.melvolor.myvot.common.Const;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.model.request.RequestTokenUpdate;
import jp.co.melvolor.myvot.model.response.BaseResponse;
import jp.co.melvolor.myvot.model.response.TokenUpdate;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class AuthTokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Gson gson = new Gson();
        Request originalRequest = chain.request();
        RequestBody originalRequestBody = originalRequest.body();
        Response originalResponse = chain.proceed(originalRequest);
        // peekBody copies the bytes without consuming them, so the untouched originalResponse can
        // still be returned and read by Retrofit.
        String originalResponseString = originalResponse.peekBody(Long.MAX_VALUE).string();
        try {
            // A reply Gson cannot read as BaseResponse throws, and the catch turns that into an
            // IOException, so Retrofit reports a failure instead of the response.
            BaseResponse baseResponse = gson.fromJson(originalResponseString, BaseResponse.class);
            if (baseResponse != null && baseResponse.isInvalidAuthToken()) {
                if (requestAuthTokenUpdate()) {
                    RequestBody newRequestBody = updateAuthToken(originalRequestBody);
                    if (newRequestBody != null) {
                        Logger.v("AuthTokenInterceptor:retry");
                        // The retry is always built as a POST; URL and headers otherwise come from
                        // the original request.
                        Request newRequest = originalRequest.newBuilder().post(newRequestBody).build();
                        // okhttp sends no second request while the first response is open.
                        originalResponse.close();
                        // Only one retry is made; its response is returned whether or not the
                        // server accepts the token this time.
                        return chain.proceed(newRequest);
                    }
                }
            }
        } catch (Exception e) {
            Logger.v(e.toString());
            originalResponse.close();
            throw new IOException(e);
        }
        return originalResponse;
    }

    private boolean requestAuthTokenUpdate() {
        Logger.v("AuthTokenInterceptor:update");
        Gson gson = new Gson();
        // A fresh client with no interceptors, so the refresh request is not checked by this class
        // and cannot recurse into it.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        //ベースUrl
        HttpUrl httpUrl = HttpUrl.parse(
                String.format("%s%s", Const.getApiServer(), "/myvot/api/v1/token/update"));

        RequestTokenUpdate requestTokenUpdate = new RequestTokenUpdate();
        //ボディ
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                gson.toJson(requestTokenUpdate));
        //リクエスト作成
        Request request = new Request.Builder().url(httpUrl).post(requestBody).build();
        String stringResponse;
        try {
            // string() reads the whole body and closes the response.
            stringResponse = client.newCall(request).execute().body().string();
            TokenUpdate tokenUpdate = gson.fromJson(stringResponse, TokenUpdate.class);
            // Only a parsed reply whose isSuccess() is true is saved and counts; a network error
            // or any other reply returns false and the first response is kept.
            if (tokenUpdate != null && tokenUpdate.isSuccess()) {
                //保存
                tokenUpdate.save();
                return true;
            }
        } catch (Exception e) {
            Logger.v(e.toString());
        }
        return false;
    }

    /**
     * Rebuilds the body with every field it had and the refreshed token in auth_token.
     */
    private RequestBody updateAuthToken(RequestBody originalRequestBody) {
        Gson gson = new Gson();
        String json = bodyToString(originalRequestBody);
        try {
            // Parsing to JsonObject keeps every field without knowing the request class; an empty
            // body parses to null and gives no retry, and JSON that is not an object throws and is
            // caught.
            JsonObject baseRequest = gson.fromJson(json, JsonObject.class);
            if (baseRequest != null) {
                //ここでトークン更新を行う
                baseRequest.addProperty("auth_token", CryptUtil.get("KEY_AUTH_TOKEN"));
                return RequestBody.create(originalRequestBody.contentType(), gson.toJson(baseRequest));
            }
        } catch (Exception e) {
            Logger.v(e.toString());
        }
        return null;
    }

    /**
     * Writes the body into an in-memory buffer and reads it back as UTF-8; a null body or a write
     * error gives an empty string, which leads to no retry.
     */
    private String bodyToString(RequestBody requestBody) {
        try {
            final Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                return buffer.readUtf8();
            } else {
                return "";
            }
        } catch (final IOException e) {
            return "";
        }
    }

}
