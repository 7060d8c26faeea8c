/*
 * Response to a member update that returns the member id; save records it together with the email
 * and password the caller supplies.
 */
package jp.co.melvolor.myvot.model.response;

import jp.co.melvolor.myvot.common.CryptUtil;

// 会員情報更新
public class MemberUpdate extends BaseResponse
{
    private String member_id;

    public MemberUpdate()
    {
    }

    // コンストラクタ
    public MemberUpdate(String status, String member_id, Error error)
    {
        this.status = status;
        this.member_id = member_id;
        this.error = error;
    }

    // ゲッター
    public String getMemberId()
    {
        return member_id;
    }

    public void save(String email, String password)
    {
        // Uses the same three keys as MemberInfo.saveWithPassword, so both methods write the same
        // stored entries.
        CryptUtil.save("KEY_MEMBER_ID", member_id);
        CryptUtil.save("KEY_EMAIL", email);
        CryptUtil.save("KEY_PASSWORD", password);
    }
}
