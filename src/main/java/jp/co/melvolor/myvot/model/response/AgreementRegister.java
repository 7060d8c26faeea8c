/*
 * Response holding nothing beyond the status and error that BaseResponse already provides.
 */
package jp.co.melvolor.myvot.model.response;

// 同意確認済み登録
public class AgreementRegister extends BaseResponse
{
    public AgreementRegister()
    {
    }

    // コンストラクタ
    public AgreementRegister(String status, Error error)
    {
        this.status = status;
        this.error = error;
    }
}
