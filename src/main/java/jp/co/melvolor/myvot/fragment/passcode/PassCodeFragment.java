/*
 * Checks a six-character code the user types and, once the server accepts it, sends the pending
 * member update and moves to the home screen. newInstance carries the update request as JSON,
 * onCreate reads it, and onCreateView wires the views and calls setup, which parses the JSON into
 * member and shows the stored registration number. A register tap validates the field, then
 * requestActivateCheck sends the member's email with the code. Only a successful reply leads into
 * requestMemberUpdate, whose success clears the fragment stack for MainFragment. A rejected code
 * keeps the user here, while a failed update closes this screen once its dialog is confirmed.
 */
package jp.co.melvolor.myvot.fragment.passcode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.Const;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.model.request.RequestMemberUpdate;
import jp.co.melvolor.myvot.model.response.BaseResponse;
import jp.co.melvolor.myvot.view.CustomEditText;
import jp.co.melvolor.myvot.viewmodel.ConnectionStatus;
import jp.co.melvolor.myvot.viewmodel.MainViewModel;
import jp.co.melvolor.myvot.viewmodel.MyvotCallback;

public class PassCodeFragment extends MenuFragment {
    public static final String TAG = "PassCodeFragment";

    /**
     * Bundle key under which newInstance stores the JSON and onCreate reads it back.
     */
    private static final String JSON = "JSON";

    // UI
    LinearLayout frame;
    TextView tvMemberNumber;
    CustomEditText etPassCode;
    TextView tvErrorMessage;

    /**
     * Validation state: 0 until the first register tap, 1 when the last check passed, 2 when it
     * failed; updateValidation uses 0 to skip re-checking on focus changes.
     */
    private int status;

    /**
     * Update request parsed from the JSON argument in setup; its email goes to the code check and
     * the whole object is sent as the update.
     */
    private RequestMemberUpdate member;
    private Gson gson;

    private MainViewModel viewModel;

    private String json;

    private String memberId;
    /**
     * Text captured by the last startValidation call and handed to requestActivateCheck.
     */
    private String passCode;

    /**
     * Only the JSON string goes into the arguments, so the request is restored with the fragment's
     * arguments Bundle when the fragment is recreated.
     */
    public static PassCodeFragment newInstance(String json) {
        PassCodeFragment fragment = new PassCodeFragment();
        Bundle args = new Bundle();
        args.putString(JSON, json);
        fragment.setArguments(args);
        return fragment;
    }

