/*
 * Member registration form that collects name, kana, postal code, birthday, gender, phone, email
 * and password, and validates all of them at once. A valid submit asks the server, through the
 * activity's MainViewModel, to activate the email. On success it packs the entries, with the
 * stored UUID and auth token, into RequestMemberUpdate JSON and opens PassCodeFragment with it.
 * Field marks start only after the first submit; from then on, focus changes and birthday picks
 * re-run validation. Touching the background, pressing Done or a field's back key hides the
 * keyboard by sending code 1000 to the fragment listener.
 */
package jp.co.melvolor.myvot.fragment.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;

import java.util.Locale;

import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.common.StringUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;
import jp.co.melvolor.myvot.fragment.passcode.PassCodeFragment;
import jp.co.melvolor.myvot.model.request.RequestMemberUpdate;
import jp.co.melvolor.myvot.model.response.BaseResponse;
import jp.co.melvolor.myvot.view.CustomEditText;
import jp.co.melvolor.myvot.view.DatePickerFragment;
import jp.co.melvolor.myvot.viewmodel.ConnectionStatus;
import jp.co.melvolor.myvot.viewmodel.MainViewModel;
import jp.co.melvolor.myvot.viewmodel.MyvotCallback;

/**会員登録画面*/
public class RegistrationFragment extends MenuFragment {

    public static final String TAG = "RegistrationFragment";

    /**
     * Argument key for the card member ID passed by newInstance(String).
     */
    private static final String MEMBER_ID = "MEMBER_ID";

    private String memberId;        //カードの会員ID（カードなしは空）
    /**
     * Stays empty until the date picker sets it, and validation checks only that it is non-empty.
     */
    private String birthday = "";   //生年月日 yyyyMMdd

    private Gson gson;             //Gsonインスタンス

    /**
     * setup resets this to 0 on every view creation, so fields are not marked again until the next
     * submit.
     */
    private int status = 0;        //フォームバリデーションステータス 0:不明 1:有効 2:無効

    private MainViewModel viewModel;

    LinearLayout frame;             //背景エリア
    CustomEditText etFamily;        //姓
    CustomEditText etGiven;         //名
    CustomEditText etFamilyKana;    //セイ
    CustomEditText etGivenKana;     //メイ
    CustomEditText etPostalCode;    //郵便番号
    CustomEditText etBirthday;      //生年月日
    RadioGroup rgGender;            //性別
    CustomEditText etTel;           //電話番号
    CustomEditText etMail;          //メールアドレス
    CustomEditText etPassword;      //パスワード
    CustomEditText etConfirm;       //パスワード（確認）
    TextView tvErrorMessage;        //エラーメッセージ

    public RegistrationFragment() { }

    public static RegistrationFragment newInstance() {
        // The no-card case passes an empty member ID, which then goes into the request as is.
        return newInstance("");
    }

