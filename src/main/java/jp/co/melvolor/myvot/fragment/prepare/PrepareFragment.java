/*
 * Asks whether the user has a card and an account and routes by the four combinations: to login,
 * to registration, or, with a card, to a CODE_128 barcode scan. Radio listeners record card and
 * account as 1 for yes and 2 for no; onClickNext checks both are answered and goToNext maps them
 * to registrationType. With a card, the listener is asked to handle camera permission and
 * cameraPermission receives the outcome, opening the scanner or a settings dialog. A scan that
 * passes validate is sent for logging and used for a member lookup by its last 14 characters,
 * which leads to registration, login or an invalid-member dialog; lookup errors reopen the
 * scanner.
 */
package jp.co.melvolor.myvot.fragment.prepare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.orhanobut.logger.Logger;

import java.util.regex.Pattern;

import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.common.StringUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;
import jp.co.melvolor.myvot.fragment.login.LoginFragment;
import jp.co.melvolor.myvot.fragment.registration.RegistrationFragment;
import jp.co.melvolor.myvot.model.request.RequestMemberInfo;
import jp.co.melvolor.myvot.model.response.BaseResponse;
import jp.co.melvolor.myvot.model.response.MemberInfo;
import jp.co.melvolor.myvot.viewmodel.ConnectionStatus;
import jp.co.melvolor.myvot.viewmodel.MainViewModel;
import jp.co.melvolor.myvot.viewmodel.MyvotCallback;

public class PrepareFragment extends MenuFragment {
    public static final String TAG = "PrepareFragment";

    // UI
    TextView tvScanBarcode;
    RadioButton rbCardYes;
    RadioButton rbCardNo;
    RadioButton rbAccountYes;
    RadioButton rbAccountNo;
    TextView tvErrorMessage;

    /**
     * Registered in onCreate because registerForActivityResult has to be called before the
     * fragment is started; its callback receives each scan result.
     */
    private ActivityResultLauncher<ScanOptions> barcodeLauncher;

    private MainViewModel viewModel;

    /**
     * Holds the permission dialog so that showing a new one first dismisses the old one.
     */
    private MaterialDialog dialog;

    // 1〜4: カード・アカウントの組み合わせ
    private int registrationType = 0;

    // 0: 未選択, 1: あり, 2: なし
    private int card = 0;
    /**
     * Set only by the radio listeners and never reset to 0, so once a question is answered its
     * value stays 1 or 2.
     */
    private int account = 0;