    public PassCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields an empty string instead of null; with no arguments at all json
            // stays null.
            json = getArguments().getString(JSON, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateFragment(R.layout.fragment_passcode, inflater, container);

        /////////////////////////////////////////////////
        // UI
        /////////////////////////////////////////////////
        frame = view.findViewById(R.id.frame);
        tvMemberNumber = view.findViewById(R.id.tv_member_number);

        etPassCode = view.findViewById(R.id.et_passcode);
        // Each focus change re-runs validation, so once a check has happened the field's border
        // follows later edits.
        etPassCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                onEditTextFocusChanged(hasFocus);
            }
        });

        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        view.findViewById(R.id.bt_regist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRegistration();
            }
        });
        /////////////////////////////////////////////////

        gson = new Gson();

        // Scoped to the activity, so the connection status set here is shared with anything else
        // using the activity's MainViewModel.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        // Focus starts on the frame rather than the code field; hideKeyboard makes the same move.
        frame.requestFocus();
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so normal handling of the event
                // goes on.
                return false;
            }
        });

        // 入力されたらキーボードを隠す
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft-keyboard actions arrive with a null event; only Done is consumed here,
                // while a hardware key event returns false and gets default handling.
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboard();
                        return true;
                    }
                }
                return false;
            }
        };
        etPassCode.setOnEditorActionListener(onEditorActionListener);

        CustomEditText.OnBackPressedListener onBackPressedListener = new CustomEditText.OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                if (mListener != null) {
                    hideKeyboard();
                }
            }
        };
        etPassCode.setOnBackPressedListener(onBackPressedListener);

        // Must come after the view lookups and the Gson creation, since setup writes to
        // tvMemberNumber and parses json.
        setup();
        return view;
    }

    private void requestActivateCheck(String code) {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse result) {
                // A reply may come back without error yet with isSuccess false, which is treated
                // as a wrong code. On success the status stays CONNECTING, because
                // requestMemberUpdate sets it again and only its callbacks set DONE, so the
                // indicator spans both requests.
                if (result.isSuccess()) {
                    // 成功
                    requestMemberUpdate();
                } else {
                    // 失敗
                    // 認証コードに誤りがあります。
                    // 同じ画面に留まる
                    viewModel.setStatus(ConnectionStatus.DONE);
                    // The null button callback means confirming just leaves the user on this
                    // screen to retype the code.
                    showErrorDialog(R.string.passcode_error, result, null);
                }
            }

            @Override
            public void onFailure() {
                // エラーダイアログを出して同じ画面に留まる
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse result) {
                // エラーダイアログを出して同じ画面に留まる
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.passcode_error, result, null);
            }
        };

        // Set before sending so the status reads CONNECTING while the reply is pending; every
        // callback path except the successful chain resets it to DONE.
        viewModel.setStatus(ConnectionStatus.CONNECTING);
        viewModel.requestActivateCheck(member.getEmail(), code, callback);
    }

    /**
     * Reached only after the code check succeeded; sends the whole parsed member object.
     */
    private void requestMemberUpdate() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse result) {
                // Reset first so the status is DONE before either navigating or showing a dialog.
                viewModel.setStatus(ConnectionStatus.DONE);
                if (result.isSuccess()) {
                    // 成功
                    // ホーム画面に遷移
                    openMain();
                } else {
                    // 失敗
                    // エラーダイアログ表示後、1つ前の画面に戻します。
                    showErrorDialog(R.string.dialog_connection_error, result, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Pops this screen once the user confirms, returning to the previous
                            // screen instead of retrying here.
                            FragmentUtil.closeFragment(fragmentManager);
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                // エラーダイアログを出して1つ前の画面に戻します。
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.dialog_network_error, null, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        FragmentUtil.closeFragment(fragmentManager);
                    }
                });
            }

            @Override
            public void onError(BaseResponse result) {
                // エラーダイアログを出して1つ前の画面に戻します。
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.dialog_connection_error, result, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        FragmentUtil.closeFragment(fragmentManager);
                    }
                });
            }
        };

        viewModel.setStatus(ConnectionStatus.CONNECTING);
        viewModel.requestMemberUpdate(member, callback);
    }

    @Override
    protected void setup() {
        /////////////////////////////////////////////////
        //ヘッダー制御
        /////////////////////////////////////////////////
        setHeaderTitle(R.string.passcode_title);
        hideMenuAndCloseButton();
        /////////////////////////////////////////////////

        member = gson.fromJson(json, RequestMemberUpdate.class);

        // Runs after member is parsed; with status back at 0, focus changes do nothing until the
        // first register tap.
        status = 0;

        /////////////////////////////////////////////////
        // 登録番号
        /////////////////////////////////////////////////
        memberId = CryptUtil.get("KEY_MEMBER_ID");
        // An empty or missing stored ID hides the label; otherwise registration_number is
        // formatted with the ID read from KEY_MEMBER_ID, the key PrepareFragment.saveCode writes.
        if (TextUtils.isEmpty(memberId)) {
            tvMemberNumber.setVisibility(View.GONE);
        } else {
            tvMemberNumber.setVisibility(View.VISIBLE);
            tvMemberNumber.setText(getString(R.string.registration_number, memberId));
        }
    }

    /**
     * キーボードを隠す
     */
    private void hideKeyboard() {
        // キーボード閉じる
        frame.requestFocus();

        // Focus moves to frame first, then the listener, if one is attached, receives the value
        // 1000.
        if (mListener != null) {
            mListener.onFragmentInteraction(1000);
        }
    }

    private boolean startValidation() {

        boolean result = false;

        // 認証コード
        passCode = etPassCode.getText().toString();
        // Only the length is checked: "12345" fails, giving status 2 and the error frame, while
        // "123456" or "abc123" passes with status 1.
        if (!TextUtils.isEmpty(passCode) && passCode.length() == 6) {
            etPassCode.setBackgroundResource(R.drawable.frame_form);
            result = true;
        } else {
            etPassCode.setBackgroundResource(R.drawable.frame_form_error);
            result = false;
        }

        // Status is written on every call, so a later failing check turns an earlier 1 back into
        // 2.
        if (result) {
            // 認証コードの入力に不備が無かった場合
            status = 1;
        } else {
            // 認証コードに不備があった。
            status = 2;
        }

        return result;
    }

    private void updateValidation() {
        // Before any register tap the field is left unmarked, so focusing and leaving an empty
        // field shows no error.
        if (status == 0) {
            return;
        }
        startValidation();
    }

    /**
     * ホーム画面へ遷移
     */
    private void openMain() {
        MainFragment fragment = MainFragment.newInstance(Const.getHome());

        // Every fragment is closed before MainFragment is added, so going back from home does not
        // return into this flow.
        FragmentUtil.closeAllFragments(fragmentManager);
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, MainFragment.TAG);
    }

    private void showFormErrorDialog() {
        // Dismisses a dialog that is still showing so only one is visible at a time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Not cancelable, so the user has to press OK; the OK handler does nothing beyond closing
        // it.
        dialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.passcode_error)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .cancelable(false)
                .show();
    }

    void onClickRegistration() {
        // startValidation also stores passCode, so the field is read once and that same text is
        // sent.
        if (startValidation()) {
            requestActivateCheck(passCode);
        } else {
            showFormErrorDialog();
        }
    }

    void onEditTextFocusChanged(boolean hasFocus) {
        updateValidation();
    }
}
