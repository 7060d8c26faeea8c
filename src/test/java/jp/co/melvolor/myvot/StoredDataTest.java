/*
 * Checks CryptUtil storage and StringUtil's form rules without any screen. A device UUID and a
 * point count of 0 are made on the first start and kept when BaseApplication.onCreate runs again.
 * Stored values do not hold the plain text in the preferences, are read back decrypted, and are
 * cleared by saving null. clearAuthData removes the password but leaves the API key.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.StringUtil;

public class StoredDataTest extends AppTestBase {

    @Test
    public void deviceUuidIsMadeOnceAndPointsSeededOnce() {
        String uuid = CryptUtil.get("KEY_UUID");
        // 36 characters of lower-case hex digits and hyphens, the textual form of a UUID.
        assertTrue(uuid.matches("[0-9a-f-]{36}"));
        assertEquals("0", CryptUtil.get("KEY_POINT"));
        CryptUtil.save("KEY_POINT", "120");

        // the next start of the app
        ((BaseApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(uuid, CryptUtil.get("KEY_UUID"));
        assertEquals("120", CryptUtil.get("KEY_POINT"));
    }

    @Test
    public void valuesAreKeptEncryptedAndLogoutDataCleared() {
        CryptUtil.save("KEY_EMAIL", MEMBER_EMAIL);
        CryptUtil.save("KEY_API_KEY", "key");
        String stored = BaseApplication.getAppPreferences().getString("KEY_EMAIL", null);
        // The raw preference value does not contain the plain email.
        assertFalse(stored.contains("member"));
        assertEquals(MEMBER_EMAIL, CryptUtil.get("KEY_EMAIL"));
        // A key that was never saved reads as null.
        assertNull(CryptUtil.get("KEY_MISSING"));

        CryptUtil.save("KEY_EMAIL", null);
        assertNull(CryptUtil.get("KEY_EMAIL"));

        CryptUtil.save("KEY_PASSWORD", MEMBER_PASSWORD);
        BaseApplication.clearAuthData();
        assertNull(CryptUtil.get("KEY_PASSWORD"));
        assertEquals("key", CryptUtil.get("KEY_API_KEY"));
    }

    @Test
    public void formRules() {
        assertTrue(StringUtil.isValidEmail("a.b+c@service.example"));
        assertFalse(StringUtil.isValidEmail("a@b"));
        assertFalse(StringUtil.isValidEmail("a b@service.example"));
        assertFalse(StringUtil.isValidEmail(""));

        assertTrue(StringUtil.isValidPassword("abcd1234"));
        assertTrue(StringUtil.isValidPassword("ABCDEFGH12345678"));
        // Passwords must be 8 to 16 letters or digits: 7 or 17 characters fail, and so does a
        // hyphen.
        assertFalse(StringUtil.isValidPassword("abc1234"));
        assertFalse(StringUtil.isValidPassword("abcdefgh123456789"));
        assertFalse(StringUtil.isValidPassword("abcd-1234"));

        // substringRight keeps the last n characters, here 14 of 18, and returns shorter input
        // unchanged.
        assertEquals("10000000000001", StringUtil.substringRight("ABC 10000000000001", 14));
        assertEquals("123", StringUtil.substringRight("123", 14));
    }
}
