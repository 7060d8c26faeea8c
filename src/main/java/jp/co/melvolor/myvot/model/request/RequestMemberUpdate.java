/*
 * Request that carries a full member profile: id, kanji and kana names, zip, birthday, sex, phone,
 * email and password, plus the uuid and token. The main constructor takes every value directly,
 * while the no-argument constructor leaves the profile fields unset. Besides the plain getters, it
 * offers joined full names and a birthday formatted for display.
 */
package jp.co.melvolor.myvot.model.request;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.melvolor.myvot.common.CryptUtil;

public class RequestMemberUpdate extends BaseRequest {

    /**
     * 会員ID
     */
    private String member_id;

    /**
     * 名前（漢字：姓）
     */
    private String name_kanji_last;

    /**
     * 名前（漢字：名）
     */
    private String name_kanji_first;

    /**
     * 名前（カタカナ：姓）
     */
    private String name_kana_last;

    /**
     * 名前（カタカナ：名）
     */
    private String name_kana_first;

    /**
     * 郵便番号
     */
    private String zip;

    /**
     * 生年月日
     */
    private String birthday;

    /**
     * 性別
     */
    private int sex;

    /**
     * 電話番号
     */
    private String tel;

    /**
     * メールアドレス
     */
    private String email;

    /**
     * パスワード
     */
    private String password;

    /**
     * Takes uuid and auth_token as arguments, so these replace the KEY_UUID and KEY_AUTH_TOKEN
     * values read by the implicit BaseRequest(). email must not be null, because it is lower-cased
     * below.
     */
    public RequestMemberUpdate(String uuid, String auth_token,
                               String member_id,
                               String name_kanji_last, String name_kanji_first,
                               String name_kana_last, String name_kana_first,
                               String zip,
                               String birthday,
                               int sex,
                               String tel,
                               String email,
                               String password) {
        this.uuid = uuid;
        this.auth_token = auth_token;
        this.member_id = member_id;
        this.name_kanji_last = name_kanji_last;
        this.name_kanji_first = name_kanji_first;
        this.name_kana_last = name_kana_last;
        this.name_kana_first = name_kana_first;
        this.zip = zip;
        this.birthday = birthday;
        this.sex = sex;
        this.tel = tel;
        this.email = email.toLowerCase();
        this.password = password;
    }

    /**
     * uuid and auth_token come from BaseRequest(); every profile field stays null and sex stays 0.
     */
    public RequestMemberUpdate() {
    }

    /**
     * Returns the same field as the inherited getUuid, so both names give the same value.
     */
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getAuthToken() {
        return auth_token;
    }

    public String getMemberId() {
        return member_id;
    }

    public String getNameKanjiLast() {
        return name_kanji_last;
    }

    public String getNameKanjiFirst() {
        return name_kanji_first;
    }

    /**
     * Joins the last name and then the first name with one space: last A and first B give "A B",
     * and a null part appears as the text null.
     */
    public String getNameKanji() {
        return String.format("%s %s", name_kanji_last, name_kanji_first);
    }

    public String getNameKanaLast() {
        return name_kana_last;
    }

    public String getNameKanaFirst() {
        return name_kana_first;
    }

    /**
     * Built the same way as getNameKanji, but from the kana fields.
     */
    public String getNameKana() {
        return String.format("%s %s", name_kana_last, name_kana_first);
    }

    public String getZip() {
        return zip;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Turns an eight-digit yyyyMMdd value into the 年月日 form; for example, 19900115 becomes
     * 1990年01月15日. Parsing is lenient by default, so 19901315 rolls over to 1991年01月15日 instead of
     * failing.
     */
    public String getBirthdayString() {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日");

            // A null birthday or text that cannot be parsed throws here; the catch swallows the
            // exception and the raw value is returned below.
            Date date = inputFormat.parse(birthday);
            return outputFormat.format(date);
        } catch (Exception ex) {
            // 変換できない場合は元の値を返す
        }
        return birthday;
    }

    public int getSex() {
        return sex;
    }

    public String getTel() {
        return tel;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Refreshes only the token; the profile fields and uuid keep their constructed values.
     */
    @Override
    public void updateAuthToken() {
        auth_token = CryptUtil.get("KEY_AUTH_TOKEN");
    }
}
