/*
 * Request that wraps one barcode string with the uuid and token from BaseRequest; the barcode is
 * stored exactly as passed, without any checks.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.common.CryptUtil;

public class RequestBarcode extends BaseRequest {
    /**
     * バーコード
     */
    private String barcode;

    /**
     * コンストラクタ
     *
     * @param barcode　バーコード
     */
    public RequestBarcode(String barcode) {
        this.uuid = CryptUtil.get("KEY_UUID");
        this.auth_token = CryptUtil.get("KEY_AUTH_TOKEN");

        this.barcode = barcode;
    }

    /**
     * Every field comes from the arguments, so the values that BaseRequest() read first are
     * overwritten.
     */
    public RequestBarcode(String uuid, String auth_token, String barcode) {
        this.uuid = uuid;
        this.auth_token = auth_token;

        this.barcode = barcode;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getAuthToken() {
        return auth_token;
    }

    public String getBarcode() {
        return barcode;
    }

    @Override
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }
}
