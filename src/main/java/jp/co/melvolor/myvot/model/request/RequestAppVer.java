/*
 * Request that holds only the app version name and the OS; unlike the BaseRequest subclasses, it
 * carries no uuid or token and reads nothing through CryptUtil.
 */
package jp.co.melvolor.myvot.model.request;

import jp.co.melvolor.myvot.BaseApplication;

/**
 * アプリバージョンチェックリクエスト
 */
public class RequestAppVer {
    /**
     * バージョン
     */
    private String version;

    /**
     * OS
     */
    private String os;

    /**
     * コンストラクタ
     */
    public RequestAppVer() {
        // Captured once at construction from BaseApplication.getVersionName.
        this.version = BaseApplication.getVersionName();
        this.os = "Android";
    }

    public RequestAppVer(String version, String os) {
        this.version = version;
        this.os = os;
    }

    public String getVersion() {
        return version;
    }

    public String getOs() {
        return os;
    }

}
