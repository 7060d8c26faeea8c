/*
 * Response whose status "0" signals that new terms exist and whose contents can be kept locally
 * through save, which hands them to CryptUtil under one fixed key.
 */
package jp.co.melvolor.myvot.model.response;

import android.text.TextUtils;

import jp.co.melvolor.myvot.common.CryptUtil;

// 新規約チェック
public class Agreement extends BaseResponse
{
    private String contents;

    public Agreement()
    {
    }

    // コンストラクタ
    public Agreement(String status, String contents, Error error)
    {
        this.status = status;
        this.contents = contents;
        this.error = error;
    }

    // ゲッター
    public String getContents()
    {
        return contents;
    }

    // ステータス判定: 新規約あり
    public boolean hasNewAgreement()
    {
        return status.equals("0");
    }

    public void save()
    {
        // Null or empty contents skip the call, so this method leaves whatever that key already
        // held as it was.
        if (!TextUtils.isEmpty(contents))
        {
            CryptUtil.save("KEY_URL_AGREEMENT", contents);
        }
    }
}
