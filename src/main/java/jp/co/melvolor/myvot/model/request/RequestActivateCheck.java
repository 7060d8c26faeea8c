/*
 * Request that pairs an email address with a pass code, plus the uuid and token kept in the
 * BaseRequest fields. The single constructor fills the uuid and token from CryptUtil.get.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

public class RequestActivateCheck extends BaseRequest {
    /**
     * メールアドレス
     */
    private String email;

    /**
     * 認証コード
     */
    private String passCode;

    /**
     * コンストラクタ
     *
     * @param email    メールアドレス
     * @param passCode 認証コード
     */
    public RequestActivateCheck(String email, String passCode) {
        // Repeats what the implicit BaseRequest() call has already done.
        this.uuid = CryptUtil.get("KEY_UUID");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");

        this.email = email;
        this.passCode = passCode;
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

    public String getPassCode() {
        return passCode;
    }

    /**
     * Refreshes only the token; email and passCode stay as they were given.
     */
    @Override
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }
}
