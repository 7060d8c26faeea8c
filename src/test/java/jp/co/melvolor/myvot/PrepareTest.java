/*
 * Tests the Prepare questionnaire and the card scan that follows it. scan answers yes to both
 * questions and delivers a camera grant for request code 1000. It then takes the scanner intent
 * the app started for result and feeds a SCAN_RESULT back, idling the main looper after each step
 * so the app's posted work runs. The card tests check three outcomes by card number (member, not
 * yet a member, withdrawn) and a badly shaped number that is rejected before any API call.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.fragment.login.LoginFragment;
import jp.co.melvolor.myvot.fragment.prepare.PrepareFragment;
import jp.co.melvolor.myvot.fragment.registration.RegistrationFragment;

public class PrepareTest extends AppTestBase {

    /**
     * Prefix of the entries in stub().calls(), method then path, e.g. "POST /myvot/api/v1/reader".
     */
    private static final String API = "POST /myvot/api/v1/";

    /** Answers "has a card", lets the camera be used and hands the scanner's result back. */
    private static MainActivity scan(String value) {
        MainActivity main = startToMain();
        PrepareFragment prepare = waitForTop(main, PrepareFragment.class);
        click(prepare, R.id.rb_card_yes);
        click(prepare, R.id.rb_account_yes);
        click(prepare, R.id.bt_next);
        // The permission result is delivered by calling the callback directly, with the same
        // request code 1000 as in the denied-camera test.
        main.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling runs the work the grant posted; only after it has the scanner been started for
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("CODE_128", scanner.intent.getStringExtra("SCAN_FORMATS"));
        // Calls are cleared just before the result arrives, so the card tests see only the
        // requests the scan itself caused.
        stub().clearCalls();
        // receiveResult routes the scanner's answer back into main as the result of the request it
        // started.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", value));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void nextWithAnUnansweredQuestionShowsTheErrorLine() {
        MainActivity main = startToMain();
        PrepareFragment prepare = waitForTop(main, PrepareFragment.class);
        // The error line is hidden at first, shown after next is pressed with one question
        // unanswered, and hidden again as soon as the second answer is given.
        assertFalse(shown(prepare, R.id.tv_error_message));
        click(prepare, R.id.rb_card_no);
        click(prepare, R.id.bt_next);
        assertTrue(shown(prepare, R.id.tv_error_message));
        click(prepare, R.id.rb_account_yes);
        assertFalse(shown(prepare, R.id.tv_error_message));
        // No card but an account leads straight to login, without the scanner.
        click(prepare, R.id.bt_next);
        waitForTop(main, LoginFragment.class);
    }

    @Test
    public void memberCardOpensLoginWithItsEmailReadOnly() {
        // The value has a prefix and a space before its 14 digits; it resolves to the member with
        // MEMBER_EMAIL, whose address is shown in a disabled field.
        MainActivity main = scan("ABC 10000000000001");
        LoginFragment login = waitForTop(main, LoginFragment.class);
        EditText account = login.getView().findViewById(R.id.et_account);
        assertEquals(MEMBER_EMAIL, account.getText().toString());
        assertFalse(account.isEnabled());
        assertTrue(stub().calls().contains(API + "reader"));
    }

    @Test
    public void cardOfNoMemberYetOpensRegistrationWithItsId() {
        // Without a space the form still receives the trailing 14 digits, 10000000000002 out of
        // the 17 characters, as MEMBER_ID.
        MainActivity main = scan("ABC10000000000002");
        assertEquals(string(R.string.dialog_need_registration), waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        RegistrationFragment registration = waitForTop(main, RegistrationFragment.class);
        assertEquals("10000000000002", registration.getArguments().getString("MEMBER_ID"));
    }

    @Test
    public void cardOfWithdrawnMemberShowsInvalidMember() {
        MainActivity main = scan("ABC 10000000000003");
        assertEquals(string(R.string.dialog_invalid_member), waitForDialog());
        // The invalid-member dialog leaves Prepare on top instead of moving on.
        assertTrue(top(main) instanceof PrepareFragment);
    }

    @Test
    public void wrongShapeShowsToastAndSendsNothing() {
        // "AB 1000000000000" has 13 digits after the space where the card values above have 14, so
        // only a toast appears and no request is recorded.
        scan("AB 1000000000000");
        assertEquals(string(R.string.camera_invalid_number), ShadowToast.getTextOfLatestToast());
        assertTrue(stub().calls().isEmpty());
    }

    @Test
    public void deniedCameraOffersTheAppSettings() {
        MainActivity main = startToMain();
        PrepareFragment prepare = waitForTop(main, PrepareFragment.class);
        click(prepare, R.id.rb_card_yes);
        click(prepare, R.id.rb_account_no);
        click(prepare, R.id.bt_next);
        // A denial with the same request code leads to a dialog whose POSITIVE answer opens this
        // app's details page in Settings.
        main.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.camera_permission_error), waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
