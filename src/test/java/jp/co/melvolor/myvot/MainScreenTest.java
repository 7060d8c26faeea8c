package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.common.Const;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;

/**
 * Checks the Main screen's WebView wiring after a member login: the home page load, the login
 * script injected on the sso/login page, links to hosts outside URL_WHITE_LIST opened outside the
 * app, and JavaScript alerts turned into dialogs. It also checks that a new terms version shows
 * the agreement page before Main.
 */
public class MainScreenTest extends AppTestBase {

    private static final String API = "POST /myvot/api/v1/";

    private static WebView webView(MainActivity main) {
        // Waits until MainFragment is on top and resumed before taking its WebView.
        return waitForTop(main, MainFragment.class).getView().findViewById(R.id.webView);
    }

    @Test
    public void loginPageGetsTheLoginScriptOnlyTheFirstTime() {
        WebView webView = webView(loginAsMember());
        ShadowWebView page = shadowOf(webView);
        assertEquals(Const.getHome(), page.getLastLoadedUrl());

        // Calls the client's callback directly, in place of a real page load finishing.
        page.getWebViewClient().onPageFinished(webView, "https://www.service.example/sso/login");
        // The injected script is the last loaded URL: a javascript: URL that holds the stored
        // email and password as quoted strings.
        String script = page.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("\"" + MEMBER_EMAIL + "\""));
        assertTrue(script.contains("\"" + MEMBER_PASSWORD + "\""));

        page.getWebViewClient().onPageFinished(webView, "https://www.service.example/sso/login");
        // A second finish of the same page loads nothing new, so the script runs only once.
        assertEquals(script, page.getLastLoadedUrl());
        // a page without a path, such as a blank one, starts nothing either
        page.getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(script, page.getLastLoadedUrl());
    }

    @Test
    public void hostsOutsideTheWhiteListOpenOutside() {
        MainActivity main = loginAsMember();
        WebView webView = webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load a whitelisted host itself. true means the app handled the
        // link, here by starting an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://member.service.example/points"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/item"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://shop.example/item", intent.getDataString());
        // a link that no app opens leaves the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme:item"));
    }

    @Test
    public void pageAlertBecomesADialog() {
        WebView webView = webView(loginAsMember());
        AtomicBoolean confirmed = new AtomicBoolean();
        // The callback runs when the dialog confirms the result.
        JsResult result = new JsResult(r -> confirmed.set(true));
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, Const.getHome(), "ようこそ", result);
        assertEquals("ようこそ", waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        assertTrue(confirmed.get());
    }

    @Test
    public void newTermsOpenTheAgreementPageAndAgreeGoesOn() {
        loginAsMember();
        stub().setTermsVersion("2");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            SubFragment terms = waitForTop(main, SubFragment.class);
            assertTrue(shown(terms, R.id.bt_agree));
            // The agreement page URL ends with the new version number.
            assertEquals("https://www.service.example/terms/2", shadowOf((WebView) terms.getView().findViewById(R.id.webView)).getLastLoadedUrl());
            stub().clearCalls();
            click(terms, R.id.bt_agree);
            waitForTop(main, MainFragment.class);
            waitFor(() -> stub().calls().contains(API + "member/info"));
            // The agreement is registered before any other call, and member info follows it.
            assertEquals(API + "agreement/register", stub().calls().get(0));
        } finally {
            stub().setTermsVersion("1");
        }
    }
}
