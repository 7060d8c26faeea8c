/*
 * Drives the logged-in home screen's menu through Robolectric and checks where each entry leads.
 * Logout, once confirmed, removes the stored credentials and the preparation flag and shows
 * Prepare. The top-page entry reloads Const.getHome() in the home WebView. The terms, tutorial and
 * about entries each open SubFragment with their own title and only a close button, and the
 * barcode entry opens BarcodeFragment. The last test calls the sub page's WebViewClient directly
 * to see which links stay in the WebView and which are handed to another activity through an
 * intent.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.common.Const;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.fragment.barcode.BarcodeFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.fragment.prepare.PrepareFragment;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;

public class MenuTest extends AppTestBase {

    @Test
    public void logoutClearsTheMemberDataAndShowsPrepare() {
        MainActivity main = loginAsMember();
        MainFragment home = waitForTop(main, MainFragment.class);
        click(home, R.id.bt_menu);
        assertTrue(shown(home, R.id.menu));
        click(home, R.id.bt_logout);
        // The logout only happens after the confirmation dialog shows this text and is answered
        // with POSITIVE.
        assertEquals(string(R.string.menu_logout_confirm), waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        waitForTop(main, PrepareFragment.class);
        assertNull(CryptUtil.get("KEY_EMAIL"));
        assertNull(CryptUtil.get("KEY_PASSWORD"));
        assertNull(CryptUtil.get("KEY_MEMBER_ID"));
        // contains() is used rather than reading a boolean, so a stored false would also fail
        // here: the key itself must be gone.
        assertFalse(BaseApplication.getAppPreferences().contains("KEY_FINISH_PREPARE"));
        // After logout the back stack holds one entry; more would mean earlier screens are still
        // stacked under Prepare.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void menuOpensTheTopPageTheSubPagesAndTheBarcode() {
        MainActivity main = loginAsMember();
        MainFragment home = waitForTop(main, MainFragment.class);
        WebView homePage = home.getView().findViewById(R.id.webView);

        click(home, R.id.bt_menu);
        click(home, R.id.bt_menu_close);
        assertFalse(shown(home, R.id.menu));

        // Navigating away first makes the next check mean something: the last loaded URL can only
        // equal Const.getHome() again if the top-page entry reloaded it.
        homePage.loadUrl("https://www.service.example/points");
        click(home, R.id.bt_menu);
        click(home, R.id.bt_top_page);
        assertEquals(Const.getHome(), shadowOf(homePage).getLastLoadedUrl());

        // Each row pairs a menu button id with the title string its SubFragment must show; in all
        // three the agree button stays hidden and close returns to the home screen.
        int[][] pages = {{R.id.bt_terms, R.string.menu_terms}, {R.id.bt_tutorial, R.string.menu_tutorial}, {R.id.bt_about, R.string.menu_about}};
        for (int[] page : pages) {
            click(home, R.id.bt_menu);
            click(home, page[0]);
            SubFragment sub = waitForTop(main, SubFragment.class);
            assertEquals(string(page[1]), ((TextView) sub.getView().findViewById(R.id.tv_title)).getText().toString());
            assertTrue(shown(sub, R.id.bt_close));
            assertFalse(shown(sub, R.id.bt_agree));
            click(sub, R.id.bt_close);
            waitForTop(main, MainFragment.class);
        }

        click(home, R.id.bt_menu);
        click(home, R.id.bt_menu_barcode);
        waitForTop(main, BarcodeFragment.class);
    }

    @Test
    public void subPagesKeepTheSiteInsideAndOpenOtherHostsOutside() {
        MainActivity main = loginAsMember();
        MainFragment home = waitForTop(main, MainFragment.class);
        click(home, R.id.bt_menu);
        click(home, R.id.bt_terms);
        SubFragment terms = waitForTop(main, SubFragment.class);
        WebView webView = terms.getView().findViewById(R.id.webView);
        assertEquals("https://www.service.example/terms/1", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load the link itself, so a subdomain of the service host stays
        // inside the app.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://help.service.example/faq"));
        // true means the app handled the link by starting an activity whose data is the URL, read
        // back on the next line.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("https://other.example/", intent.getDataString());
        // a domain that only ends with the same letters is another site
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://myservice.example/"));
        assertEquals("https://myservice.example/", shadowOf(main).getNextStartedActivity().getDataString());
        // a link that no app opens leaves the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Even when no activity can take the link, true is returned, so the WebView does not try
        // to load the unknown scheme.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme:item"));
    }
}
