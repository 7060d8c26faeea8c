/*
 * Login screen that checks an email and password and requests member info through the
 * activity-scoped MainViewModel; on success it replaces the fragment stack with the main screen.
 * The two factories create either a blank, editable form or one with a fixed, pre-filled login id.
 * onCreate reads those arguments, and onCreateView inflates the view through inflateFragment,
 * wires the focus, editor, back-key and touch listeners, and then calls setup to apply the header,
 * the login-only menu and the state of the id field. The validation status stays 0 until the first
 * login tap; after that, each focus change on either field re-validates and refreshes the red
 * error frames.
 */
package jp.co.melvolor.myvot.fragment.login;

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

import com.google.gson.Gson;

import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.Const;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.common.StringUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.model.request.RequestMemberInfo;
import jp.co.melvolor.myvot.model.response.BaseResponse;
import jp.co.melvolor.myvot.view.CustomEditText;
import jp.co.melvolor.myvot.viewmodel.ConnectionStatus;
import jp.co.melvolor.myvot.viewmodel.MainViewModel;
import jp.co.melvolor.myvot.viewmodel.MyvotCallback;

/**ログイン画面*/
public class LoginFragment extends MenuFragment {

    public static final String TAG = "LoginFragment";

    /**
     * Argument keys shared by the factories and onCreate.
     */
    private static final String LOGIN = "LOGIN";
    private static final String EDITABLE = "EDITABLE";

    /**
     * Filled from the arguments in onCreate, then overwritten from the field on every validation.
     */
    private String login;           //ログインID
    private String password;        //パスワード
    private boolean editable;       //入力可能

    private Gson gson;             //Gsonインスタンス

    /**
     * Focus changes re-validate only while this is non-zero, so errors are not shown before the
     * user has tried to log in.
     */
    private int status = 0;        //フォームバリデーションステータス 0:不明 1:有効 2:無効

    /**
     * Scoped to the activity, so the connection status it holds is shared with the activity and
     * any fragment that asks for the same scope.
     */
    private MainViewModel viewModel;

    LinearLayout frame;       //背景エリア
    CustomEditText etAccount; //アカウント入力フォーム
    CustomEditText etPassword; //パスワード入力フォーム
    TextView tvErrorMessage; //エラーメッセージ

    public LoginFragment() { }

