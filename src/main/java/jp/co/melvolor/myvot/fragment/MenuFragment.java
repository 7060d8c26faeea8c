/*
 * Base for screens that share a header (a title or a barcode icon) and a drawer menu. A subclass
 * calls inflateFragment from onCreateView, which inflates its layout, looks up the header and menu
 * views, routes each menu click to an overridable onClick hook, binds ButterKnife and caches the
 * fragment manager and preferences. Whether the menu is open is simply the visibility of the menu
 * view, and open/close also swaps the menu and close buttons. One dialog field holds the current
 * dialog: each show method dismisses the previous one, and onDestroyView dismisses it too. The
 * host activity must implement OnFragmentInteractionListener and receives numeric codes for top
 * page and logout.
 */
package jp.co.melvolor.myvot.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orhanobut.logger.Logger;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.R;
import jp.co.melvolor.myvot.common.FragmentUtil;
import jp.co.melvolor.myvot.fragment.barcode.BarcodeFragment;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;
import jp.co.melvolor.myvot.model.response.BaseResponse;

/**メニューを持つBaseFragment*/
public class MenuFragment extends BaseFragment {

    /**
     * Assigned in inflateFragment, so it is null until a subclass has inflated its view.
     */
    protected SharedPreferences sp;              //アプリ設定プリファレンス
    /**
     * The only dialog this fragment keeps; each show*Dialog replaces it after dismissing the one
     * still showing.
     */
    protected MaterialDialog dialog;             //ダイアログ

    /**
     * Set by ButterKnife.bind in inflateFragment and released in onDestroyView, so inflateFragment
     * must have run before the view is destroyed.
     */
    protected Unbinder unbinder;                //ボタンバインダ
    protected FragmentManager fragmentManager;  //フラグメントマネージャ
    /**
     * The host activity, set in onAttach and cleared in onDetach; callers null-check it because
     * click and dialog callbacks can arrive after detach.
     */
    protected OnFragmentInteractionListener mListener;

    protected TextView tvTitle;      //ヘッダタイトル
    protected ImageView btMenu;      //メニューを開くボタン
    protected ImageView btMenuClose; //メニューを閉じるボタン
    /**
     * Its visibility is the open state that isMenuOpened reports and that back presses check
     * first.
     */
    protected LinearLayout menu; //ドロワーメニュー

    //ヘッダタイトル右のバーコード
    ImageView btBarcode;

    //メニュー内
    FrameLayout btTopPage;          //トップページへ戻る
    FrameLayout btMenuBarcode;  //バーコードを開く
    FrameLayout btLogout;             //ログアウト
    /**
     * The three dividers are hidden together with the menu items by setLoginScreen.
     */
    View divider1;
    View divider2;
    View divider3;

    /**フラグメントインタラクションコールバック*/
    public interface OnFragmentInteractionListener {
        /**
         * Receives a numeric action code; what each code does is decided by the host, and this
         * class sends 1003 and 1001.
         */
        void onFragmentInteraction(int type);
    }

    /**
     * Empty hook for subclasses; LoginFragment overrides it and calls it at the end of its
     * onCreateView, after all views are looked up.
     */
    protected void setup() { }

