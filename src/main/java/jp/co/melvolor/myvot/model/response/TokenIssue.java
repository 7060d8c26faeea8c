/*
 * Response that issues an auth token; save passes it to CryptUtil under KEY_AUTH_TOKEN, the same
 * key TokenUpdate.save uses, so both write one shared entry.
 */
package jp.co.melvolor.myvot.model.response;

import jp.co.melvolor.myvot.common.CryptUtil;

// アクセストークン発行
public class TokenIssue extends BaseResponse
{
    private String auth_token;

    public TokenIssue()
    {
    }

    // コンストラクタ
    public TokenIssue(String status, String auth_token, Error error)
    {
        this.status = status;
        this.auth_token = auth_token;
        this.error = error;
    }

    // ゲッター
    public String getAuthToken()
    {
        return auth_token;
    }

    public void save()
    {
        // The token is passed as it is, even when null.
        CryptUtil.save("KEY_AUTH_TOKEN", auth_token);
    }
}
