/*
 * Shows the member site in a WebView and checks the account with the server in the background.
 * Each onStart runs a chain through the activity-scoped view model, where each step's success
 * starts the next: alive, service, app version, agreement, then member info. Network or server
 * errors at any step end the chain in an error dialog. The WebView first loads the home URL behind
 * a cover, and the first time the login page finishes loading it runs a script that fills in the
 * stored credentials and submits them. Links to hosts outside the allowed list go to external
 * apps, and JavaScript alert and confirm boxes appear as native dialogs.
 */
package jp.co.melvolor.myvot.fragment.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.Arrays;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.Const;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.common.NetworkUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;
import jp.co.melvolor.myvot.fragment.barcode.BarcodeFragment;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;
import jp.co.melvolor.myvot.model.request.RequestMemberInfo;
import jp.co.melvolor.myvot.model.response.Agreement;
import jp.co.melvolor.myvot.model.response.BaseResponse;
import jp.co.melvolor.myvot.model.response.Service;
import jp.co.melvolor.myvot.viewmodel.ConnectionStatus;
import jp.co.melvolor.myvot.viewmodel.MainViewModel;
import jp.co.melvolor.myvot.viewmodel.MyvotCallback;

/**
 * Menu fragment whose back handling, dialogs and navigation all work on the one WebView; the
 * shared dialog field, listener and fragment manager come from the parent class.
 */
public class MainFragment extends MenuFragment {

    public static final String TAG = "MainFragment";
    /**
     * Argument key under which newInstance stores the URL and onCreate reads it back.
     */
    private static final String URL = "URL";

    WebView webView;
    View cover;
    ImageView btMenu;
    ImageView btMenuClose;

    private MainViewModel viewModel;
    private Gson gson;
    private String url;
    /**
     * Set to true each time the view is created and cleared at the first login page, so the
     * auto-login script runs only once per view.
     */
    private boolean isFirstLoad;