    /**
     * Must run before any header, menu or dialog helper, since those fields stay null until here.
     * The layout must contain every id used below, because listeners are set directly on the
     * lookup results.
     */
    protected View inflateFragment(int layoutFile, LayoutInflater inflater, ViewGroup container) {

        // attachToRoot is false, so the view is returned detached and the fragment framework adds
        // it to the container.
        View v = inflater.inflate(layoutFile, container, false);

        tvTitle = v.findViewById(R.id.tv_title);
        btBarcode = v.findViewById(R.id.bt_barcode);
        btMenu = v.findViewById(R.id.bt_menu);
        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenu();
            }
        });
        btMenuClose = v.findViewById(R.id.bt_menu_close);
        btMenuClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuClose();
            }
        });

        menu = v.findViewById(R.id.menu);

        btTopPage = v.findViewById(R.id.bt_top_page);
        btMenuBarcode = v.findViewById(R.id.bt_menu_barcode);
        btMenuBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuBarcode();
            }
        });
        btLogout = v.findViewById(R.id.bt_logout);
        btLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogout();
            }
        });
        divider1 = v.findViewById(R.id.divider1);
        divider2 = v.findViewById(R.id.divider2);
        divider3 = v.findViewById(R.id.divider3);

        v.findViewById(R.id.bt_top_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTopPage();
            }
        });

        v.findViewById(R.id.bt_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTutorial();
            }
        });

        v.findViewById(R.id.bt_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTerms();
            }
        });

        v.findViewById(R.id.bt_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAbout();
            }
        });

        unbinder = ButterKnife.bind(this,v);

        // Called from onCreateView, while the fragment is attached, so getActivity returns the
        // host here.
        fragmentManager = getActivity().getSupportFragmentManager();

        sp = BaseApplication.getAppPreferences();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bindings and closes any open dialog so it does not outlive the view it
        // belongs to.
        unbinder.unbind();
        if( dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Enforces the listener contract at attach time, failing at once with a RuntimeException
        // instead of failing later on the first callback.
        if(context instanceof MenuFragment.OnFragmentInteractionListener) {
            mListener = (MenuFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    //region AppUtil
    protected void setHeaderTitle(String title) {
        // Title and barcode icon alternate in the header: the title variants show the title and
        // hide the icon, and setHeaderMember does the reverse.
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        btBarcode.setVisibility(View.GONE);
    }

    protected void setHeaderTitle(int resId) {
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(resId);
        btBarcode.setVisibility(View.GONE);
    }

    /**
     * memberId and point are not used here; only the header visibility changes.
     */
    protected void setHeaderMember(String memberId, String point) {
        tvTitle.setVisibility(View.GONE);
        btBarcode.setVisibility(View.VISIBLE);
    }

    protected void hideHeaderTitle() {
        tvTitle.setVisibility(View.GONE);
        btBarcode.setVisibility(View.GONE);
    }

    /**
     * Exactly one of the menu and close buttons is visible after this method or
     * showMenuCloseButton.
     */
    protected void showMenuButton() {
        btMenuClose.setVisibility(View.GONE);
        btMenu.setVisibility(View.VISIBLE);
    }

    protected void showMenuCloseButton() {
        btMenu.setVisibility(View.GONE);
        btMenuClose.setVisibility(View.VISIBLE);
    }

    /**
     * For screens that need neither button; the menu view itself is not touched.
     */
    protected void hideMenuAndCloseButton() {
        btMenu.setVisibility(View.GONE);
        btMenuClose.setVisibility(View.GONE);
    }

    /**
     * Only top page, barcode, logout and their dividers are hidden, so tutorial, terms and about
     * stay reachable before login.
     */
    protected void setLoginScreen() {
        btTopPage.setVisibility(View.GONE);
        btMenuBarcode.setVisibility(View.GONE);
        btLogout.setVisibility(View.GONE);

        divider1.setVisibility(View.GONE);
        divider2.setVisibility(View.GONE);
        divider3.setVisibility(View.GONE);
    }

    protected boolean isMenuOpened() {
        // Reports closed before inflateFragment has run, so an early back press does not try to
        // close a menu.
        if(menu == null) return false;
        return menu.getVisibility() == View.VISIBLE;
    }

    protected void openMenu() {
        showMenuCloseButton();
        menu.setVisibility(View.VISIBLE);
    }

    protected void closeMenu() {
        showMenuButton();
        menu.setVisibility(View.GONE);
    }

    /**
     * Closes the menu first, then adds a SubFragment of the given type into R.id.container under
     * SubFragment.TAG; the click handlers pass 1 for terms, 2 for tutorial and 3 for about.
     */
    protected void openSub(int type) {
        closeMenu();
        SubFragment f = SubFragment.newInstance(type);
        FragmentUtil.addFragment(fragmentManager, f, R.id.container, SubFragment.TAG);
    }

    protected void closeFragment() {
        closeMenu();
        FragmentUtil.closeFragment(fragmentManager);
    }

    /**
     * message is a string resource id. Because the dialog is not cancelable, only its buttons
     * close it; negative may be null, as for logout, in which case cancel just closes.
     */
    protected void showConfirmDialog(int message, MaterialDialog.SingleButtonCallback positive, MaterialDialog.SingleButtonCallback negative) {

        //ダイアログが開かれていれば閉じる
        if( dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        //インスタンスを生成
        dialog = new MaterialDialog.Builder(getActivity())
                .content(message)
                .positiveText(R.string.dialog_ok)
                .onPositive(positive)
                .negativeText(R.string.dialog_cancel)
                .onNegative(negative)
                .cancelable(false)
                .show();
    }

    protected void showOkDialog(int message, MaterialDialog.SingleButtonCallback positive) {

        //ダイアログが開かれていれば閉じる
        if( dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        //インスタンスを生成
        dialog = new MaterialDialog.Builder(getActivity())
                .content(message)
                .positiveText(R.string.dialog_ok)
                .onPositive(positive)
                .cancelable(false)
                .show();
    }

    /**
     * The server message wins when present: a response carrying error message "X" shows "X", while
     * a null response or null message shows getString(error).
     */
    protected void showErrorDialog(int error, BaseResponse response, MaterialDialog.SingleButtonCallback positive) {

        //ダイアログが開かれていれば閉じる
        if( dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        String defaultMessage = getString(error);
        String message = (response != null && response.getErrorMessage() != null) ? response.getErrorMessage() : defaultMessage;

        //インスタンスを生成
        dialog = new MaterialDialog.Builder(getActivity())
                .content(message)
                .positiveText(R.string.dialog_ok)
                .onPositive(positive)
                .cancelable(false)
                .show();
    }

    /**
     * Same message rule as showErrorDialog, but the positive button is labelled retry and cancel
     * only closes the dialog.
     */
    protected void showRetryDialog(int error, BaseResponse response, MaterialDialog.SingleButtonCallback positive) {

        //ダイアログが開かれていれば閉じる
        if( dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        String defaultMessage = getString(error);
        String message = (response != null && response.getErrorMessage() != null) ? response.getErrorMessage() : defaultMessage;

        //インスタンスを生成
        dialog = new MaterialDialog.Builder(getActivity())
                .content(message)
                .positiveText(R.string.dialog_retry)
                .onPositive(positive)
                .negativeText(R.string.dialog_cancel)
                .cancelable(false)
                .show();
    }
    //endregion

    private void openBarcode() {
        // Adds the barcode screen into R.id.container under BarcodeFragment.TAG, above whatever is
        // already there.
        BarcodeFragment f = BarcodeFragment.newInstance();
        FragmentUtil.addFragment(fragmentManager, f, R.id.container, BarcodeFragment.TAG);
    }

    //region クリック動作

    //トップページへ戻る
    @CallSuper
    protected void onClickTopPage() {
        // Marked @CallSuper so overrides keep closing the menu and notifying the host.
        Logger.v("onClickTopPage");
        closeMenu();
        // The menu is closed before the host is notified, so the header is back in its closed
        // state when the host switches screens.
        if(mListener != null) mListener.onFragmentInteraction(1003); //トップページ
    }

    protected void onClickTutorial() {
        Logger.v("onClickTutorial");
        openSub(2); //チュートリアル
    }

    protected void onClickTerms() {
        Logger.v("onClickTerms");
        openSub(1); //利用規約
    }

    protected void onClickAbout() {
        Logger.v("onClickAbout");
        openSub(3); //アプリについて
    }

    @CallSuper
    protected void onClickMenuBarcode() {
        Logger.v("onClickMenuBarcode");
        closeMenu();
        openBarcode();
    }

    protected void onClickLogout() {
        Logger.v("onClickLogout");
        // Runs only when OK is tapped; cancel passes a null callback, so nothing happens and the
        // menu stays open.
        MaterialDialog.SingleButtonCallback positive = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                closeMenu();
                if(mListener != null) mListener.onFragmentInteraction(1001); //ログアウト
            }
        };
        showConfirmDialog(R.string.menu_logout_confirm, positive, null);
    }

    @CallSuper
    protected void onClickMenu() {
        // openMenu already swaps the buttons, so the second call leaves the same state.
        openMenu();
        showMenuCloseButton();
    }

    @CallSuper
    protected void onClickMenuClose() {
        closeMenu();
        showMenuButton();
    }

    @CallSuper
    public void onBackPressed(int fragments) {
        // Back-press order: an open menu is closed first; otherwise a count of 0 finishes the
        // activity, and any other count pops the top fragment. For example, with fragments = 2 and
        // the menu closed, one fragment is closed and the activity stays.
        if(isMenuOpened()) {
            closeMenu();
        } else if(fragments == 0 ) {
            getActivity().finish();
        } else {
            FragmentUtil.closeFragment(fragmentManager);
        }
    }
    //endregion
}
