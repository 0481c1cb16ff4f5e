/*
 * Opens WebViewBridge as Lua would and builds the activity from the intent it starts. The page's
 * JavaScript interface "Bridge" and the static close, reload and callbackString hooks must send
 * their strings to the page's callback in order and finish the page. The WebViewClient is checked
 * for refusing an SSL error after a prompt, loading same-host links in place, sending other hosts
 * to an ACTION_VIEW intent and finishing on "Do=BackToClient". Type 1 must size the web view from
 * the screen width.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebViewBridgeTest extends LaunchedApp {

    /** The open call as Lua makes it; returns the page it starts. */
    private WebViewBridge open(String url, int callback, int type) {
        WebViewBridge.open(url, callback, type);
        // Robolectric only records the started intent, so the helper checks it targets
        // WebViewBridge and builds the activity from it through setup (create, start, resume).
        Intent intent = shadowOf(rummy).getNextStartedActivity();
        assertEquals(WebViewBridge.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewBridge.class, intent).setup().get();
    }

    @Test
    public void aPageTalksToLuaThroughTheBridgeAndClosesWithItsCallback() {
        WebViewBridge page = open("https://example.com/event", 81, 0);
        // webView is a static field, so the shadow reaches the view of the page just built.
        ShadowWebView web = shadowOf(WebViewBridge.webView);
        assertEquals("https://example.com/event", web.getLastLoadedUrl());

        WebViewBridge.ClassBeBindedToJS bridge = (WebViewBridge.ClassBeBindedToJS) web.getJavascriptInterface("Bridge");
        bridge.call_lua("hello");
        bridge.goto_buy("gold");
        bridge.update_coins();
        WebViewBridge.reload();
        assertEquals(1, web.getReloadInvocations());

        WebViewBridge.callbackString = "result";
        WebViewBridge.close();
        // call_lua passes its text unchanged, goto_buy and update_coins send prefixed markers,
        // reload sends nothing, and close sends callbackString followed by "close".
        assertEquals(Arrays.asList("hello", "call_lua_goto_buy?gold", "call_lua_update_coins", "result", "close"), lua(81));
        assertTrue(page.isFinishing());
    }

    @Test
    public void anSslErrorIsRefusedOtherSitesOpenOutsideAndABackToClientLinkFinishesThePage() {
        WebViewBridge page = open("https://example.com/a", 82, 0);
        WebViewClient client = shadowOf(WebViewBridge.webView).getWebViewClient();
        List<String> answers = new ArrayList<>();
        // The handler records whether the client chose to proceed or cancel.
        client.onReceivedSslError(WebViewBridge.webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Pressing the positive button of the SSL prompt leads to cancel, never proceed.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("cancel"), answers);

        // Same host as the page, so the URL loads inside the web view.
        client.shouldOverrideUrlLoading(WebViewBridge.webView, "https://example.com/b");
        assertEquals("https://example.com/b", shadowOf(WebViewBridge.webView).getLastLoadedUrl());
        // A different host leaves the last loaded URL unchanged and opens an ACTION_VIEW intent
        // for the link.
        client.shouldOverrideUrlLoading(WebViewBridge.webView, "https://other.example.net/");
        assertEquals("https://example.com/b", shadowOf(WebViewBridge.webView).getLastLoadedUrl());
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example.net/", outside.getDataString());

        // The "Do=BackToClient" query finishes the page instead of loading the link.
        client.shouldOverrideUrlLoading(WebViewBridge.webView, "https://example.com/b?Do=BackToClient");
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "w640dp-h1200dp-mdpi")
    public void typeOneSizesThePageFromTheScreenWidth() {
        open("https://example.com/play", 83, 1);
        ViewGroup.LayoutParams params = WebViewBridge.webView.getLayoutParams();
        assertEquals(500, params.width);
        assertEquals(740, params.height);
    }
}
