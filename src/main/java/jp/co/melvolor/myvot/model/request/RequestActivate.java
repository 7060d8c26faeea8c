/*
 * Request that holds an email address together with the uuid and token inherited from BaseRequest.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

public class RequestActivate extends BaseRequest {
    /**
     * メールアドレス
     */
    private String email;

    /**
     * コンストラクタ
     *
     * @param email メールアドレス
     */
    public RequestActivate(String email) {
        // The implicit BaseRequest() call has already read both values; these lines read them
        // again.
        this.uuid = CryptUtil.get("KEY_UUID");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");

        this.email = email;
    }

    /**
     * BaseRequest() still runs first and reads KEY_UUID and KEY_AUTH_TOKEN, but the arguments then
     * replace both.
     */
    public RequestActivate(String uuid, String auth_token, String email) {
        this.uuid = uuid;
        this.auth_token = auth_token;

        this.email = email;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getAuthToken() {
        return auth_token;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }
}
