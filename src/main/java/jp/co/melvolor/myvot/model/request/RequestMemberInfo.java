/*
 * Request that names a member either by member id or by email and password, along with the uuid
 * and token from BaseRequest. The one-argument and two-argument constructors set the identifier
 * fields they do not use to empty strings rather than null.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

public class RequestMemberInfo extends BaseRequest {

    /**
     * 会員ID
     */
    private String member_id;

    /**
     * メールアドレス
     */
    private String email;

    /**
     * パスワード
     */
    private String password;

    /**
     * Leaves member_id, email and password null; uuid and auth_token still come from the implicit
     * BaseRequest() call.
     */
    public RequestMemberInfo() {
    }

    /**
     * コンストラクタ
     *
     * @param member_id 会員ID
     */
    public RequestMemberInfo(String member_id) {
        this.uuid = CryptUtil.get("KEY_UUID");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");

        this.member_id = member_id;
        this.email = "";
        this.password = "";
    }

    /**
     * コンストラクタ
     *
     * @param email    メールアドレス
     * @param password パスワード
     */
    public RequestMemberInfo(String email, String password) {
        this.uuid = CryptUtil.get("KEY_UUID");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");

        this.member_id = "";
        // The email is lower-cased, so an address typed in mixed case is sent in lower case; a
        // null email throws NullPointerException here.
        this.email = email.toLowerCase();
        this.password = password;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getAuthToken() {
        return auth_token;
    }

    public String getMemberId() {
        return member_id;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }
}
