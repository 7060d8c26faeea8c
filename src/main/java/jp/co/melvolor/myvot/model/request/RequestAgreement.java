/*
 * Request that carries the app version name and the fixed OS string Android alongside the uuid and
 * token from BaseRequest. The no-argument constructor gathers every value itself, while the
 * four-argument constructor takes all of them as given.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.common.CryptUtil;

/**
 * 利用規約同意チェック
 */
public class RequestAgreement extends BaseRequest {
    /**
     * バージョン
     */
    private String version;

    /**
     * OS名
     */
    private String os;

    /**
     * コンストラクタ
     */
    public RequestAgreement() {
        this.uuid = CryptUtil.get("KEY_UUID");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");

        // Taken from BaseApplication.getVersionName once, when the object is built.
        this.version = BaseApplication.getVersionName();
        this.os = "Android";
    }

    /**
     * The implicit BaseRequest() reads both stored values first, and the arguments then overwrite
     * them.
     */
    public RequestAgreement(String uuid, String auth_token, String version, String os) {
        this.uuid = uuid;
        this.auth_token = auth_token;

        this.version = version;
        this.os = os;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getAuthToken() {
        return auth_token;
    }

    public String getVersion() {
        return version;
    }

    public String getOs() {
        return os;
    }

    @Override
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }
}
