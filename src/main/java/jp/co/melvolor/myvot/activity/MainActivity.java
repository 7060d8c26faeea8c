/*
 * Hosts the app's fragment container: it picks the first screen from stored setup and sign-in
 * state, then carries out actions that its fragments request through integer codes. In onCreate it
 * observes the view model's connection status, so a spinner shows while the status is CONNECTING
 * and hides for any other status. onStart replays the latest status. Camera permission results go
 * to the prepare fragment, and top-page and agreement requests go to the main fragment; both are
 * found by tag. Logout clears stored auth data and every fragment, then starts the prepare screen
 * again.
 */
package jp.co.melvolor.myvot.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.Const;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;
import jp.co.melvolor.myvot.fragment.barcode.BarcodeFragment;
import jp.co.melvolor.myvot.fragment.login.LoginFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.fragment.prepare.PrepareFragment;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;
import jp.co.melvolor.myvot.viewmodel.ConnectionStatus;
import jp.co.melvolor.myvot.viewmodel.MainViewModel;

public class MainActivity extends AppCompatActivity
        implements BarcodeFragment.OnFragmentInteractionListener, MenuFragment.OnFragmentInteractionListener {
    public static final String TAG = "MainActivity";

    /**
     * Used for every tag lookup, so each fragment must be added under its own TAG for the handlers
     * below to find it.
     */
    private FragmentManager fragmentManager;
    private MainViewModel viewModel;
    private Observer<ConnectionStatus> observer;
    private SharedPreferences sp;

    /**
     * Holds the current exit-confirmation dialog; showProgress checks it so the spinner is never
     * stacked over it.
     */
    private MaterialDialog dialog;
    /**
     * Built once in setup and reused for every CONNECTING status instead of creating a new dialog
     * each time.
     */
    private MaterialDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        sp = BaseApplication.getAppPreferences();
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        // Kept in a field so onDestroy can remove this same instance.
        observer = new Observer<ConnectionStatus>() {
            @Override
            public void onChanged(@Nullable ConnectionStatus connectionStatus) {
                onConnectionStatusChanged(connectionStatus);
            }
        };
        viewModel.statusLiveData().observe(this, observer);

        // LiveData only delivers to an observer once the owner is started, so setup still runs
        // before any status reaches showProgress, which needs the dialog built here.
        setup();

        // Choosing the first screen: when the flag is true and the token, email and password are
        // all non-empty, the main screen opens; when the flag is true but any of the three is
        // empty, the login screen opens; when the flag is false or missing, the prepare screen
        // opens whatever is stored.
        if (sp.getBoolean("KEY_FINISH_PREPARE", false)) {
            String authToken = CryptUtil.get("KEY_AUTH_TOKEN");
            String email = CryptUtil.get("KEY_EMAIL");
            String password = CryptUtil.get("KEY_PASSWORD");
            if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                openLogin();
            } else {
                openMain();
            }
        } else {
            openPrepare();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the latest status directly on each start; the null check covers the case where
        // nothing has been posted yet.
        ConnectionStatus status = viewModel.statusLiveData().getValue();
        if (status != null) {
            onConnectionStatusChanged(status);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewModel.statusLiveData().removeObserver(observer);
        // Open dialogs go with the activity, so their windows don't outlive it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        hideProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1000 is handled, the code requestCameraPermission uses. An empty grantResults
        // array, as from an interrupted request, is reported as denied.
        switch (requestCode) {
            case 1000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendResultCameraPermission(true);
                } else {
                    sendResultCameraPermission(false);
                }
                break;
        }
    }

    /**
     * Back never pops fragments here; it always asks whether to close the app.
     */
    @Override
    public void onBackPressed() {
        showAppFinishDialog();
    }

    /**
     * Every status other than CONNECTING hides the spinner.
     */
    private void onConnectionStatusChanged(ConnectionStatus status) {
        switch (status) {
            case CONNECTING:
                showProgress();
                break;

            default:
                hideProgress();
                break;
        }
    }

    private void setup() {
        // The spinner is indeterminate and not cancelable, so only a status change or onDestroy
        // removes it.
        progress = new MaterialDialog.Builder(MainActivity.this)
                .content(R.string.dialog_connecting)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    private void hideKeyboard() {
        // When no view has focus there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void openPrepare() {
        PrepareFragment fragment = PrepareFragment.newInstance();
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, PrepareFragment.TAG);
    }

    private void openMain() {
        MainFragment fragment = MainFragment.newInstance(Const.getHome());
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, MainFragment.TAG);
    }

    private void openLogin() {
        LoginFragment fragment = LoginFragment.newInstance();
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, LoginFragment.TAG);
    }

    private void openTopPage() {
        // Does nothing if the main fragment was never added, for example while the prepare or
        // login screen is shown.
        MainFragment fragment = (MainFragment) fragmentManager.findFragmentByTag(MainFragment.TAG);
        if (fragment != null) {
            fragment.loadTopPage();
        }
    }

    /**
     * Auth data is cleared first, so nothing stored survives the return to setup. The main
     * fragment's cache is cleared before closeAllFragments, while the tag lookup can still find
     * it.
     */
    private void logout() {
        BaseApplication.clearAuthData();
        MainFragment fragment = (MainFragment) fragmentManager.findFragmentByTag(MainFragment.TAG);
        if (fragment != null) {
            fragment.clearCache();
        }
        FragmentUtil.closeAllFragments(fragmentManager);
        openPrepare();
    }

    private void checkCameraPermission() {
        // An already granted permission is reported at once, with no system prompt.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            sendResultCameraPermission(true);
        } else {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // The system answer arrives in onRequestPermissionsResult under request code 1000.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1000);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1000);
        }
    }

    private void sendResultCameraPermission(boolean isGranted) {
        // The result is dropped if the prepare fragment is no longer attached.
        PrepareFragment fragment = (PrepareFragment) fragmentManager.findFragmentByTag(PrepareFragment.TAG);
        if (fragment != null) {
            fragment.cameraPermission(isGranted);
        }
    }

    private void showProgress() {
        // While the exit dialog is open the spinner is not shown.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        progress.show();
    }

    private void hideProgress() {
        progress.dismiss();
    }

    private void requestAgreementRegister() {
        MainFragment fragment = (MainFragment) fragmentManager.findFragmentByTag(MainFragment.TAG);
        if (fragment != null) {
            fragment.registerAgreement();
        }
    }

    private void finishAgreementRegister() {
        FragmentUtil.closeFragment(fragmentManager, SubFragment.TAG);

    }

    /**
     * Any open dialog is dismissed first, so only one exit prompt exists. OK finishes the
     * activity, while Cancel, back or an outside tap just closes the prompt.
     */
    private void showAppFinishDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new MaterialDialog.Builder(this)
                .content(R.string.dialog_finish_app)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        MainActivity.this.finish();
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .cancelable(true)
                .show();
    }

    @Override
    public void onFragmentInteraction(int code) {
        // Codes: 1002 checks the camera permission, 1003 reloads the top page, 2002 registers the
        // agreement, 2003 closes the sub screen, 1000 hides the keyboard, and 1001 hides the
        // keyboard and logs out. Unknown codes are ignored.
        switch (code) {
            case 1002:
                checkCameraPermission();
                break;
            case 1003:
                openTopPage();
                break;
            case 2002:
                requestAgreementRegister();
                break;
            case 2003:
                finishAgreementRegister();
                break;
            case 1000:
                hideKeyboard();
                break;
            case 1001:
                hideKeyboard();
                logout();
                break;
        }
    }
}
