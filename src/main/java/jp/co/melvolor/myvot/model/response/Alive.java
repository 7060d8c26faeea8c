/*
 * Status-and-error-only response that adds no fields or methods to BaseResponse.
 */
package jp.co.melvolor.myvot.model.response;

// アライブ通信
public class Alive extends BaseResponse
{
    public Alive()
    {
    }

    // コンストラクタ
    public Alive(String status, Error error)
    {
        this.status = status;
        this.error = error;
    }
}
