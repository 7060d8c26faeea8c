/*
 * Base for request bodies that carry a device uuid and a token. The no-argument constructor fills
 * both from CryptUtil.get using KEY_UUID and KEY_AUTH_TOKEN, and the other constructor takes them
 * directly.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

public class BaseRequest {
    /**
     * 端末ID
     */
    protected String uuid;
    /**
     * トークン
     */
    protected String auth_token;

    public BaseRequest() {
        uuid = CryptUtil.get("KEY_UUID");
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }

    public BaseRequest(String uuid, String auth_token) {
        this.uuid = uuid;
        this.auth_token = auth_token;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAuthToken() {
        return auth_token;
    }

    public void setAuthToken(String auth_token) {
        this.auth_token = auth_token;
    }

    /**
     * Re-reads only the token, so a request built earlier carries the current KEY_AUTH_TOKEN
     * value; uuid is left as it was.
     */
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }

}
