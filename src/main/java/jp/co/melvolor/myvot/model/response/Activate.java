/*
 * Response carrying a status, an error and an id; the id is set only by the three-argument
 * constructor and has no getter here.
 */
package jp.co.melvolor.myvot.model.response;

// 有効化キー発行
public class Activate extends BaseResponse
{
    private String id;

    public Activate()
    {
    }

    // コンストラクタ
    public Activate(String status, String id, Error error)
    {
        this.status = status;
        this.id = id;
        this.error = error;
    }
}
