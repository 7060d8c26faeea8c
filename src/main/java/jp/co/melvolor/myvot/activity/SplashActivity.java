/*
 * Runs a chain of server checks at launch and opens MainActivity only when the chain completes.
 * The steps run in a fixed order: alive, service status, app version, API key, token issue or
 * update, then agreement. The API key step is skipped when a key is already stored, and each
 * step's success callback starts the next. A failed or rejected step shows a non-cancelable retry
 * dialog, which restarts from the connectivity check. Maintenance, version and new-agreement
 * replies branch to their own dialogs or screen. One shared dialog field means each new dialog
 * replaces the last, and a status observer shows a spinner while a request is CONNECTING.
 */
package jp.co.melvolor.myvot.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.common.NetworkUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;
import jp.co.melvolor.myvot.model.response.Agreement;
import jp.co.melvolor.myvot.model.response.BaseResponse;
import jp.co.melvolor.myvot.model.response.Service;
import jp.co.melvolor.myvot.viewmodel.ConnectionStatus;
import jp.co.melvolor.myvot.viewmodel.MyvotCallback;
import jp.co.melvolor.myvot.viewmodel.SplashViewModel;

public class SplashActivity extends AppCompatActivity implements MenuFragment.OnFragmentInteractionListener {
    public static final String TAG = "SplashActivity";

    private FragmentManager fragmentManager;
    private SplashViewModel viewModel;
    private Observer<ConnectionStatus> observer;
    private SharedPreferences sp;
    /**
     * Gson instance created in onCreate.
     */
    private Gson gson;

    /**
     * The single dialog slot shared by the retry, maintenance and version dialogs; each of them
     * dismisses the one already showing before replacing it.
     */
    private MaterialDialog dialog;
    private MaterialDialog progress;

    /**
     * Looked up with findViewById in onCreate; setup then writes the version into it.
     */
    TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        tvVersion = findViewById(R.id.tv_version);
        ButterKnife.bind(this);

        gson = new Gson();
        fragmentManager = getSupportFragmentManager();
        sp = BaseApplication.getAppPreferences();
        viewModel = ViewModelProviders.of(this).get(SplashViewModel.class);
        observer = new Observer<ConnectionStatus>() {
            @Override
            public void onChanged(@Nullable ConnectionStatus connectionStatus) {
                onConnectionStatusChanged(connectionStatus);
            }
        };
        viewModel.statusLiveData().observe(this, observer);

