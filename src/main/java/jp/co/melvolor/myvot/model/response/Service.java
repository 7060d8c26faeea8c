/*
 * Service-status response where status "0" means maintenance; from, to and reason describe that
 * period, and only to has a display-formatted getter.
 */
package jp.co.melvolor.myvot.model.response;

import java.text.SimpleDateFormat;

// サービス情報取得
public class Service extends BaseResponse
{
    private String from;
    private String to;
    private String reason;

    public Service()
    {
    }

    // コンストラクタ
    public Service(String status, String from, String to, String reason, Error error)
    {
        this.status = status;
        this.from = from;
        this.to = to;
        this.reason = reason;
        this.error = error;
    }

    // ゲッター
    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    public String getFormattedTo()
    {
        return getFormattedDate(to);
    }

    public String getReason()
    {
        return reason;
    }

    // ステータス判定: メンテナンス中
    public boolean isMaintenance()
    {
        return status.equals("0");
    }

    // yyyyMMddHHmm形式 > MM/dd HH:mm形式
    private String getFormattedDate(String text)
    {
        // Both formatters are local to the call, so no SimpleDateFormat instance is shared between
        // calls or threads.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmm");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd HH:mm");
        try
        {
            // Input must follow yyyyMMddHHmm, twelve digits; the output drops the year and keeps
            // month/day and hour:minute.
            return outputFormat.format(inputFormat.parse(text));
        }
        catch (Exception e)
        {
            // Every exception, including one from a null or unparsable value, turns into an empty
            // string.
            return "";
        }
    }
}
