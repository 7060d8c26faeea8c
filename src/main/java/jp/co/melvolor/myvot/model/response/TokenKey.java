/*
 * Response carrying an API key that save passes to CryptUtil under KEY_API_KEY, a key kept apart
 * from the auth token entry.
 */
package jp.co.melvolor.myvot.model.response;

import jp.co.melvolor.myvot.common.CryptUtil;

// キー取得
public class TokenKey extends BaseResponse
{
    private String api_key;

    public TokenKey()
    {
    }

    // コンストラクタ
    public TokenKey(String status, String api_key, Error error)
    {
        this.status = status;
        this.api_key = api_key;
        this.error = error;
    }

    // ゲッター
    public String getApiKey()
    {
        return api_key;
    }

    public void save()
    {
        CryptUtil.save("KEY_API_KEY", api_key);
    }
}
