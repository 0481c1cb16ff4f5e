package in.gentle.rummy;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

public class WebViewBridgeClient extends WebViewClient {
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

    // Let the user decide whether to continue despite the certificate error
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                   SslError error) {
        context.hideProgress();
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        String message = "SSL authentication failed, continue to access？";
        builder.setMessage(message);
        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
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

        if (url.contains("Do=BackToClient")) {
            Log.v("WebViewClient", "close page");
            context.finish();
        } else {
            view.loadUrl(url);
            return true;
        }
        return false;
    }

}
