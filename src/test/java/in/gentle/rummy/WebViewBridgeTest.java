package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WebViewBridgeTest extends LaunchedApp {

    /** The open call as Lua makes it; returns the page it starts. */
    private WebViewBridge open(String url, int callback, int type) {
        WebViewBridge.open(url, callback, type);
        Intent intent = shadowOf(rummy).getNextStartedActivity();
        assertEquals(WebViewBridge.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewBridge.class, intent).setup().get();
    }

    @Test
    public void aPageTalksToLuaThroughTheBridgeAndClosesWithItsCallback() {
        WebViewBridge page = open("https://example.com/event", 81, 0);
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
        assertEquals(Arrays.asList("hello", "call_lua_goto_buy?gold", "call_lua_update_coins", "result", "close"), lua(81));
        assertTrue(page.isFinishing());
    }

    @Test
    public void anSslErrorAsksTheUserAndABackToClientLinkFinishesThePage() {
        WebViewBridge page = open("https://example.com/a", 82, 0);
        WebViewClient client = shadowOf(WebViewBridge.webView).getWebViewClient();
        client.onReceivedSslError(WebViewBridge.webView, ReflectionHelpers.callConstructor(SslErrorHandler.class), null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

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
