package jp.co.melvolor.myvot.common;

/**
 * Server addresses of the app.
 */
public class Const {

    /** 会員サイトのホーム */
    private static final String HOME = "https://www.service.example/";

    /** WebView内で開く会員サイトのホスト */
    public static final String[] URL_WHITE_LIST = {"www.service.example", "member.service.example"};

    /**
     * API server without a trailing slash; the system property myvot.api points the app at
     * another server, such as the stand-in on this machine.
     */
    public static String getApiServer() {
        // Read on every call rather than cached, so setting the property later, as the tests do,
        // still takes effect.
        return System.getProperty("myvot.api", "https://api.service.example");
    }

    public static String getHome() {
        return HOME;
    }
}
