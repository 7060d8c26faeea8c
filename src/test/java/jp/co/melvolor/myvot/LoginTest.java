package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.fragment.login.LoginFragment;

public class LoginTest extends AppTestBase {

    @Test
    public void memberLogsInAndCredentialsAreStored() {
        loginAsMember();
        // The values are read back through CryptUtil, so this also checks that they decrypt.
        assertEquals(MEMBER_EMAIL, CryptUtil.get("KEY_EMAIL"));
        assertEquals(MEMBER_PASSWORD, CryptUtil.get("KEY_PASSWORD"));
        assertEquals("10000000000001", CryptUtil.get("KEY_MEMBER_ID"));
    }

    @Test
    public void invalidFormSendsNothing() {
        LoginFragment login = openLogin(startToMain());
        stub().clearCalls();
        // member@ has no domain and abc is too short, so both fields fail the form checks.
        type(login, R.id.et_account, "member@");
        type(login, R.id.et_password, "abc");
        click(login, R.id.bt_login);
        assertEquals(string(R.string.login_form_error), waitForDialog());
        assertEquals(R.drawable.frame_form_error, background(login, R.id.et_account));
        assertEquals(R.drawable.frame_form_error, background(login, R.id.et_password));
        // The calls were cleared just before, so an empty list means the invalid form made no API
        // call.
        assertTrue(stub().calls().isEmpty());
    }

    @Test
    public void failedLoginShowsTheErrorAndKeepsTheScreen() {
        MainActivity main = startToMain();
        LoginFragment login = openLogin(main);
        type(login, R.id.et_account, MEMBER_EMAIL);
        type(login, R.id.et_password, "wrong123");
        click(login, R.id.bt_login);
        assertEquals("認証失敗（E0132）", waitForDialog());
        assertTrue(top(main) instanceof LoginFragment);
        // The prepare-finished flag stays unset after a failed login.
        assertFalse(BaseApplication.getAppPreferences().getBoolean("KEY_FINISH_PREPARE", false));

        clickDialog(DialogAction.POSITIVE);
        // The next member/info call answers 500, so the correct password still ends in the network
        // error dialog.
        stub().failNext("member/info", 500);
        type(login, R.id.et_password, MEMBER_PASSWORD);
        click(login, R.id.bt_login);
        assertEquals(string(R.string.dialog_network_error), waitForDialog());
        assertTrue(top(main) instanceof LoginFragment);
    }
}