    /**
     * Passes the URL through the arguments Bundle rather than a constructor, because the system
     * recreates fragments with the no-argument constructor and only restores the arguments.
     */
    public static MainFragment newInstance(String url) {
        MainFragment fragment = new MainFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(URL);
        }
    }

    /**
     * Finds the views, sets up the WebView and its two clients, and then calls setup. setup must
     * run last because it loads the home URL, which fires the client callbacks installed here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateFragment(R.layout.fragment_main, inflater, container);
        webView = v.findViewById(R.id.webView);
        cover = v.findViewById(R.id.cover);
        btMenu = v.findViewById(R.id.bt_menu);
        btMenuClose = v.findViewById(R.id.bt_menu_close);
        v.findViewById(R.id.bt_barcode).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBarcode();
            }
        });
        // commit writes the flag synchronously, so it is already stored when this method returns.
        BaseApplication.getAppEditor().putBoolean("KEY_FINISH_PREPARE", true).commit();
        isFirstLoad = true;
        gson = new Gson();
        // Scoped to the activity, so this fragment and any other fragment of the same activity
        // that asks for MainViewModel get the same instance.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);

        //URL以外のコンテンツは外部のアプリで開く
        webView.setWebViewClient(new WebViewClient() {
            // This overload is used on API 24 and later; the string overload below covers older
            // devices. Both apply the same host rule.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String host = request.getUrl().getHost();
                Logger.v("HOST:" + host);
                closeMenu();
                // Returning false lets the WebView load an allowed host itself. For example, a
                // link to a host not in Const.URL_WHITE_LIST is passed to openBrowser, and
                // returning true stops the WebView from loading it.
                if (Arrays.asList(Const.URL_WHITE_LIST).contains(host)) {
                    return false;
                } else {
                    openBrowser(request.getUrl().toString());
                    return true;
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                Logger.v("HOST:" + host);
                closeMenu();

                if (Arrays.asList(Const.URL_WHITE_LIST).contains(host)) {
                    return false;
                } else {
                    //URL以外のコンテンツは外部のアプリで開く
                    openBrowser(url);
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.v("onPageStarted:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.v("onPageFinished:" + url);
                // getPath() is null for some URLs, such as about:blank.
                Logger.v("path:" + Uri.parse(url).getPath());

                // equals is called on the constant, so a null path such as the one from
                // about:blank simply fails the test instead of throwing.
                if ("/sso/login".equals(Uri.parse(url).getPath())) {
                    if (isFirstLoad) {
                        isFirstLoad = false;
                        startLogin();
                    } else {
                        // 2回目以降のログイン画面は履歴を消してそのまま表示する
                        webView.clearHistory();
                        btMenu.setVisibility(View.VISIBLE);
                        cover.setVisibility(View.GONE);
                    }
                } else if (url.startsWith(Const.getHome())){
                    updateHeader();
                    //　HOMEの場合もずっと戻れるのを防ぐ為
                    webView.clearHistory();
                    btMenu.setVisibility(View.VISIBLE);
                    cover.setVisibility(View.GONE);
                } else {
                    btMenu.setVisibility(View.VISIBLE);
                    cover.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        //JavaScriptのポップアップを有効化(alert/confirm)
        webView.setWebChromeClient(new WebChromeClient(){
            // Returning true tells the WebView the app handles the alert. The page's script waits
            // until result.confirm() is called, which is why the dialog cannot be cancelled and
            // can only be closed with its button.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new MaterialDialog.Builder(getActivity())
                        .content(message)
                        .positiveText(R.string.dialog_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                result.confirm();
                            }
                        }).cancelable(false).show();
                return true;
            }

            // Each button resolves the JsResult, OK as true and Cancel as false. cancelable(false)
            // makes sure one of them is always pressed.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new MaterialDialog.Builder(getActivity())
                        .content(message)
                        .positiveText(R.string.dialog_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                result.confirm();
                            }
                        })
                        .negativeText(R.string.dialog_cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                result.cancel();
                            }
                        }).cancelable(false).show();
                return true;
            }


            // Returning false leaves prompt() to the WebView's default handling.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return false;
            }
        });

        setup();
        return v;
    }

    /**
     * Runs the server check chain every time the fragment starts, including when it comes back
     * from the background, not just the first time.
     */
    @Override
    public void onStart() {
        super.onStart();
        startConnecting();
    }

    /**
     * First link of the chain. Any success reply moves on to requestService, whatever its content.
     */
    private void requestAlive() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                requestService();
            }

            @Override
            public void onFailure() {
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse response) {
                showErrorDialog(R.string.dialog_connection_error, response, null);
            }
        };
        viewModel.requestAlive(callback);
    }

    private void requestService() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Service service = (Service) response;
                // Three possible results: success moves on to the version check, maintenance shows
                // the maintenance dialog (whose OK button retries this request), and anything else
                // shows an error.
                if (service.isSuccess()) {
                    requestAppVer();
                } else if (service.isMaintenance()) {
                    showMaintenanceDialog(service);
                } else {
                    showErrorDialog(R.string.dialog_connection_error, response, null);
                }
            }

            @Override
            public void onFailure() {
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse response) {
                showErrorDialog(R.string.dialog_connection_error, response, null);
            }
        };
        viewModel.requestService(callback);
    }

    private void requestAppVer() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                // Status "1" means proceed, "0" forces the update dialog, and "2" means an
                // optional update. Any other value, such as "3", shows a connection error.
                if (response.getStatus().equals("1")) {
                    requestAgreement();
                } else if (response.getStatus().equals("0")) {
                    showNewVersionDialog();
                } else if (response.getStatus().equals("2")) {
                    // For example, on the first "2" reply the stored value is the default 0, so
                    // the dialog appears, and the timestamp is then written. On later "2" replies
                    // the value is no longer zero, so the chain goes straight on to
                    // requestAgreement. The timestamp is rewritten on every "2" reply.
                    if (BaseApplication.getAppPreferences().getLong("KEY_TIMESTAMP_SHOWING_VERSION_UP_ALERT", 0) == 0) {
                        showNewVersionAndCloseDialog();
                    } else {
                        requestAgreement();
                    }
                    // The time is kept in seconds, as SplashActivity stores it, so the optional
                    // notice appears once.
                    BaseApplication.getAppEditor().putLong("KEY_TIMESTAMP_SHOWING_VERSION_UP_ALERT", System.currentTimeMillis() / 1000).commit();
                } else {
                    showErrorDialog(R.string.dialog_connection_error, response, null);
                }
            }

            @Override
            public void onFailure() {
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse response) {
                showErrorDialog(R.string.dialog_connection_error, response, null);
            }
        };
        viewModel.requestAppVer(callback);
    }

    /**
     * A successful reply moves on to member info. A reply saying there is a new agreement opens
     * the agreement screen instead, and the chain stops there until registerAgreement is called.
     */
    private void requestAgreement() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Agreement agreement = (Agreement) response;
                if (agreement.isSuccess()) {
                    requestMemberInfo();
                } else if (agreement.hasNewAgreement()){
                    openAgreement();
                } else {
                    showErrorDialog(R.string.dialog_connection_error, response, null);
                }
            }

            @Override
            public void onFailure() {
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse response) {
                showErrorDialog(R.string.dialog_connection_error, response, null);
            }
        };
        viewModel.requestAgreement(callback);
    }

    /**
     * Unlike the other steps, this one tracks its progress in the view model's ConnectionStatus
     * and offers a retry dialog, whose button calls this method again.
     */
    private void requestAgreementRegister() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                // DONE is set first in each of the three callbacks, so the status never stays at
                // CONNECTING after a reply, a failure or an error.
                viewModel.setStatus(ConnectionStatus.DONE);
                if (response.isSuccess()) {
                    // Sends interaction code 2003 to the listener only when one is attached, and
                    // then continues the chain with member info.
                    if (mListener != null) mListener.onFragmentInteraction(2003);
                    requestMemberInfo();
                } else {
                    showRetryDialog(R.string.dialog_connection_error, response, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            requestAgreementRegister();
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                viewModel.setStatus(ConnectionStatus.DONE);
                showRetryDialog(R.string.dialog_network_error, null, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        requestAgreementRegister();
                    }
                });
            }

            @Override
            public void onError(BaseResponse response) {
                viewModel.setStatus(ConnectionStatus.DONE);
                showRetryDialog(R.string.dialog_connection_error, response, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        requestAgreementRegister();
                    }
                });
            }
        };
        // CONNECTING is set before the request goes out, so anything watching the status sees the
        // request as in progress until a callback sets it to DONE.
        viewModel.setStatus(ConnectionStatus.CONNECTING);
        viewModel.requestAgreementRegister(callback);
    }

    /**
     * Last link of the chain. It sends the stored email and password; a successful reply has no
     * further action here, and only failures produce a dialog.
     */
    private void requestMemberInfo() {
        MyvotCallback callback = new MyvotCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (response.isSuccess()) {
                } else {
                    showErrorDialog(R.string.dialog_connection_error, response, null);
                }
            }

            @Override
            public void onFailure() {
                showErrorDialog(R.string.dialog_network_error, null, null);
            }

            @Override
            public void onError(BaseResponse response) {
                showErrorDialog(R.string.dialog_connection_error, response, null);
            }
        };
        String email = CryptUtil.get("KEY_EMAIL");
        String password = CryptUtil.get("KEY_PASSWORD");
        RequestMemberInfo body = new RequestMemberInfo(email, password);
        viewModel.requestMemberInfo(body, callback);
    }

    public void registerAgreement() {
        requestAgreementRegister();
    }

    /**
     * Loads the home URL. When it finishes, onPageFinished refreshes the header and clears the
     * back history.
     */
    public void loadTopPage() {
        webView.loadUrl(Const.getHome());
    }

    /**
     * Removes every cookie; the null callback means no completion notice is wanted. flush writes
     * the removal to storage right away.
     */
    public void clearCache() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Hides the menu button and shows the cover until the first page finishes loading;
     * onPageFinished or the login delay then reveals the page.
     */
    @Override
    protected void setup() {
        setHeaderTitle(R.string.login_title);
        btMenu.setVisibility(View.GONE);
        cover.setVisibility(View.VISIBLE);
        webView.loadUrl(Const.getHome());
    }

    /**
     * Back is handled in order: close an open menu, then step back in web history, then finish the
     * activity when no fragments are stacked, or else pop the top fragment. Because history is
     * cleared on the home and login pages, back from those pages skips the web history.
     */
    @Override
    public void onBackPressed(int backStackCount) {
        if (isMenuOpened()) {
            closeMenu();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (backStackCount == 0) {
                    getActivity().finish();
                } else {
                    FragmentUtil.closeFragment(fragmentManager);
                }
            }
        }
    }

    /**
     * The checks for a resumed fragment and existing views skip the script when the page finishes
     * after the fragment has paused or its views are gone.
     */
    private void startLogin() {
        Logger.v("startLogin");
        if (isResumed() && cover != null && webView != null) {
            cover.setVisibility(View.VISIBLE);
            btMenu.setVisibility(View.GONE);
            // Hides the cover after two seconds whatever the page does next, so a stalled submit
            // never leaves the page covered.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cover.setVisibility(View.GONE);
                }
            }, 2000);

            // Builds a javascript: URL that defines and at once calls appLogin, putting the
            // lowercased stored email into the first field named ID and the password into the
            // first field named PWD.
            StringBuffer sb = new StringBuffer("javascript:function appLogin() {document.getElementsByName(\"ID\")[0].value=\"");
            sb.append(escapeJs(CryptUtil.get("KEY_EMAIL").toLowerCase())).append("\";");
            sb.append("document.getElementsByName(\"PWD\")[0].value=\"").append(escapeJs(CryptUtil.get("KEY_PASSWORD"))).append("\";");
            sb.append("var btn = document.getElementsByClassName(\"g-recaptcha\");");
            // When the page has a g-recaptcha element, the script clicks it so the captcha handles
            // the submit; otherwise it submits the form named login directly.
            sb.append("if(btn.length == 0) { document.login.submit(); } else { document.getElementsByClassName(\"g-recaptcha\")[0].click(); }");
            sb.append("return false;} appLogin();");
            Logger.v("appLogin");
            webView.loadUrl(sb.toString());
        }
    }

    // JavaScriptの文字列リテラル内に埋め込めるようにエスケープする
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes must be escaped before quotes. For example, the input a"b\c becomes a\"b\\c.
        // If quotes were escaped first, the backslash added before the quote would then be
        // doubled, and the quote would end the string.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Skips the network chain when there is no connection and shows the network error straight
     * away.
     */
    private void startConnecting() {
        if (NetworkUtil.isOnline(getActivity())) {
            requestAlive();
        } else {
            showErrorDialog(R.string.dialog_network_error, null, null);
        }
    }

    /**
     * Any dialog still showing is dismissed before a new one is stored in the shared field, so
     * only one dialog is on screen. The body shows the service's reason and formatted end time.
     */
    private void showMaintenanceDialog(Service service) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = new MaterialDialog.Builder(getActivity())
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
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://www.yahoo.co.jp")));
        getActivity().finish();
    }

    /**
     * Has no cancel option and only one button, which opens the store; the check chain does not
     * continue from here.
     */
    private void showNewVersionDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = new MaterialDialog.Builder(getActivity())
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

    /**
     * Its only button continues the chain with requestAgreement, so this optional update notice
     * does not block the app.
     */
    private void showNewVersionAndCloseDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_new_version_and_close_title)
                .content(R.string.dialog_new_version_and_close_body)
                .positiveText(R.string.dialog_close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        requestAgreement();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * setPackage limits the intent to the Play Store app, so no browser or other app can handle
     * it.
     */
    private void openNewVersion() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.melvolor.myvot&hl=ja"));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    /**
     * Fills the header from the encrypted member ID and point values that are stored on the
     * device.
     */
    private void updateHeader() {
        setHeaderMember(CryptUtil.get("KEY_MEMBER_ID"), CryptUtil.get("KEY_POINT"));
    }

    /**
     * Adds the barcode screen on top of this one in R.id.container, so pressing back returns to
     * the WebView.
     */
    private void openBarcode() {
        BarcodeFragment fragment = BarcodeFragment.newInstance();
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, BarcodeFragment.TAG);
    }

    /**
     * Adds SubFragment type 4 on top in R.id.container; this is the screen that requestAgreement
     * opens when it finds a new agreement.
     */
    private void openAgreement() {
        SubFragment fragment = SubFragment.newInstance(4);
        FragmentUtil.addFragment(fragmentManager, fragment, R.id.container, SubFragment.TAG);
    }

    private void openBrowser(String url) {
        // An unhandled scheme throws ActivityNotFoundException; the page then stays as it is.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.v(e.toString());
        }
    }

    /**
     * Runs when the barcode button set up in onCreateView is tapped.
     */
    void onClickBarcode() {
        Logger.v("onClickBarcode");
        openBarcode();
    }

}
