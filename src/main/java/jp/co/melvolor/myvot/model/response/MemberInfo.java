/*
 * Member profile response whose string fields mirror one member record; two checks classify the
 * member from member_status and email, and the save methods pass each field to CryptUtil under
 * fixed keys. Status "00" with a non-empty email is the only case that is neither new nor invalid,
 * while "10" is new but not invalid. A null or empty status makes both checks true at once.
 */
package jp.co.melvolor.myvot.model.response;

import android.text.TextUtils;

import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.StringUtil;

// 会員情報取得
public class MemberInfo extends BaseResponse
{
    // 会員ID
    private String member_id;

    // メールアドレス
    private String email;

    // 会員状態
    private String member_status;

    // 会員ランク
    private String member_rank;

    // ポイント数
    private String point;

    // 失効予定ポイント数
    private String expired_point;

    // 失効予定日(YYYYMMDD)
    private String expired_point_ymd;

    public MemberInfo()
    {
    }

    // コンストラクタ
    public MemberInfo(String status, String member_id, String email, String member_status, String member_rank, String point, String expired_point, String expired_point_ymd, Error error)
    {
        this.status = status;
        this.member_id = member_id;
        this.email = email;
        this.member_status = member_status;
        this.member_rank = member_rank;
        this.point = point;
        this.expired_point = expired_point;
        this.expired_point_ymd = expired_point_ymd;
        this.error = error;
    }

    // ゲッター
    public String getMemberId()
    {
        return member_id;
    }

    // 会員IDの右14桁
    public String getFormattedMemberId()
    {
        return StringUtil.substringRight(member_id, 14);
    }

    public String getEmail()
    {
        return email;
    }

    public String getMemberStatus()
    {
        return member_status;
    }

    public String getMemberRank()
    {
        return member_rank;
    }

    public String getPoint()
    {
        return point;
    }

    public String getExpiredPoint()
    {
        return expired_point;
    }

    public String getExpiredPointYmd()
    {
        return expired_point_ymd;
    }

    // 会員判定: 新規会員
    public boolean isNewMember()
    {
        // Null or empty status counts as new; isInvalidMember also returns true for this same
        // case.
        if (TextUtils.isEmpty(member_status))
        {
            return true;
        }
        if (member_status.equals("10"))
        {
            return true;
        }
        // Status "00" is new only while email is null or empty; "00" with an address, and any
        // other code, fall through to false.
        return member_status.equals("00") && TextUtils.isEmpty(email);
    }

    // 会員判定: 無効会員
    public boolean isInvalidMember()
    {
        if (TextUtils.isEmpty(member_status))
        {
            return true;
        }
        // Any code outside "00" and "10", for example "20", marks the member invalid.
        return !member_status.equals("00") && !member_status.equals("10");
    }

    public void save()
    {
        // Passes all seven fields as they are, even null ones, and leaves the password key
        // untouched.
        CryptUtil.save("KEY_MEMBER_ID", member_id);
        CryptUtil.save("KEY_EMAIL", email);
        CryptUtil.save("KEY_MEMBER_STATUS", member_status);
        CryptUtil.save("KEY_MEMBER_RANK", member_rank);
        CryptUtil.save("KEY_POINT", point);
        CryptUtil.save("KEY_EXPIRED_POINT", expired_point);
        CryptUtil.save("KEY_EXPIRED_DATE", expired_point_ymd);
    }

    public void saveWithPassword(String password)
    {
        // Same seven writes as save, plus the caller-supplied password placed right after the
        // email.
        CryptUtil.save("KEY_MEMBER_ID", member_id);
        CryptUtil.save("KEY_EMAIL", email);
        CryptUtil.save("KEY_PASSWORD", password);
        CryptUtil.save("KEY_MEMBER_STATUS", member_status);
        CryptUtil.save("KEY_MEMBER_RANK", member_rank);
        CryptUtil.save("KEY_POINT", point);
        CryptUtil.save("KEY_EXPIRED_POINT", expired_point);
        CryptUtil.save("KEY_EXPIRED_DATE", expired_point_ymd);
    }
}