    /**
     * @param code the member id of a scanned card that is not a member yet
     */
    public static RegistrationFragment newInstance(String code) {
        RegistrationFragment fragment = new RegistrationFragment();
        Bundle args = new Bundle();
        args.putString(MEMBER_ID, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // An absent key gives an empty string, but without an arguments bundle memberId stays
            // null.
            memberId = getArguments().getString(MEMBER_ID, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateFragment(R.layout.fragment_registration, inflater, container);

        frame = v.findViewById(R.id.frame);
        etFamily = v.findViewById(R.id.et_family);
        etGiven = v.findViewById(R.id.et_given);
        etFamilyKana = v.findViewById(R.id.et_family_kana);
        etGivenKana = v.findViewById(R.id.et_given_kana);
        etPostalCode = v.findViewById(R.id.et_postal_code);
        etBirthday = v.findViewById(R.id.et_birthday);
        // The birthday is set only through the date picker, so it is left out of the editor
        // listeners below.
        etBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBirthday();
            }
        });
        rgGender = v.findViewById(R.id.rg_gender);
        etTel = v.findViewById(R.id.et_tel);
        etMail = v.findViewById(R.id.et_mail);
        etPassword = v.findViewById(R.id.et_password);
        etConfirm = v.findViewById(R.id.et_confirm);
        tvErrorMessage = v.findViewById(R.id.tv_error_message);
        v.findViewById(R.id.bt_regist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRegistration();
            }
        });

        gson = new Gson();
        // The ViewModel is scoped to the activity, so the connection status set here is shared
        // with the activity's other screens.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        //OnTouchListener を設定して背景をタップしたらキーボードを隠す
        frame.requestFocus();
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so the view's other touch handling
                // still runs.
                return false;
            }
        });

        //キーボードの完了ボタンが押された場合の処理
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null when the soft keyboard's action button fires rather than a
                // hardware Enter key. Only Done hides the keyboard and consumes the action.
                if(event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        };
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus gain or loss re-runs validation, but updateValidation does nothing
                // before the first submit.
                onEditTextFocusChanged();
            }
        };
        CustomEditText.OnBackPressedListener backPressedListener = new CustomEditText.OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                // With no listener, this also skips moving focus back to the frame.
                if(mListener != null) hideKeyboard();
            }
        };
        // The birthday field is absent here because the picker drives it.
        for (CustomEditText et : new CustomEditText[]{etFamily, etGiven, etFamilyKana, etGivenKana,
                etPostalCode, etTel, etMail, etPassword, etConfirm}) {
            et.setOnEditorActionListener(listener);
            et.setOnFocusChangeListener(focusListener);
            et.setOnBackPressedListener(backPressedListener);
        }

        // Sets the header, switches to login screen mode and resets the validation status each
        // time the view is created.
        setup();

        return v;
    }

    //region AppUtil
    private void requestActivate(String email) {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                viewModel.setStatus(ConnectionStatus.DONE);
                // The form values are read here on success, not at submit time, so edits made
                // while the request runs are what gets sent on.
                openPassCode();
            }

            @Override
            public void onFailure() {
                viewModel.setStatus(ConnectionStatus.DONE);
                // A failure has no response, so the dialog gets none.
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse response) {
                viewModel.setStatus(ConnectionStatus.DONE);
                // The server response goes to the dialog together with the message.
                showErrorDialog(R.string.registration_api_error, response, null);
            }
        };
        // The status becomes CONNECTING before the request and returns to DONE in each of the
        // three outcomes.
        viewModel.setStatus(ConnectionStatus.CONNECTING);
        viewModel.requestActivate(email, callback);
    }
    //endregion

    @Override
    protected void setup() {
        setHeaderTitle(R.string.registration_title);

        setLoginScreen();

        status = 0;
    }

    //キーボードを隠す
    private void hideKeyboard() {
        frame.requestFocus();
        // Code 1000 asks the host to hide the keyboard.
        if(mListener != null) mListener.onFragmentInteraction(1000); //キーボード非表示
    }

    private static String text(CustomEditText et) {
        return et.getText().toString();
    }

    //入力欄の枠を更新して結果を返す
    private static boolean check(CustomEditText et, boolean valid) {
        // Every check sets the frame, so a field that was fixed since the last run returns to the
        // normal frame.
        et.setBackgroundResource(valid ? R.drawable.frame_form : R.drawable.frame_form_error);
        return valid;
    }

    //バリデーション処理（すべての項目を一度に確認する）
    private boolean startValidation() {
        // The fields are chained with &= rather than &&, so every field is checked and framed even
        // after one has failed.
        boolean valid = check(etFamily, !TextUtils.isEmpty(text(etFamily)));
        valid &= check(etGiven, !TextUtils.isEmpty(text(etGiven)));
        valid &= check(etFamilyKana, !TextUtils.isEmpty(text(etFamilyKana)));
        valid &= check(etGivenKana, !TextUtils.isEmpty(text(etGivenKana)));
        // Must be exactly seven digits; for example 1500001 passes and 150-0001 fails.
        valid &= check(etPostalCode, text(etPostalCode).matches("[0-9]{7}"));
        valid &= check(etBirthday, !TextUtils.isEmpty(birthday));
        // Accepts one or more digits of any length; hyphens or an empty field fail.
        valid &= check(etTel, text(etTel).matches("[0-9]+"));
        valid &= check(etMail, StringUtil.isValidEmail(text(etMail)));
        valid &= check(etPassword, StringUtil.isValidPassword(text(etPassword)));
        // Compared as plain text, so an empty confirm matches an empty password here, although the
        // password check itself fails.
        valid &= check(etConfirm, text(etConfirm).equals(text(etPassword)));

        // Recording 1 or 2 here makes later focus changes and date picks keep re-validating.
        status = valid ? 1 : 2;
        tvErrorMessage.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    //バリデーション表示の更新
    private void updateValidation() {
        // Before the first submit nothing is marked.
        if(status == 0) return;
        startValidation();
    }

    //性別 1:男性 2:女性 9:その他
    private int getSex() {
        int checked = rgGender.getCheckedRadioButtonId();
        if (checked == R.id.rb_men) return 1;
        if (checked == R.id.rb_women) return 2;
        // When no button is checked, the result is also 9.
        return 9;
    }

    private void openPassCode() {
        // The UUID and token come from encrypted preferences and are null if they were never
        // saved.
        RequestMemberUpdate member = new RequestMemberUpdate(CryptUtil.get("KEY_UUID"), CryptUtil.get("KEY_AUTH_TOKEN"),
                memberId,
                text(etFamily), text(etGiven),
                text(etFamilyKana), text(etGivenKana),
                text(etPostalCode),
                birthday,
                getSex(),
                text(etTel),
                text(etMail),
                text(etPassword));
        // The request is handed on as JSON text in the fragment arguments.
        PassCodeFragment f = PassCodeFragment.newInstance(gson.toJson(member));
        FragmentUtil.addFragment(fragmentManager, f, R.id.container, PassCodeFragment.TAG);
    }

    //region クリック動作
    //生年月日の選択
    void onClickBirthday() {
        hideKeyboard();
        DatePickerFragment picker = DatePickerFragment.newInstance();
        picker.setOnDatePickerListener(new DatePickerFragment.OnDatePickerListener() {
            @Override
            public void onDateSelected(int year, int month, int date) {
                // For example, 1990, 4, 1 gives 19900401 for the request and 1990/04/01 on screen.
                // The month is formatted as received, with nothing added to it.
                birthday = String.format(Locale.US, "%04d%02d%02d", year, month, date);
                etBirthday.setText(String.format(Locale.US, "%04d/%02d/%02d", year, month, date));
                // Fields are marked again only if a submit was already tried.
                updateValidation();
            }
        });
        picker.show(fragmentManager, DatePickerFragment.TAG);
    }

    //登録ボタン押下時の処理
    void onClickRegistration() {
        // The menu is closed before the form is checked.
        closeMenu();

        if(startValidation()) {
            // Only the email is sent at this step; openPassCode reads the other entries later.
            requestActivate(text(etMail));
        } else {
            // 入力に誤りがある場合は送信しない
            showErrorDialog(R.string.registration_form_error, null, null);
        }
    }

    //フォームのフォーカス変更時の処理
    void onEditTextFocusChanged() {
        updateValidation();
    }
    //endregion
}
