/*
 * Response with just a status and an error, both inherited from BaseResponse.
 */
package jp.co.melvolor.myvot.model.response;

// バーコード
public class Barcode extends BaseResponse
{
    public Barcode()
    {
    }

    // コンストラクタ
    public Barcode(String status, Error error)
    {
        this.status = status;
        this.error = error;
    }
}
