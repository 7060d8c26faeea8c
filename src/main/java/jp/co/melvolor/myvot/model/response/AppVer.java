/*
 * Status-and-error-only response; every member comes from BaseResponse except its constructors.
 */
package jp.co.melvolor.myvot.model.response;

// アプリバージョンチェック
public class AppVer extends BaseResponse
{
    public AppVer()
    {
    }

    // コンストラクタ
    public AppVer(String status, Error error)
    {
        this.status = status;
        this.error = error;
    }
}
