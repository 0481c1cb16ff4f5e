/*
 * Opens a URL in a Custom Tab with the given toolbar color and a drawable close icon, and pins it
 * to a Chrome build when one offers the Custom Tabs service. If building or launching the tab
 * throws, a plain VIEW intent is started through a chooser instead, with a toast when even that
 * fails. Progress is reported as title/element/eventName JSON sent as PUSHLOG events.
 */
package in.gentle.rummy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import cclua.LuaJ;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.gentle.rummy.base.MyApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserOpenUtils {

    
    /**
     * Only these package names count as Chrome; the first match in the service query's order wins.
     */
    private static final String[] CHROME_PACKAGES = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};
    public static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";

    /**
     * Queries services for the Custom Tabs connection action and returns the first package found
     * in CHROME_PACKAGES, skipping entries without serviceInfo, or null when none matches.
     */
    public static String getChromePackage() {
        Context context = MyApplication.instance.getApplicationContext();
        Intent activityIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        PackageManager pm = context.getPackageManager();


        List<ResolveInfo> resolvedActivityList = pm.queryIntentServices(activityIntent, 0);
        if (resolvedActivityList != null) {
            Set<String> packagesSupportCustomTabs = new HashSet<>(Arrays.asList(CHROME_PACKAGES));
            for (ResolveInfo info : resolvedActivityList) {
                ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo != null && packagesSupportCustomTabs.contains(serviceInfo.packageName)) {
                    return serviceInfo.packageName;
                }
            }
        }
        return null;
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap, restoring the copied
     * bounds afterwards so the drawable keeps its layout. A drawable with no intrinsic size (-1)
     * makes createBitmap throw, which openUrlByBrowser's catch turns into the external-browser
     * fallback.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        int width  = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Rect bounds = new Rect(drawable.getBounds());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        drawable.setBounds(bounds);

        return bitmap;
    }

    public static void openUrlByBrowser(String url, int toobarColor){
        // Sent before the liveness check, so a loadStart record goes out even when nothing opens.
        uploadBuried("deposit","loadStart","openUrlByBrowser");
        try {
            if(Rummy.instance == null || Rummy.instance.isDestroyed() || Rummy.instance.isFinishing()){
                return;
            }

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            Drawable backDrawable = Rummy.instance.getResources().getDrawable(R.drawable.btn_pay_99);
            builder.setCloseButtonIcon(toBitmap(backDrawable));
            CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(toobarColor)
                    .setSecondaryToolbarColor(toobarColor)
                    .build();
            builder.setDefaultColorSchemeParams(params);
            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);


            CustomTabsIntent customTabsIntent = builder.build();
            String packageName = getChromePackage();
            // Without a Chrome package the intent stays unpinned and resolves like any VIEW
            // intent.
            if (!TextUtils.isEmpty(packageName)) {
                customTabsIntent.intent.setPackage(packageName);
            }
            customTabsIntent.launchUrl(Rummy.instance, Uri.parse(url));
            uploadBuried("deposit","loadComplete","CustomTabsIntent");
        } catch (Exception e) {
            openOutSideBrowser(Rummy.instance,url);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    private static void openOutSideBrowser(Activity context, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        Intent gotochoose;
//        如果手机中安装了浏览器，则调用浏览器
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            gotochoose = Intent.createChooser(intent, "choose");
            context.startActivity(gotochoose);
            uploadBuried("deposit","loadStart","open browser");
        } else {
//            否则仍尝试打开，失败时提示用户去安装浏览器
            try {
                context.startActivity(Intent.createChooser(intent, "choose"));
                uploadBuried("deposit","loadStart","open browser");
            } catch (Exception e) {
                Toast.makeText(context, "Can't find an available web browser to process your payment, it is recommended to install Chrome, Firefox.", Toast.LENGTH_LONG).show();
                uploadBuried("deposit","loadComplete","no browser support");
            }
        }
    }

    /**
     * A JSONException while building the record is only printed, not rethrown.
     */
    private static void uploadBuried(String title,String element,String eventName){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title",title);
            jsonObject.put("element",element);
            jsonObject.put("eventName",eventName);
            LuaJ.dispatchEvent("PUSHLOG", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
