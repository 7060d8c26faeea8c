/*
 * Request that carries the uuid, the API key and the current auth token, outside the BaseRequest
 * hierarchy.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

/**
 * トークン更新リクエスト
 */
public class RequestTokenUpdate {

    /**
     * 端末UUID
     */
    private String uuid;

    /**
     * APIキー
     */
    private String api_key;

    /**
     * 認証ID
     */
    private String auth_token;

    /**
     * コンストラクタ
     */
    public RequestTokenUpdate() {
        // Each of the three values is read through CryptUtil.get under its own key at
        // construction.
        this.uuid = CryptUtil.get("KEY_UUID");
        this.api_key = CryptUtil.get("KEY_API_KEY");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }

    public RequestTokenUpdate(String uuid, String api_key, String auth_token) {
        this.uuid = uuid;
        this.api_key = api_key;
        this.auth_token = auth_token;
    }

    public String getUuid() {
        return uuid;
    }

    public String getApiKey() {
        return api_key;
    }

    public String getAuthToken() {
        return auth_token;
    }

    /**
     * Declared here on its own rather than as an override, since this class does not extend
     * BaseRequest; it re-reads only the token and leaves uuid and api_key as they were built.
     */
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }
}
