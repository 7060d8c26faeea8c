/*
 * Static string helpers for form input: a right-hand substring and format checks for email and
 * password, each treating null as invalid.
 */
package jp.co.melvolor.myvot.common;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

    /** 半角英数字8〜16文字 */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{8,16}$");

    /**
     * The rightmost n characters, or the whole string when it is shorter.
     */
    public static String substringRight(String s, int n) {
        // A null string, or an n at or above the length, returns the input itself; for example
        // ("12345", 3) gives "345".
        if (s == null || s.length() <= n) {
            return s;
        }
        return s.substring(s.length() - n);
    }

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isValidPassword(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }
}