        // setup runs before startChecking, so the version label and spinner dialog already exist
        // when the first request starts.
        setup();
        startChecking();
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    }

    /**
     * Back is ignored, so the user cannot leave the splash while checks or their dialogs are
     * pending.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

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

    /**
     * First step of the chain; any success moves on to the service check, whatever the response
     * says.
     */
    private void requestAlive() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                requestService();
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestAlive(callback);
    }

    private void requestService() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                // Maintenance is checked only when the reply is not a success. A failed reply
                // without the maintenance flag falls back to the generic retry dialog, which shows
                // the server's message if it has one.
                Service service = (Service) base;
                if (service.isSuccess()) {
                    requestAppVer();
                } else {
                    if (service.isMaintenance()) {
                        showMaintenanceDialog(service);
                    } else {
                        showRetryDialog(R.string.dialog_connection_error, base);
                    }
                }
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestService(callback);
    }

    private void requestAppVer() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                if (base.getStatus().equals("1")) {
                    requestTokenKey();
                } else if (base.getStatus().equals("0")) {
                    showNewVersionDialog();
                } else if (base.getStatus().equals("2")) {
                    showNewVersionAndCloseDialog();
                } else {
                    showRetryDialog(R.string.dialog_connection_error, base);
                }
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestAppVer(callback);
    }

    private void requestTokenKey() {
        String key = CryptUtil.get("KEY_API_KEY");
        String token = CryptUtil.get("KEY_AUTH_TOKEN");
        // Routing by stored values: with a key and no token, a new token is issued; with both, the
        // token is updated; with no key, a key is fetched first. A freshly fetched key always
        // leads to issuing a token, never to an update.
        if (!TextUtils.isEmpty(key)) {
            if (TextUtils.isEmpty(token)) {
                requestTokenIssue();
            } else {
                requestTokenUpdate();
            }
            return;
        }

        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                if (base.isSuccess()) {
                    requestTokenIssue();
                } else {
                    showRetryDialog(R.string.dialog_connection_error, base);
                }
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestTokenKey(callback);
    }

    private void requestTokenIssue() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                // On success the chain continues to the agreement check.
                if (base.isSuccess()) {
                    requestAgreement();
                } else {
                    showRetryDialog(R.string.dialog_connection_error, base);
                }
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestTokenIssue(callback);
    }

    private void requestTokenUpdate() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                // A successful update continues exactly as a new issue does, to the agreement
                // check.
                if (base.isSuccess()) {
                    requestAgreement();
                } else {
                    showRetryDialog(R.string.dialog_connection_error, base);
                }
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestTokenUpdate(callback);
    }

    private void requestAgreement() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                // isSuccess is tested first, so a reply that is both a success and marked as
                // having a new agreement goes straight to the main screen. A new agreement opens
                // the agreement page, and anything else shows the retry dialog.
                Agreement data = (Agreement) base;
                if (data.isSuccess()) {
                    openTutorial();
                } else if (data.hasNewAgreement()) {
                    openAgreement();
                } else {
                    showRetryDialog(R.string.dialog_connection_error, base);
                }
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestAgreement(callback);
    }

    private void requestAgreementRegister() {
        // Starts when the agreement page sends code 2002; on success the main screen opens.
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse base) {
                if (base.isSuccess()) {
                    openTutorial();
                } else {
                    showRetryDialog(R.string.dialog_connection_error, base);
                }
            }

            @Override
            public void onFailure() {
                showRetryDialog(R.string.dialog_network_error, null);
            }

            @Override
            public void onError(BaseResponse base) {
                showRetryDialog(R.string.dialog_connection_error, base);
            }
        };
        viewModel.requestAgreementRegister(callback);
    }

    private void setup() {
        // The label reads "Ver." followed by the application's version name.
        tvVersion.setText("Ver." + BaseApplication.getVersionName());
        progress = new MaterialDialog.Builder(SplashActivity.this)
                .content(R.string.dialog_connecting)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    private void startChecking() {
        // Offline devices get the retry dialog without any request. Every retry button comes back
        // here, so a failure at any step restarts the whole chain from the alive check, not from
        // the failed step.
        if (NetworkUtil.isOnline(this)) {
            requestAlive();
        } else {
            showRetryDialog(R.string.dialog_network_error, null);
        }
    }

    /**
     * The text is filled with the service's reason and formatted end time. OK repeats only the
     * service check, not the alive check, and the dialog cannot be dismissed any other way.
     */
    private void showMaintenanceDialog(Service service) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new MaterialDialog.Builder(SplashActivity.this)
                .title(R.string.dialog_maintenance_title)
                .content(getString(R.string.dialog_maintenance_body, service.getReason(), service.getFormattedTo()))
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        requestService();
                    }
                })
                .cancelable(false)
                .show();
    }

    private void openMaintenance() {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.yahoo.co.jp")));
        finish();
    }

    /**
     * The only action opens the store listing, so the launch never continues past this dialog.
     */
    private void showNewVersionDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new MaterialDialog.Builder(SplashActivity.this)
                .title(R.string.dialog_new_version_title)
                .content(R.string.dialog_new_version_body)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openNewVersion();
                    }
                })
                .cancelable(false)
                .show();
    }

    private void showNewVersionAndCloseDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new MaterialDialog.Builder(SplashActivity.this)
                .title(R.string.dialog_new_version_and_close_title)
                .content(R.string.dialog_new_version_and_close_body)
                .positiveText(R.string.dialog_close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Stores the current time in whole seconds (12345678 ms becomes 12345).
                        // commit writes it synchronously before the chain resumes at the API key
                        // step.
                        BaseApplication.getAppEditor().putLong("KEY_TIMESTAMP_SHOWING_VERSION_UP_ALERT", System.currentTimeMillis() / 1000).commit();
                        requestTokenKey();
                    }
                })
                .cancelable(false)
                .show();
    }

    private void openNewVersion() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.melvolor.myvot&hl=ja"));
        // The intent is bound to the Play Store app's package, so the listing opens there rather
        // than in a browser.
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    private void openAgreement() {
        // Adds the agreement page over the container. Its choices come back through
        // onFragmentInteraction as 2001 or 2002.
        SubFragment fragment = SubFragment.newInstance(4);
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, SubFragment.TAG);
    }

    private void openTutorial() {
        // No tutorial screen is shown; this goes straight to the main screen.
        goToMain();
    }

    private void goToMain() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // finish removes the splash, so back from MainActivity cannot return into the check chain.
        finish();
    }

    private void showRetryDialog(int message, BaseResponse base) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Message choice: without a response the resource text is used, as it is when the response
        // carries no error message. Otherwise the server's message replaces the resource text.
        String defaultMessage = getString(message);
        String errorMessage;
        if (base == null) {
            errorMessage = defaultMessage;
        } else {
            errorMessage = base.getErrorMessage() == null ? defaultMessage : base.getErrorMessage();
        }

        dialog = new MaterialDialog.Builder(SplashActivity.this)
                .content(errorMessage)
                .positiveText(R.string.dialog_retry)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startChecking();
                    }
                })
                .cancelable(false)
                .show();
    }

    private void showProgress() {
        // The spinner is not shown while a retry, maintenance or version dialog is open, so it
        // never covers their buttons.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        progress.show();
    }

    private void hideProgress() {
        // Called for every non-CONNECTING status; dismissing a dialog that is not showing has no
        // effect.
        progress.dismiss();
    }

    @Override
    public void onFragmentInteraction(int code) {
        // Code 2001 opens the main screen with no request. Code 2002 registers the agreement first
        // and moves on only if the server reports success. Other codes are ignored.
        switch (code) {
            case 2001:
                goToMain();
                break;
            case 2002:
                requestAgreementRegister();
                break;
        }
    }
}
