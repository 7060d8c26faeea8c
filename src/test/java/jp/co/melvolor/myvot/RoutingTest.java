/*
 * Checks which screen MainActivity opens from stored state: Prepare when preparation is not
 * finished, login when it is finished but no credentials are stored, and the home screen when a
 * member is logged in. Each test builds a new MainActivity after setting that state, so the route
 * is chosen when the activity is created.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.fragment.login.LoginFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.fragment.prepare.PrepareFragment;

public class RoutingTest extends AppTestBase {

    private static final String API = "POST /myvot/api/v1/";

    @Test
    public void notPreparedOpensPrepareAndBackAsksToFinish() {
        MainActivity main = startToMain();
        waitForTop(main, PrepareFragment.class);
        // Back on Prepare asks before finishing instead of leaving at once.
        main.onBackPressed();
        assertEquals(string(R.string.dialog_finish_app), waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void preparedWithoutCredentialsOpensLogin() {
        startToMain();
        // commit() writes synchronously, so the flag is in place before the new activity reads it.
        BaseApplication.getAppEditor().putBoolean("KEY_FINISH_PREPARE", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTop(main, LoginFragment.class);
    }

    @Test
    public void preparedWithCredentialsOpensMainAndRunsItsChecks() {
        loginAsMember();
        stub().clearCalls();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTop(main, MainFragment.class);
        waitFor(() -> stub().calls().contains(API + "member/info"));
        // The home screen repeats the start-up checks in this order and then fetches member info;
        // alive is the only GET.
        assertEquals(Arrays.asList("GET /myvot/api/v1/alive", API + "service", API + "appver", API + "agreement",
                API + "member/info"), stub().calls());
        settle();
        // No dialog once things settle means every check passed.
        assertNull(dialog());
    }
}
