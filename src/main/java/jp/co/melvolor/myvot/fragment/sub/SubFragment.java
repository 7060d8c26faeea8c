/*
 * Shows one of several fixed pages in a WebView, chosen by an integer page type, with a footer of
 * close, next and agree buttons whose visibility depends on that type. newInstance stores the type
 * in the arguments, and onCreate reads it back. onCreateView finds the views, configures the
 * WebView and calls setup, which picks the URL, header title and buttons and then loads the page.
 * setPageType can switch the page in place later. The button handlers either close this fragment
 * or report codes 2001 and 2002 to the listener.
 */
package jp.co.melvolor.myvot.fragment.sub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.fragment.MenuFragment;

public class SubFragment extends MenuFragment {
    public static final String TAG = "SubFragment";

    /**
     * Argument key under which newInstance saves the page type and from which onCreate reads it.
     */
    private static final String PAGE_TYPE = "PAGE_TYPE";

    private static final String CONTENTS = "contents";

    /**
     * URL and header title chosen by setup; both keep their previous values when pageType matches
     * no case.
     */
    private String url;
    private String title;
    /**
     * Selects the page in setup: types 1 and 4 load the KEY_URL_AGREEMENT value, and types 2, 3
     * and 5 load fixed URLs. It stays 0 when no arguments were given.
     */
    private int pageType;

    WebView webView;
    ImageView btClose;
    ImageView btNext;
    ImageView btAgree;

    public SubFragment() {

    }

    /**
     * Use this rather than the bare constructor so that the page type is kept in the arguments
     * Bundle, which onCreate reads back.
     */
    public static SubFragment newInstance(int pageType) {
        SubFragment fragment = new SubFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields 0, and 0 matches no case in setup.
            pageType = getArguments().getInt(PAGE_TYPE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateFragment(R.layout.fragment_sub, inflater, container);
        webView = rootView.findViewById(R.id.webView);

        // 閉じる
        btClose = rootView.findViewById(R.id.bt_close);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });

        // 次へ進む
        btNext = rootView.findViewById(R.id.bt_next);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNext();
            }
        });

        // 同意する
        btAgree = rootView.findViewById(R.id.bt_agree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAgree();
            }
        });

        // Wide viewport together with overview mode scales the page to the screen width.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String host = request.getUrl().getHost();
                // service.example and its subdomains stay in the WebView; every other link goes to
                // an external browser and the WebView load is cancelled by returning true.
                if (host != null && (host.equals("service.example") || host.endsWith(".service.example"))) {
                    return false;
                }
                openBrowser(request.getUrl().toString());
                return true;
            }

            // Overload that WebView calls on API levels before the WebResourceRequest variant
            // exists; it applies the same host rule to a raw URL string.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A URL without a host, such as one with the mailto scheme, gives null here and is
                // sent to openBrowser.
                String host = Uri.parse(url).getHost();
                if (host != null && (host.equals("service.example") || host.endsWith(".service.example"))) {
                    return false;
                }

                openBrowser(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Logger.v("onPageStarted:" + url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            }
        });

        // setup uses webView and the three buttons, so it can only run after they have been found
        // above.
        setup();
        return rootView;
    }

    /**
     * ページタイプ変更
     * @param pageType
     */
    public void setPageType(int pageType) {
        // Reloads the page at once through setup, so it relies on onCreateView having already
        // assigned webView and the buttons.
        this.pageType = pageType;
        this.setup();
    }

    @Override
    protected void setup() {
        // Each case sets url and title and makes exactly one footer button visible.
        switch (pageType) {
            case 1:
                url = CryptUtil.get("KEY_URL_AGREEMENT");
                title = getString(R.string.menu_terms);
                btClose.setVisibility(View.VISIBLE);
                btNext.setVisibility(View.GONE);
                btAgree.setVisibility(View.GONE);
                break;
            case 3:
                url = "https://www.amazon.co.jp";
                title = getString(R.string.menu_about);
                btClose.setVisibility(View.VISIBLE);
                btNext.setVisibility(View.GONE);
                btAgree.setVisibility(View.GONE);
                break;
            case 2:
                url = "https://www.apple.com/jp/";
                title = getString(R.string.menu_tutorial);
                btClose.setVisibility(View.VISIBLE);
                btNext.setVisibility(View.GONE);
                btAgree.setVisibility(View.GONE);
                break;
            // Same page as type 2, but only the next button is shown, and its handler marks the
            // tutorial finished before asking for the main screen.
            case 5:
                url = "https://www.apple.com/jp/";
                title = getString(R.string.menu_tutorial);
                btClose.setVisibility(View.GONE);
                btNext.setVisibility(View.VISIBLE);
                btAgree.setVisibility(View.GONE);
                break;
            // Same page as type 1, but only the agree button is shown, so the footer offers no way
            // to close it.
            case 4:
                url = CryptUtil.get("KEY_URL_AGREEMENT");
                title = getString(R.string.menu_terms);
                btClose.setVisibility(View.GONE);
                btNext.setVisibility(View.GONE);
                btAgree.setVisibility(View.VISIBLE);
                break;
        }

        closeMenu();
        setHeaderTitle(title);
        hideMenuAndCloseButton();
        webView.clearHistory();
        // Loads the url picked above; for an unmatched type this is the previous value, or null if
        // none has been set yet.
        webView.loadUrl(url);
    }

    /**
     * Back presses are handled in a fixed order: an open menu is closed first, type 4 finishes the
     * activity, then the WebView history is walked back, and only after that does backCount
     * decide. For example, with the menu closed, type 1, no WebView history and backCount 0, the
     * activity finishes; with backCount 1 the fragment is closed instead.
     */
    @Override
    public void onBackPressed(int backCount) {
        if (isMenuOpened()) {
            closeMenu();
            return;
        }

        // 利用規約画面では同意しないで戻っても次に進まない
        if (pageType == 4) {
            getActivity().finish();
            return;
        }

        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (backCount == 0) {
            getActivity().finish();
        } else {
            onClickClose();
        }
    }

    /**
     * メイン画面に遷移
     */
    private void openMain() {
        // Sends code 2001 to the listener; nothing happens when no listener is attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(2001);
        }
    }

    /**
     * ブラウザを開く
     * @param url
     */
    private void openBrowser(String url) {
        // A URL no installed app can open makes startActivity throw ActivityNotFoundException; the
        // page then stays as it is.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.v(e.toString());
        }
    }

    // ========== イベントリスナー ==========

    /**
     * 次へ進む
     */
    void onClickNext() {
        // commit writes synchronously, so the flag is saved before openMain hands control to the
        // listener.
        SharedPreferences.Editor editor = BaseApplication.getAppEditor();
        editor.putBoolean("KEY_FINISH_TUTORIAL", true);
        editor.commit();

        openMain();
    }

    /**
     * 閉じる
     */
    void onClickClose() {
        // Closes the menu first, then removes this fragment through FragmentUtil using the
        // fragmentManager inherited from MenuFragment.
        closeMenu();
        FragmentUtil.closeFragment(fragmentManager);
    }

    /**
     * 同意する
     */
    void onClickAgree() {
        // Reports code 2002 and leaves the handling to the listener; unlike onClickNext, it saves
        // no preference itself.
        if (mListener != null) {
            mListener.onFragmentInteraction(2002);
        }
    }
}
