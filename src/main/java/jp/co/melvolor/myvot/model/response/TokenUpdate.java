/*
 * Response returning a refreshed auth token; save writes it under KEY_AUTH_TOKEN, the entry
 * TokenIssue.save also fills, so later readers get whichever was saved most recently.
 */
package jp.co.melvolor.myvot.model.response;

import jp.co.melvolor.myvot.common.CryptUtil;

// アクセストークン更新
public class TokenUpdate extends BaseResponse
{
    private String auth_token;

    public TokenUpdate()
    {
    }

    // コンストラクタ
    public TokenUpdate(String status, String auth_token, Error error)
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
        CryptUtil.save("KEY_AUTH_TOKEN", auth_token);
    }
}
