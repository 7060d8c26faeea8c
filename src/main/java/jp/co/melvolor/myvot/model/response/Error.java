/*
 * Holds an error code and message pair that can be set only through the constructor; the
 * no-argument constructor leaves both null.
 */
package jp.co.melvolor.myvot.model.response;

// エラー情報
public class Error
{
    private String code;
    private String message;

    public Error()
    {
    }

    // コンストラクタ
    public Error(String code, String message)
    {
        this.code = code;
        this.message = message;
    }

    // ゲッター
    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
}
