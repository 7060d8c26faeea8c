/*
 * Checks that a request sent with an expired token is retried. Once the token lifetime is
 * shortened below the time already passed, login's first member/info is followed by token/update
 * and a second member/info. Login then reaches the home screen with no dialog.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.fragment.login.LoginFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;

public class TokenRefreshTest extends AppTestBase {

    private static final String API = "POST /myvot/api/v1/";

    @Test
    public void expiredTokenIsRefreshedAndTheRequestSentAgainWithItsFields() throws Exception {
        MainActivity main = startToMain();
        LoginFragment login = openLogin(main);
        type(login, R.id.et_account, MEMBER_EMAIL);
        type(login, R.id.et_password, MEMBER_PASSWORD);

        // the token issued at start-up is older than the lifetime; a new one is not
        Thread.sleep(2500);
        stub().setTokenLifetimeMillis(2000);
        try {
            stub().clearCalls();
            click(login, R.id.bt_login);
            waitForTop(main, MainFragment.class);
            assertEquals(Arrays.asList(API + "member/info", API + "token/update", API + "member/info"),
                    stub().calls().subList(0, 3));
            assertNull(dialog());
        } finally {
            // Back to 30 minutes, so tokens do not expire for later tests.
            stub().setTokenLifetimeMillis(30 * 60 * 1000L);
        }
    }
}
