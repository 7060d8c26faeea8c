/*
 * Request that sends the device uuid and an app type string; it has no token or API key and does
 * not extend BaseRequest.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

/**
 * APIキー取得リクエスト
 */
public class RequestTokenKey {

    /**
     * 端末UUID
     */
    private String uuid;

    /**
     * アプリ種別
     */
    private String app_type;

    /**
     * コンストラクタ
     */
    public RequestTokenKey() {
        this.uuid = CryptUtil.get("KEY_UUID");
        // The no-argument constructor always uses this fixed app type; another value can be passed
        // through the two-argument constructor.
        this.app_type = "ACME";
    }


    /**
     * コンストラクタ
     * @param uuid 端末UUID
     * @param app_type アプリ種別
     */
    public RequestTokenKey(String uuid, String app_type) {
        this.uuid = uuid;
        this.app_type = app_type;
    }

    public String getUuid() {
        return uuid;

    }

    public String getAppType() {
        return app_type;
    }

}