    public static PrepareFragment newInstance() {
        PrepareFragment fragment = new PrepareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PrepareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // バーコード読み込み時の値を取得
        barcodeLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    // Three outcomes: decoded text goes to onBarcodeScanSuccess; no text and no
                    // intent counts as the user backing out and is only logged; no text with an
                    // intent counts as a failure and shows a toast.
                    if (result.getContents() != null) {
                        onBarcodeScanSuccess(result.getContents());
                    } else {
                        if (result.getOriginalIntent() == null) {
                            onBarcodeScanCancelled();
                        } else {
                            onBarcodeScanFailed();
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateFragment(R.layout.fragment_prepare, inflater, container);

        /////////////////////////////////////////////////
        // UI
        /////////////////////////////////////////////////
        tvScanBarcode = view.findViewById(R.id.tv_scan_barcode);
        // The scan hint stays hidden until "card: yes" is chosen.
        tvScanBarcode.setVisibility(View.INVISIBLE);
        rbCardYes = view.findViewById(R.id.rb_card_yes);
        rbCardYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // onCheckedChanged also fires when a button is unchecked; only the checked event
                // writes card, so it holds whichever option was picked last.
                if (isChecked) {
                    card = 1;
                    tvScanBarcode.setVisibility(View.VISIBLE);
                }
                // Hides the "answer both" error as soon as both questions have answers, without
                // waiting for another Next tap.
                if ((card != 0) && (account != 0)) {
                    tvErrorMessage.setVisibility(View.GONE);
                }
            }
        });
        rbCardNo = view.findViewById(R.id.rb_card_no);
        rbCardNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    card = 2;
                    // Picking no card hides the scan hint again.
                    tvScanBarcode.setVisibility(View.INVISIBLE);
                }
                if ((card != 0) && (account != 0)) {
                    tvErrorMessage.setVisibility(View.GONE);
                }
            }
        });
        rbAccountYes = view.findViewById(R.id.rb_account_yes);
        rbAccountYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    account = 1;
                }
                if ((card != 0) && (account != 0)) {
                    tvErrorMessage.setVisibility(View.GONE);
                }
            }
        });
        rbAccountNo = view.findViewById(R.id.rb_account_no);
        rbAccountNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    account = 2;
                }
                if ((card != 0) && (account != 0)) {
                    tvErrorMessage.setVisibility(View.GONE);
                }
            }
        });
        // Looked up after the listeners are attached; they only read it when a button is toggled,
        // which happens after onCreateView has returned.
        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        view.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickNext();
            }
        });
        /////////////////////////////////////////////////

        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        // setup hides tvErrorMessage, so the lookups above must be done first.
        setup();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receives the permission outcome: granted launches the scanner at once, denied shows a dialog
     * that can open the app's settings.
     */
    public void cameraPermission(boolean granted) {
        // カメラパーミッションが許可された場合は、すぐにバーコード読み取りを開始
        if (granted) {
            openCamera(registrationType);
        } else {
            showCameraPermissionError();
        }
    }

    @Override
    protected void setup() {
        /////////////////////////////////////////////////
        //ヘッダー制御
        /////////////////////////////////////////////////
        hideHeaderTitle();
        hideMenuAndCloseButton();
        /////////////////////////////////////////////////

        tvErrorMessage.setVisibility(View.GONE);
    }

    /**
     * Called only from onClickNext once card and account are both nonzero, so each else branch
     * covers the value 2: card 1 with account 2 gives type 2, and card 2 with account 1 gives type
     * 3.
     */
    private void goToNext() {
        // まずカードの有無によって分岐させる
        if (card == 1) {
            if (account == 1) {
                // カードあり、アカウントあり
                registrationType = 1;
            } else {
                // カードあり、アカウントなし
                registrationType = 2;
            }
        } else {
            if (account == 1) {
                // カードなし、アカウントあり
                registrationType = 3;
            } else {
                // カードなし、アカウントなし
                registrationType = 4;
            }
        }

        // Types 1 and 2 both need a scan, so they share the permission request; 3 and 4 navigate
        // directly without the camera.
        switch (registrationType) {
            case 1:
            case 2:
                // バーコードを読み取る為のカメラパーミッションチェック
                if (mListener != null) {
                    // The permission step goes to the listener with the value 1002; the scanner
                    // itself is launched only from cameraPermission and from the lookup failure
                    // dialogs.
                    mListener.onFragmentInteraction(1002);
                }
                break;
            case 3:
                // ログイン画面へ遷移
                openLogin();
                break;
            case 4:
                // 会員登録へ遷移
                openRegistration();
                break;
        }
    }

    /**
     * バーコードの読み取りを開始
     */
    private void openCamera(int type) {
        ScanOptions options = new ScanOptions();
        // Limits scanning to CODE_128; the decoded text is still checked by validate afterwards.
        options.setDesiredBarcodeFormats("CODE_128");
        barcodeLauncher.launch(options);
    }

    /**
     * ログインへ遷移
     */
    private void openLogin() {
        LoginFragment fragment = LoginFragment.newInstance();
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, LoginFragment.TAG);
    }

    /**
     * 会員登録へ遷移
     */
    private void openRegistration() {
        RegistrationFragment fragment = RegistrationFragment.newInstance();

        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, RegistrationFragment.TAG);
    }

    private void showCameraPermissionError() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Not cancelable; the negative button only closes it and leaves the user on this screen.
        dialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.camera_permission_error)
                .positiveText(R.string.camera_setting)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Builds a package: URI so the system settings open on this app's details
                        // page, where the camera permission can be granted.
                        String packageName = "package:" + getActivity().getPackageName();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse(packageName));
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .cancelable(false)
                .show();
    }

    private void requestMemberInfo(RequestMemberInfo info) {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse result) {
                viewModel.setStatus(ConnectionStatus.DONE);
                // The cast relies on requestMemberInfo delivering a MemberInfo to onSuccess.
                MemberInfo memberInfo = (MemberInfo) result;
                if (memberInfo.isSuccess()) {
                    // New-member is tested before invalid-member, so a new member goes to
                    // registration even if isInvalidMember is also true; the ID passed on comes
                    // from the reply, not from the scanned text.
                    if (memberInfo.isNewMember()) {
                        // 新規会員の場合、ダイアログ表示後に登録画面に遷移
                        showRegistration(memberInfo.getMemberId());
                    } else {
                        // An invalid member only gets an OK dialog and stays here; any other
                        // existing member goes to login with the email from the reply.
                        if (memberInfo.isInvalidMember()) {
                            // 有効会員でない場合、ダイアログ表示
                            showInvalidMember();
                        } else {
                            // 会員の場合、ログイン画面に遷移する
                            openLogin(memberInfo.getEmail());
                        }
                    }
                } else {
                    // 失敗
                    showErrorDialog(R.string.dialog_connection_error, result, new MaterialDialog.SingleButtonCallback() {
                        // Each failure path resets the status and, once the dialog is confirmed,
                        // relaunches the scanner so the user can scan again without answering the
                        // questions again.
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // 成功しなかった場合には、バーコード読み取りから再チャレンジ
                            openCamera(registrationType);
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                // エラーダイアログを出す
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.dialog_network_error, null, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // 成功しなかった場合には、バーコード読み取りから再チャレンジ
                        openCamera(registrationType);
                    }
                });
            }

            @Override
            public void onError(BaseResponse result) {
                // エラーダイアログを出す
                viewModel.setStatus(ConnectionStatus.DONE);
                showErrorDialog(R.string.dialog_connection_error, result, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // 成功しなかった場合には、バーコード読み取りから再チャレンジ
                        openCamera(registrationType);
                    }
                });
            }
        };

        viewModel.setStatus(ConnectionStatus.CONNECTING);
        viewModel.requestMemberInfo(info, callback);
    }

    /**
     * The callback only logs, so this request's result never affects navigation.
     */
    private void requestBarcode(String barcode) {
        // 結果はログ出力のみ
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse result) {
                Logger.v("requestBarcode: onSuccess:" + result);
            }

            @Override
            public void onFailure() {
                Logger.v("requestBarcode: onFailure");
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.v("requestBarcode: onError:" + result);
            }
        };

        viewModel.setStatus(ConnectionStatus.CONNECTING);
        // Sent just before requestMemberInfo without waiting, so the two requests run
        // independently.
        viewModel.requestBarcode(barcode, callback);
    }

    /**
     * Writes KEY_MEMBER_ID, the key PassCodeFragment reads to show the registration number.
     */
    private void saveCode(String code) {
        CryptUtil.save("KEY_MEMBER_ID", code);
    }

    /**
     * ログインへ遷移する
     */
    private void openLogin(String email) {
        // This overload fills in login with the email from the member lookup; the no-argument
        // openLogin serves the manual no-card path.
        LoginFragment fragment = LoginFragment.newInstance(email);

        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, LoginFragment.TAG);
    }

    /**
     * 新規会員登録へ遷移する
     */
    private void openRegistration(String code) {
        // Opens registration with the member ID from the lookup, unlike the no-argument version
        // used when there is neither card nor account.
        RegistrationFragment fragment = RegistrationFragment.newInstance(code);
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, RegistrationFragment.TAG);
    }

    /**
     * "ABC12345678901234" and "ABC 12345678901234" match; lowercase letters, a 13-digit run or any
     * trailing character make it fail.
     */
    private boolean validate(String value) {
        // アルファベット大文字3文字の後に空白あるともないとも、数値14文字
        return Pattern.compile("^[A-Z]{3}\\s?\\d{14}$").matcher(value).matches();
    }

    /**
     * 会員登録ダイアログ
     */
    private void showRegistration(String code) {
        // The registration screen opens only after the user confirms the dialog.
        showOkDialog(R.string.dialog_need_registration, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // 新規会員登録画面へ
                openRegistration(code);
            }
        });
    }

    /**
     * 無効な会員情報メッセージダイアログ
     */
    private void showInvalidMember() {
        // With a null callback, confirming only closes the dialog.
        showOkDialog(R.string.dialog_invalid_member, null);
    }

    private void onBarcodeScanSuccess(String contents) {
        Logger.v("BARCODE:" + contents);

        // Given the pattern, the last 14 characters of any accepted scan are exactly the digit
        // run, whether or not a space comes before it.
        if (validate(contents)) {
            // バーコードを判断する
            requestBarcode(contents);

            // 取得した会員コードの情報を取得する
            RequestMemberInfo info = new RequestMemberInfo(StringUtil.substringRight(contents, 14));
            // Both requests are in flight at once; only this lookup's callbacks decide where the
            // user goes next.
            requestMemberInfo(info);
        } else {
            // スキャン失敗時
            onBarcodeScanFailed();
        }
    }

    private void onBarcodeScanCancelled() {
        Logger.v("BARCODE: CANCEL");
    }

    private void onBarcodeScanFailed() {
        Logger.v("BARCODE: FAILURE");
        // Shown both when the scanner reports a failure and when decoded text fails validate.
        Toast.makeText(getActivity(), R.string.camera_invalid_number, Toast.LENGTH_SHORT).show();
    }

    void onClickNext() {
        // Both answers must be nonzero; otherwise the error line is shown and nothing else
        // happens.
        if ((card != 0) && (account != 0)) {
            tvErrorMessage.setVisibility(View.GONE);
            goToNext();
        } else {
            tvErrorMessage.setVisibility(View.VISIBLE);
        }
    }
}
