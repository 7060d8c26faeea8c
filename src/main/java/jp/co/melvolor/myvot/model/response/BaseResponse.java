/*
 * Base for every response model in this package: it holds the status code and the error object and
 * turns them into success, token and message checks. isSuccess and getErrorMessage call equals on
 * status directly, so both need it to be non-null. getErrorCode and isInvalidAuthToken test error
 * for null before using it. Subclasses fill the two protected fields straight from their own
 * constructors.
 */
package jp.co.melvolor.myvot.model.response;

public class BaseResponse
{
    protected String status;
    protected Error error;

    public BaseResponse()
    {
    }

    // コンストラクタ
    public BaseResponse(String status, Error error)
    {
        this.status = status;
        this.error = error;
    }

    // ゲッター
    public String getStatus()
    {
        return status;
    }

    public Error getError()
    {
        return error;
    }

    /**
     * Gives an empty string instead of null when there is no error object, so callers can compare
     * codes without a null check.
     */
    public String getErrorCode()
    {
        if (error == null)
        {
            return "";
        }
        return error.getCode();
    }

    // ステータス判定
    public boolean isSuccess()
    {
        // Only the exact status "1" counts as success; any other value, "9" included, is treated
        // as failure.
        return status.equals("1");
    }

    // エラーコード判定: auth_tokenが無効
    public boolean isInvalidAuthToken()
    {
        // Error is checked for null first, but the code it returns must itself be non-null.
        return error != null && error.getCode().equals("1002");
    }

    // エラーメッセージ取得
    public String getErrorMessage()
    {
        // ステータスが「9」でエラーが「9999」の場合
        if (status.equals("9") && error != null && error.getCode().equals("9999"))
        {
            String message;
            // The code is the text before the first colon: a message "E0101:detail" gives "E0101",
            // and a message without a colon is used whole.
            String code = error.getMessage().split(":")[0];
            switch (code)
            {
                case "E9999":
                    message = "システムエラー";
                    break;
                case "E9998":
                    message = "処理可能量オーバー";
                    break;
                case "E0001":
                    message = "フォーマットエラー（必須）";
                    break;
                case "E0002":
                    message = "フォーマットエラー（桁数）";
                    break;
                case "E0003":
                    message = "フォーマットエラー（属性）";
                    break;
                case "E0004":
                    message = "リクエスト不正";
                    break;
                case "E0006":
                    message = "排他チェックエラー";
                    break;

                case "E0101":
                    message = "会員未存在";
                    break;
                case "E0102":
                    message = "会員実施不可（通常会員）";
                    break;
                case "E0103":
                    message = "会員実施不可（初期状態会員）";
                    break;
                case "E0105":
                    message = "会員実施不可（オプトアウト会員）";
                    break;
                case "E0106":
                    message = "会員実施不可（退会会員）";
                    break;
                case "E0108":
                    message = "会員実施不可（個人情報マスク済み会員）";
                    break;
                case "E0131":
                    message = "認証失敗回数超過（パスワード誤入力超過）";
                    break;
                case "E0132":
                    message = "認証失敗";
                    break;
                case "E0133":
                    message = "メールアドレス重複エラー";
                    break;
                case "E0134":
                    message = "会員ＷＥＢサイト登録済み";
                    break;

                default:
                    message = "予期しないステータスです。";
            }

            // Example: code E0132 yields "認証失敗（E0132）"; an unknown code still appears in the
            // parentheses after the fallback text.
            return String.format("%s（%s）", message, code);
        }

        // Any other combination of status and error gives null, so callers must treat null as "no
        // detailed message".
        return null;
    }
}
