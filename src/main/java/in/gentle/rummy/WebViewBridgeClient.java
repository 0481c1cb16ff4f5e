/*
 * Reacts to WebView events for a WebViewBridge: page start shows the progress bar, page finish
 * hides it and shows the close button, and an SSL error cancels the load after a prompt. Link
 * handling keeps pages on the same host as the activity's "url" extra inside the WebView, finishes
 * the activity on a "Do=BackToClient" link and hands any other link to an ACTION_VIEW intent.
 */
package in.gentle.rummy;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

public class WebViewBridgeClient extends WebViewClient {
    /**
     * Set by WebViewBridge.onCreate before the first load; every callback here dereferences it.
     */
    public WebViewBridge context;

    public void onJSAlert() {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v("WebViewClient", "onPageFinished url = "+url);

        context.hideProgress();
        context.btnClose.setVisibility(View.VISIBLE);

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        Log.v("WebViewClient", "onPageStarted url = "+url);
        context.showProgress();

        super.onPageStarted(view, url, icon);
    }

    // A certificate error cancels the load; the prompt tells the user so
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                   SslError error) {
        // The progress bar is hidden here because a cancelled load may never reach onPageFinished.
        context.hideProgress();
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        String message = "SSL authentication failed, the page can't be opened.";
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v("WebViewClient", "url:" + url);

        // Matches the marker anywhere in the URL. It calls finish() directly, so no Lua callback
        // is sent, and it returns false, which lets the WebView handle the URL itself.
        if (url.contains("Do=BackToClient")) {
            Log.v("WebViewClient", "close page");
            context.finish();
        } else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(context.getIntent().getStringExtra("url")).getHost())) {
            view.loadUrl(url);
            return true;
        } else {
            // Only the opened site's pages may reach the bridge; other links open outside the app.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

}
