/*
 * Response with no fields of its own, only the status and error inherited from BaseResponse.
 */
package jp.co.melvolor.myvot.model.response;

// 有効化チェック
public class ActivateCheck extends BaseResponse
{
    public ActivateCheck()
    {
    }

    // コンストラクタ
    public ActivateCheck(String status, Error error)
    {
        this.status = status;
        this.error = error;
    }
}
