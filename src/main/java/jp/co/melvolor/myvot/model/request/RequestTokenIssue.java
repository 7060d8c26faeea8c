/*
 * Request for issuing a token, which sends the device uuid and the API key, either read through
 * CryptUtil.get for KEY_UUID and KEY_API_KEY or passed in. It does not extend BaseRequest and has
 * no auth token field.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

/**
 * トークン発行時のリクエスト
 */
public class RequestTokenIssue {

    /**
     * 端末UUID
     */
    private String uuid;

    /**
     * APIキー
     */
    private String api_key;

    /**
     * コンストラクタ
     */
    public RequestTokenIssue() {
        this.uuid = CryptUtil.get("KEY_UUID");
        this.api_key = CryptUtil.get("KEY_API_KEY");
    }

    /**
     * コンストラクタ
     * @param uuid 端末UUID
     * @param api_key APIキー
     */
    public RequestTokenIssue(String uuid, String api_key) {
        this.uuid = uuid;
        this.api_key = api_key;
    }

    public String getUuid() {
        return uuid;
    }

    public String getApiKey() {
        return api_key;
    }
}
