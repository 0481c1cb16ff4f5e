/*
 * Shows web pages in a WebView activity that open() starts from Rummy.instance after storing the
 * display type and a Lua callback id in static fields. Page scripts call the "Bridge" object,
 * whose methods pass strings to Helper.luaJ under the stored callbackId, and only while that id is
 * positive. close() sends callbackString and then "close" to the same callback, resets both and
 * finishes the current instance. picArray and urlArray hold link lists that setArray fills and
 * callers read by index. WebViewBridgeClient drives the progress bar and the close button.
 */
package in.gentle.rummy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class WebViewBridge extends Activity {

    /**
     * Sent to the Lua callback just before "close", then reset to empty.
     */
    static public String callbackString = "";
    /**
     * 0 means no Lua listener: every bridge method and close() check that it is above 0.
     */
    static public int callbackId = 0;
    static public WebViewBridge instance = null;
    static public WebView webView = null;
    static public JSONArray picArray = new JSONArray();
    static public JSONArray urlArray = new JSONArray();
    static public String jsCallName = "";
    static private final int type_no = 0;
    static private final int type_activity = 2;
    static private final int type_play = 1;
    /**
     * Set by open() before the activity starts. type_play and type_activity size a popup in
     * onCreate, and any other value keeps the full layout.
     */
    static private int type = type_no;
    public static final String callbackString_TYPE_MIYIFO = "1";
    public static final String callbackString_TYPE_data2 = "2";
    public static final String callbackString_TYPE_data3 = "3";
    private ProgressBar mProgressBar;
    public ImageButton btnClose;

    static public void reload() {
        if (webView != null) webView.reload();
    }

    /**
     * Returns "" when the index has no entry, because JSONArray.getString throws JSONException and
     * the exception is only logged.
     */
    static public String getPicArray(int i) {
        String retData = "";
        try {
            retData = picArray.getString(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retData;
    }

    static public String getUrlArray(int i) {
        String retData = "";
        try {
            retData = urlArray.getString(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retData;
    }

    /**
     * The statics must be set before startActivityForResult, because onCreate reads type when the
     * activity is built. The result always comes back as true.
     */
    static public boolean open(String url, int callbackId, int type) {
        WebViewBridge.type = type;
        WebViewBridge.callbackId = callbackId;
        Intent intent = new Intent();
        intent.setClass(Rummy.instance, WebViewBridge.class);
        Bundle data = new Bundle();
        data.putString("url", url);
        intent.putExtras(data);

        Rummy.instance.startActivityForResult(intent, 0);
        Log.d("WEBVIEW:", url);
        return true;
    }

    /**
     * Order matters: the pending callbackString goes out before "close", and callbackId is reset
     * so that later bridge calls are dropped.
     */
    static public void close() {
        if (WebViewBridge.callbackId > 0) {
            Helper.luaJ(WebViewBridge.callbackId, callbackString);
            Helper.luaJ(WebViewBridge.callbackId, "close");
            callbackString = "";
            WebViewBridge.callbackId = 0;
        }

        if (instance != null) {
            instance.finish();
            // webView is static, so this clears the shared reference; reload() then does nothing
            // until a new instance is created.
            instance.webView = null;
        }
    }

    /**
     * Needs an existing webView. An index with no entry is only logged, and nothing is loaded.
     */
    static public void openID(final int id) {
        try {
            webView.loadUrl(urlArray.getString(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the first string parses and the second does not, picArray is replaced while urlArray
     * keeps its old contents.
     */
    static public void setArray(String pic_lnk, String url_lnk) {
        try {
            picArray = new JSONArray(pic_lnk);
            urlArray = new JSONArray(url_lnk);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.webview);
        this.setTheme(R.style.Transparent);
        instance = this;

        btnClose = this.findViewById(R.id.btn_webview_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WebViewBridge.close();
            }
        });
        mProgressBar = findViewById(R.id.progressBar1);

        webView = findViewById(R.id.webView);

        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // Page scripts reach the methods of ClassBeBindedToJS through the global name "Bridge".
        webView.addJavascriptInterface(new ClassBeBindedToJS(), "Bridge");
        webView.setWebChromeClient(new WebChromeClient());
        WebViewBridgeClient client = new WebViewBridgeClient();
        client.context = this;
        webView.setWebViewClient(client);

        Bundle data = getIntent().getExtras();
        // The URL comes from the extra that open() stores; WebViewBridgeClient later reads the
        // same extra to compare hosts.
        String url = data.getString("url");
        webView.loadUrl(url);

        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Popup sizes are given in 640-wide units and scaled by setPopupWindowSize_play; a
        // 1080-pixel-wide screen gives rate 1.6875, so 500x740 becomes 843x1248.
        if (type == type_play) {
            setPopupWindowSize_play(500, 740);
        } else if (type == type_activity) {
            if (Rummy.instance.getWindowManager().getDefaultDisplay().getWidth() > 640)
                setPopupWindowSize_play(470, 680);
            else
                setPopupWindowSize_play(520, 740);
        } else {
            // The default full-page type empties urlArray, so openID has no entries to load until
            // setArray runs again.
            urlArray = new JSONArray();
            btnClose.setBackgroundResource(R.drawable.list_close);

        }
    }

    class ClassBeBindedToJS {

        public ClassBeBindedToJS() {

        }

        @JavascriptInterface
        public void share(String imgurlInternet) {
            Log.e("share", "share  " + imgurlInternet);
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, imgurlInternet);
            }
        }

        @JavascriptInterface
        public void call_bridge(String json) {

            Log.e("call_bridge", "call_bridge  " + json);
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, json);
            }
        }

        @JavascriptInterface
        public void update_coins() {

            Log.e("update_coins", "update_coins  ");
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, "call_lua_update_coins");
            }
        }

        @JavascriptInterface
        public void goto_buy(String imgurlInternet) {

            Log.e("goto_buy", "goto_buy");
            if (WebViewBridge.callbackId > 0) {
                // The page argument follows a "?" after a fixed command, so "abc" gives
                // "call_lua_goto_buy?abc".
                Helper.luaJ(WebViewBridge.callbackId, "call_lua_goto_buy?" + imgurlInternet);
            }
        }

        @JavascriptInterface
        public void goto_quickstart() {

            Log.e("goto_quickstart", "goto_quickstart  ");
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, "call_lua_goto_quickstart");
            }
        }

        @JavascriptInterface
        public void showInvite() {
            Log.e("update_coins", "update_coins  ");
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, "call_lua_show_invite");
            }
        }

        @JavascriptInterface
        public void empty_hammer() {
            Log.e("empty_hammer", "empty_hammer  ");
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, "call_lua_empty_hammer");
            }
        }

        @JavascriptInterface
        public void call_lua(String msg) {
            // Passes the page's message to Lua unchanged, as call_bridge, call_share and
            // call_web_share also do.
            Log.e("call_lua", "call_lua  " + msg);
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, msg);
            }
        }

        @JavascriptInterface
        public void call_share(String msg) {

            Log.e("call_share", "call_share  " + msg);
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, msg);
            }
        }

        @JavascriptInterface
        public void call_web_share(String msg) {

            Log.e("call_web_share", "call_web_share  " + msg);
            if (WebViewBridge.callbackId > 0) {
                Helper.luaJ(WebViewBridge.callbackId, msg);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Goes through close() so the Lua callback gets its final messages before the activity
            // ends.
            close();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setPopupWindowSize_play(int resolx, int resoly) {
        // Scale factor from the real screen width against a 640-unit design width; each size and
        // margin below is multiplied by it and truncated to an int.
        float rate = Rummy.instance.getWindowManager().getDefaultDisplay().getWidth() / 640.0f;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        int height = (int) (resoly * rate);
        int width = (int) (resolx * rate);
        params.height = height;
        params.width = width;
        webView.setLayoutParams(params);
        webView.getSettings().setSupportZoom(true);
        // Initial scale is a percentage, so a rate of 1.6875 gives 168.
        webView.setInitialScale((int) (100 * rate));


        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        btnClose.setBackgroundResource(R.drawable.list_close);
        params = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
        params.height = (int) (56 * rate);
        params.width = (int) (56 * rate);
        // Negative margins of 20 units let the 56-unit close button stick out past the popup's
        // top-right corner.
        params.rightMargin = -(int) (20 * rate);
        params.topMargin = -(int) (20 * rate);


        if (type == type_no) {
            params.topMargin = 0;
            params.rightMargin = 0;
        }
        btnClose.setLayoutParams(params);
    }

    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void dismissProgress() {
    }

    public void hideProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    public void doClose() {
        // Ends the activity without calling close(), so the Lua callback gets no "close" message.
        finish();
    }


}