    /**
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        // Blank login id and an editable field.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(LOGIN, "");
        args.putBoolean(EDITABLE, true);
        fragment.setArguments(args);
        return fragment;
    }

    public static LoginFragment newInstance(String login) {
        // Pre-filled login id; setup disables the field and removes its frame.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(LOGIN, login);
        args.putBoolean(EDITABLE, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, login stays null and editable stays false.
        if (getArguments() != null) {
            login = getArguments().getString(LOGIN, "");
            editable = getArguments().getBoolean(EDITABLE, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first, because it creates the header and menu fields that setup uses later.
        View v = inflateFragment(R.layout.fragment_login, inflater, container);

        frame = v.findViewById(R.id.frame);

        etAccount = v.findViewById(R.id.et_account);
        etAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onEditTextFocusChanged();
            }
        });
        etPassword = v.findViewById(R.id.et_password);
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onEditTextFocusChanged();
            }
        });

        tvErrorMessage = v.findViewById(R.id.tv_error_message);
        v.findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });

        gson = new Gson();

        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        //OnTouchListener を設定して背景をタップしたらキーボードを隠す
        frame.requestFocus();
        // Returns false so the touch is not consumed; the earlier requestFocus puts focus on the
        // background, so neither field starts focused.
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        //キーボードの完了ボタンが押された場合の処理
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the soft keyboard's Done action, which arrives without a key event, is
                // consumed; anything else returns false and gets default handling.
                if(event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        };

        etAccount.setOnEditorActionListener(listener);
        etPassword.setOnEditorActionListener(listener);

        CustomEditText.OnBackPressedListener backPressedListener = new CustomEditText.OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                // Hides the keyboard on the back key only while the fragment is attached to its
                // host.
                if(mListener != null) hideKeyboard();
            }
        };

        etAccount.setOnBackPressedListener(backPressedListener);
        etPassword.setOnBackPressedListener(backPressedListener);

        // Runs last, once every view it touches has been looked up.
        setup();

        return v;
    }

    //region AppUtil
    private void requestMemberInfo(RequestMemberInfo request) {
        // Every path sets DONE before showing any UI, so the status always leaves CONNECTING
        // whatever the outcome.
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                viewModel.setStatus(ConnectionStatus.DONE);
                // A response that arrives but carries a failure flag shows the server's message,
                // or the connection-error text when the message is null.
                if(response.isSuccess()) {
                    openMain();
                } else {
                    showErrorDialog(R.string.dialog_connection_error, response, null);
                }
            }

            @Override
            public void onFailure() {
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse response) {
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.dialog_connection_error, response, null);
            }
        };
        // CONNECTING is set before the request is sent, so observers see it before any callback
        // can set DONE.
        viewModel.setStatus(ConnectionStatus.CONNECTING);
        viewModel.requestMemberInfo(request, callback);
    }
    //endregion

    @Override
    protected void setup() {
        setHeaderTitle(R.string.login_title);

        setLoginScreen();

        // Resetting to 0 stops focus changes from re-validating until the next login tap.
        status = 0;
        etAccount.setText(login);
        etAccount.setEnabled(editable);
        if(editable) {
            etAccount.setBackgroundResource(R.drawable.frame_form);
        } else {
            // Resource 0 removes the background, so a locked id does not look like an input box.
            etAccount.setBackgroundResource(0);
        }
    }

    //キーボードを隠す
    private void hideKeyboard() {
        // Moving focus to the background takes it from the fields, which also fires their focus
        // listeners; the host then receives 1000 to hide the keyboard.
        frame.requestFocus();
        if(mListener != null) mListener.onFragmentInteraction(1000); //キーボード非表示
    }

    //バリデーション処理
    private boolean startValidation() {

        // Both fields are checked even when the first one fails, so both frames are updated in one
        // pass.
        boolean valid = true;

        //ログインIDチェック
        login = etAccount.getText().toString();
        // Empty text or text that fails StringUtil.isValidEmail marks the field red and fails
        // validation.
        if(TextUtils.isEmpty(login) || !StringUtil.isValidEmail(login)) {
            etAccount.setBackgroundResource(R.drawable.frame_form_error);
            valid = false;
        } else {
            etAccount.setBackgroundResource(R.drawable.frame_form);
        }

        //パスワードチェック
        password = etPassword.getText().toString();
        if(TextUtils.isEmpty(password) || !StringUtil.isValidPassword(password)) {
            etPassword.setBackgroundResource(R.drawable.frame_form_error);
            valid = false;
        } else {
            etPassword.setBackgroundResource(R.drawable.frame_form);
        }

        //バリデーションが完了していればステータスを更新
        if(valid) {
            status = 1;
        } else {
            status = 2;
        }

        return valid;
    }

    //バリデーション表示の更新
    private void updateValidation() {

        // While status is 0 (no login attempt yet), focus changes leave the frames as they are.
        if(status == 0) return;
        startValidation();
    }

    private void openMain() {
        // The main screen starts at Const.getHome(); closeAllFragments runs first, so the login
        // screen is not left beneath it.
        MainFragment f = MainFragment.newInstance(Const.getHome());
        FragmentUtil.closeAllFragments(fragmentManager);
        FragmentUtil.addFragment(fragmentManager, f, R.id.container, MainFragment.TAG);
    }

    //region クリック動作
    //ログインボタン押下時の処理
    void onClickLogin() {
        // Closes the menu before validating, so a dialog never appears over an open menu.
        closeMenu();

        if(startValidation()) {
            //リクエスト情報
            login = etAccount.getText().toString();
            password = etPassword.getText().toString();
            RequestMemberInfo request = new RequestMemberInfo(login, password);
            requestMemberInfo(request);

        } else {
            // With a null response, the dialog shows the login_form_error text.
            showErrorDialog(R.string.login_form_error, null, null);
        }
    }

    //フォームのフォーカス変更時の処理
    void onEditTextFocusChanged() {
        // Both fields share this handler, so leaving or entering either one refreshes both frames.
        updateValidation();
    }

    //endregion
}
