/*
 * Covers new-member registration from the Prepare screen. fillForm answers no card and no account,
 * types every field, and sets the birthday through the DatePickerFragment dialog's three
 * NumberPickers. Pressing register hands the form to PassCodeFragment as a JSON argument, which
 * the first test decodes with Gson to see how fields were normalised. The other tests check that
 * local validation sends no activate request, and that both a server error and an HTTP error on
 * member/update return to the form.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.fragment.passcode.PassCodeFragment;
import jp.co.melvolor.myvot.fragment.prepare.PrepareFragment;
import jp.co.melvolor.myvot.fragment.registration.RegistrationFragment;
import jp.co.melvolor.myvot.model.request.RequestMemberUpdate;
import jp.co.melvolor.myvot.view.DatePickerFragment;

public class RegistrationTest extends AppTestBase {

    private static final String API = "POST /myvot/api/v1/";

    /** No card and no account: the Prepare screen opens the form, which is then filled in. */
    private static RegistrationFragment fillForm(MainActivity main, String email) {
        PrepareFragment prepare = waitForTop(main, PrepareFragment.class);
        click(prepare, R.id.rb_card_no);
        click(prepare, R.id.rb_account_no);
        click(prepare, R.id.bt_next);
        RegistrationFragment form = waitForTop(main, RegistrationFragment.class);
        type(form, R.id.et_family, "佐藤");
        type(form, R.id.et_given, "花子");
        type(form, R.id.et_family_kana, "サトウ");
        type(form, R.id.et_given_kana, "ハナコ");
        type(form, R.id.et_postal_code, "1500001");
        type(form, R.id.et_tel, "09012345678");
        // Tests pass a new address, a second new address, or MEMBER_EMAIL, which the server
        // already holds.
        type(form, R.id.et_mail, email);
        type(form, R.id.et_password, "hanako88");
        type(form, R.id.et_confirm, "hanako88");
        click(form, R.id.rb_women);

        click(form, R.id.et_birthday);
        // The birthday field opens a dialog fragment, so it is found by tag in the activity's
        // fragment manager and not in the form's views.
        DatePickerFragment picker = (DatePickerFragment) main.getSupportFragmentManager().findFragmentByTag(DatePickerFragment.TAG);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_year)).setValue(1990);
        ((NumberPicker) dialog.findViewById(R.id.picker_month)).setValue(5);
        ((NumberPicker) dialog.findViewById(R.id.picker_date)).setValue(1);
        // The click and the looper idle together carry the chosen date into the form field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows the date with slashes, while the request built from it carries 19900501
        // without them.
        assertEquals("1990/05/01", ((TextView) form.getView().findViewById(R.id.et_birthday)).getText().toString());
        return form;
    }

    @Test
    public void newMemberRegistersWithPassCodeAndOpensMain() {
        MainActivity main = startToMain();
        // The mixed-case address is lower-cased both in the request and in the stored email.
        RegistrationFragment form = fillForm(main, "Hanako@Service.example");
        click(form, R.id.bt_regist);
        PassCodeFragment passCode = waitForTop(main, PassCodeFragment.class);

        RequestMemberUpdate member = new Gson().fromJson(passCode.getArguments().getString("JSON"), RequestMemberUpdate.class);
        // A new member's request has an empty id; a 14-digit id is stored only after the code is
        // accepted.
        assertEquals("", member.getMemberId());
        // Family and given names are joined with a single space.
        assertEquals("佐藤 花子", member.getNameKanji());
        assertEquals("19900501", member.getBirthday());
        // The women button maps to sex 2.
        assertEquals(2, member.getSex());
        assertEquals("hanako@service.example", member.getEmail());
        // The request carries the device UUID kept under KEY_UUID.
        assertEquals(CryptUtil.get("KEY_UUID"), member.getUUID());

        // a code of the wrong length is refused on the screen
        type(passCode, R.id.et_passcode, "123");
        stub().clearCalls();
        click(passCode, R.id.bt_regist);
        assertEquals(string(R.string.passcode_error), waitForDialog());
        assertTrue(stub().calls().isEmpty());

        // a wrong code keeps the screen
        String code = stub().activationCode("hanako@service.example");
        // 111111 is used if the real code happens to be 000000, so the typed code is always wrong.
        type(passCode, R.id.et_passcode, code.equals("000000") ? "111111" : "000000");
        click(passCode, R.id.bt_regist);
        assertEquals("認証失敗（E0132）", waitForDialog());
        assertTrue(top(main) instanceof PassCodeFragment);

        type(passCode, R.id.et_passcode, code);
        click(passCode, R.id.bt_regist);
        waitForTop(main, MainFragment.class);
        // On success the member id is 14 digits, the email is kept lower-cased and the password is
        // kept as typed.
        assertTrue(CryptUtil.get("KEY_MEMBER_ID").matches("\\d{14}"));
        assertEquals("hanako@service.example", CryptUtil.get("KEY_EMAIL"));
        assertEquals("hanako88", CryptUtil.get("KEY_PASSWORD"));
    }

    @Test
    public void wrongFieldsShowTheErrorDialogAndSendNothing() {
        MainActivity main = startToMain();
        RegistrationFragment form = fillForm(main, "hanako2@service.example");
        // Two fields are broken: a postal code with a hyphen and a confirmation that differs from
        // the password.
        type(form, R.id.et_postal_code, "150-0001");
        type(form, R.id.et_confirm, "hanako99");
        stub().clearCalls();
        click(form, R.id.bt_regist);
        assertEquals(string(R.string.registration_form_error), waitForDialog());
        // Broken fields get the error frame while valid ones keep the normal one.
        assertEquals(R.drawable.frame_form_error, background(form, R.id.et_postal_code));
        assertEquals(R.drawable.frame_form_error, background(form, R.id.et_confirm));
        assertEquals(R.drawable.frame_form, background(form, R.id.et_mail));
        assertTrue(shown(form, R.id.tv_error_message));
        assertFalse(stub().calls().contains(API + "activate"));
    }

    @Test
    public void failedUpdateShowsTheErrorAndTheFormComesBack() {
        MainActivity main = startToMain();
        // MEMBER_EMAIL is the existing member's address; the code is accepted, and the server's
        // refusal text with its code in brackets is shown as it arrives.
        RegistrationFragment form = fillForm(main, MEMBER_EMAIL);
        click(form, R.id.bt_regist);
        PassCodeFragment passCode = waitForTop(main, PassCodeFragment.class);
        type(passCode, R.id.et_passcode, stub().activationCode(MEMBER_EMAIL));
        click(passCode, R.id.bt_regist);
        assertEquals("メールアドレス重複エラー（E0133）", waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        // POSITIVE returns to the form with its fields still filled, so register can be pressed
        // again without typing them again.
        form = waitForTop(main, RegistrationFragment.class);

        // an HTTP error status from the update brings the form back as well
        click(form, R.id.bt_regist);
        passCode = waitForTop(main, PassCodeFragment.class);
        // failNext arms a 400 for the next member/update call only.
        stub().failNext("member/update", 400);
        type(passCode, R.id.et_passcode, stub().activationCode(MEMBER_EMAIL));
        click(passCode, R.id.bt_regist);
        // An HTTP error status shows the generic network error, not a server message.
        assertEquals(string(R.string.dialog_network_error), waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        waitForTop(main, RegistrationFragment.class);
    }
}
