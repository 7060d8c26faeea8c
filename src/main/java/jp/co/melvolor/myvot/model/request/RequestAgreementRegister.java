/*
 * Has the same fields and constructors as RequestAgreement: the uuid and token from BaseRequest,
 * the app version name and the OS string. The no-argument form fills all four from CryptUtil.get,
 * BaseApplication.getVersionName and the literal Android.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.common.CryptUtil;

/**
 * 利用規約同意再登録リクエスト
 */
public class RequestAgreementRegister extends BaseRequest{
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
    public RequestAgreementRegister() {
        this.uuid = CryptUtil.get("KEY_UUID");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");

        this.version = BaseApplication.getVersionName();
        this.os = "Android";
    }

    /**
     * The implicit BaseRequest() still reads KEY_UUID and KEY_AUTH_TOKEN before these assignments
     * overwrite them.
     */
    public RequestAgreementRegister(String uuid, String auth_token, String version, String os) {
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
