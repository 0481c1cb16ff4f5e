/*
 * Wraps Facebook login, link sharing and app event logging, reporting login outcomes as JSON
 * strings to a callback id through Helper.luaJ. start must run first to create both
 * CallbackManagers and the ShareDialog, and activityResult must then receive the activity's
 * results. doSdkLogin stores the callback id and either reuses a valid cached token or starts a
 * fresh login; both paths end in getFbLoginInfo, which sends a state-1 record, while cancel and
 * error send state 3 or 2 to the same id.
 */
package in.gentle.rummy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAPI {

    private static final byte FB_TYPE = 6;

    /**
     * Set true by doSdkLogin and doSdkLoginOut, false on cancel and when getFbLoginInfo starts.
     */
    public static boolean isLogin = false;

    private static Cocos2dxActivity context;

    /**
     * -1 until doSdkLogin or doSdkLoginOut stores an id; every later login outcome goes to the
     * latest stored id.
     */
    public static int login_callbackId = -1;
    public static int share_callbackId = -1;
    public static String state = "";


    // 登录管理者
    public static CallbackManager callbackManager;

    // 分享管理者
    public static CallbackManager callbackShare;
    /**
     * Created in start; share throws NullPointerException if start has not run.
     */
    private static ShareDialog shareDialog;

    // facebook返回状态参数
    final private static int FACEBOOK_SUCCESS = 1;
    final private static int FACEBOOK_ERROR = 2;
    final private static int FACEBOOK_CANCEL = 3;

    // 启动
    public static void start() {
        // 启动初始化
        Log.i(TAG, "facebook init");
        // 登录回调注册
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // onSuccess
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "登录成功");
                getFbLoginInfo(loginResult.getAccessToken());
            }

            // onCancel
            public void onCancel() {
                Log.i(TAG, "登录取消");
                // 清除所有的cookie
                CookieSyncManager.createInstance(Rummy.instance);
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                isLogin = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    // The cancel record carries only the state, e.g. {"state":3}.
                    jsonObject.put("state", FACEBOOK_CANCEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Helper.luaJ(login_callbackId, jsonObject.toString());
            }

            // onError
            public void onError(FacebookException exception) {
                Log.i(TAG, "登录错误" + exception);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("state", FACEBOOK_ERROR);
                    // For example {"state":2,"message":"..."}; JSONObject.put removes the key when
                    // the message is null.
                    jsonObject.put("message",exception.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Helper.luaJ(login_callbackId, jsonObject.toString());
            }
        });

        // 分享管理者
        callbackShare = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(Rummy.instance);
        // Share outcomes are only logged; nothing is sent to a callback id.
        shareDialog.registerCallback(callbackShare, new FacebookCallback<Sharer.Result>() {
            // onSuccess
            public void onSuccess(Sharer.Result result) {
                Log.i(TAG, "分享成功: " + result);
            }

            // onCancel
            public void onCancel() {
                Log.i(TAG, "分享失败");
            }

            // onError
            public void onError(FacebookException exception) {
                exception.printStackTrace();
                Log.i(TAG, "分享失败: " + exception);
            }
        });
    }

    /**
     * Both managers receive every result; calling this before start throws NullPointerException.
     */
    public static void activityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        callbackShare.onActivityResult(requestCode, resultCode, data);
    }

    static public void doSdkLogin(int callbackId) {
        Log.i(TAG, "doSdkLogin" + callbackId);
        login_callbackId = callbackId;
        isLogin = true;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        // The cached session is reused only when the token exists, is unexpired and a profile is
        // loaded; otherwise the SDK session is logged out first and a fresh prompt asks only for
        // public_profile.
        if (accessToken != null && !accessToken.isExpired() && profile != null) {
            Log.i(TAG, "accessToken" + accessToken);
            getFbLoginInfo(accessToken);
        } else {
            Log.i(TAG, "No accessToken" + accessToken);
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(
                    Rummy.instance,
                    Arrays.asList("public_profile")
            );
        }
    }

    static public void doSdkLoginOut(int callbackId) {
        Log.i(TAG, "doSdkLoginOut");
        isLogin = true;
        login_callbackId = callbackId;
        // Nothing is sent to login_callbackId here.
        LoginManager.getInstance().logOut();
    }


    static public void share(String url) {
        shareDialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build());
    }

    public static void getFbLoginInfo(final AccessToken accessToken) {
        isLogin = false;
        //获取用户信息
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,gender,email,picture,locale");
        // Fetches the "me" node with the listed fields asynchronously; the success record looks
        // like {"state":1,"access_token":...,"userId":...,"pic":url}, with optString giving "" for
        // missing fields and pic added only when picture.data exists.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // When the request fails, object is null and no result is sent to the callback id
                // for that login.
                if (object != null) {
                    try {
                        Log.i(TAG, "access_token received");
                        JSONObject loginData = new JSONObject();
                        loginData.put("state", FACEBOOK_SUCCESS);
                        loginData.put("access_token", accessToken.getToken());
                        loginData.put("userId", object.optString("id"));
                        loginData.put("uname", object.optString("name"));
                        loginData.put("gender", object.optString("gender"));
                        loginData.put("email", object.optString("email"));
                        loginData.put("locale", object.optString("locale"));
                        JSONObject picObj = object.optJSONObject("picture");
                        if (picObj != null) {
                            JSONObject data = picObj.optJSONObject("data");
                            if (data != null) {
                                loginData.put("pic", data.optString("url"));
                            }
                        }
                        Log.i(TAG, "loginData ready");
                        Helper.luaJ(login_callbackId, loginData.toString());
                    } catch (JSONException e) {
                        // A JSON failure is rethrown unchecked from the callback.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void onAppEventsLogger(String eventName, int param) {
        Log.i(TAG, "eventName:" + eventName);
        Log.i(TAG, "eventNum:" + param);
        AppEventsLogger logger = AppEventsLogger.newLogger(Rummy.instance);
        // The int is widened to the double valueToSum overload.
        logger.logEvent(eventName, param);

    }

    public static void onLoginRecord(String name) {
        Log.i(TAG, "eventName:" + name);
        AppEventsLogger logger = AppEventsLogger.newLogger(Rummy.instance);
        logger.logEvent(name, 1.0);

    }

    /**
     * The order id becomes the event value and fb_currency is fixed to INR, while the currency
     * argument goes into fb_content.
     */
    public static void onRechargeRecord(String currency, String name, int orderId) {
        Log.i(TAG, "eventName:" + name);
        Log.i(TAG, "eventNum:" + orderId);

        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", "INR");
        parameters.putString("fb_content_type", name); // 等同于 eventName
        parameters.putString("fb_content", currency);
        AppEventsLogger.newLogger(Rummy.instance).logEvent(name, orderId, parameters);
    }

    private static final String TAG = "FacebookAPI";
    private static final boolean DEBUG = true;
}
