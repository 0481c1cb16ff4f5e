/*
 * Uploads and downloads files to S3 for Lua callers, using temporary session credentials fetched
 * over HTTP from apiUrl. initS3 stores the URL and makes a first fetch. s3Handle runs a transfer
 * only when credentials and a TransferUtility exist and have not expired, and otherwise hands the
 * request to updateS3, which fetches credentials, rebuilds the TransferUtility and calls s3Handle
 * again. Each transfer first goes through an XXPermissions storage request. Tasks are then keyed
 * by path in taskMap, so repeated requests for the same path join the running task. Results reach
 * each Lua callback as a JSON string on the GL thread about 100 ms after the outcome is known, and
 * the task leaves the map at that point.
 */
package in.gentle.rummy;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cclua.LuaJ;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.bean.BuildBean;
import com.dou361.dialogui.listener.DialogUIListener;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class S3API {
    /**
     * Created by getInstance. s3Handle and the network callbacks read it directly, so initS3 must
     * have run before any transfer.
     */
    private static S3API instance;

    private TransferUtility utility;
    private S3Instance s3;
    /**
     * Maps a request path to its task from the moment the task is created until its result is
     * delivered.
     */
    private Map<String, Task> taskMap = new HashMap<>();
    private static String apiUrl;

    /**
     * Set when a request arrives without storage permission. While it stays true, further requests
     * that still lack permission fail at once with reason PERMISSION instead of opening another
     * prompt.
     */
    private static boolean permissioning;

    public static S3API getInstance() {
        if (instance == null) instance = new S3API();
        return instance;
    }

    S3API() {

    }

    /**
     * Acts as the credentials object for AmazonS3Client. update overwrites the fields in place, so
     * the same object is kept across fetches.
     */
    private static class S3Instance implements AWSSessionCredentials {
        private String token;
        private String key;
        private String id;
        private String region;
        private String bucket;
        /**
         * isExpired compares this with System.currentTimeMillis, so it has to be in epoch
         * milliseconds.
         */
        private long expire;

        S3Instance(String token, String key, String id, String region, String bucket, long expire) {
            this.token = token;
            this.key = key;
            this.id = id;
            this.region = region;
            this.bucket = bucket;
            this.expire = expire;
        }

        /**
         * An expiry exactly equal to the current time already counts as expired.
         */
        public boolean isExpired() {
            long current = System.currentTimeMillis();
            return expire <= current;
        }

        public void update(String token, String key, String id, String region, String bucket, long expire) {
            this.token = token;
            this.key = key;
            this.id = id;
            this.region = region;
            this.bucket = bucket;
            this.expire = expire;
        }

        public String getRegion() {return region;}

        public String getBucket() {return bucket;}

        @Override
        public String getSessionToken() {return token;}

        @Override
        public String getAWSAccessKeyId() {return id;}

        @Override
        public String getAWSSecretKey() {return key;}
    }

    /**
     * A type of 1 means download, and any other value means upload.
     */
    private static class Task {
        private int type;
        private String path;
        private String name;
        private ArrayList<Integer> callbackList;

        Task(int type, String path, int callback) {
            this.type = type;
            this.path = path;
            this.callbackList = new ArrayList<>();
            this.callbackList.add(callback);
            setName();
        }

        /**
         * Takes the last path segment, so "a/b/c.jpg" gives "c.jpg" and a path with no slash is
         * used whole. split drops trailing empty strings, so "a/b/" gives "b".
         */
        private void setName() {
            String[] splits = path.split("/");
            name = splits[splits.length-1];
        }

        /**
         * A request that joins this task receives the same result string as the one that started
         * it.
         */
        void updateCallbackList(int callback) {
            callbackList.add(callback);
        }

        void run() {
            TransferObserver transferObserver;
            if (type == 1) {
                String filepath = getDownloadName();
                File file = new File(filepath);
                // An existing local file counts as already downloaded, so success is reported
                // without any network call.
                if (file.exists()) {

                    final String result = "{\"success\":true,\"filepath\":\"" + filepath + "\"}";
                    Log.e("FileExists", result);

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Callbacks are invoked, cleared and the map entry removed on the GL
                            // thread. A later request for the same path therefore starts a fresh
                            // task. Each delay creates its own Timer.
                            Rummy.instance.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Integer callback : callbackList) {
                                        Helper.luaJ(callback, result);
                                    }
                                    callbackList.clear();
                                    S3API.instance.taskMap.remove(path);
                                }
                            });
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 100);
                    return;
                }
                // The remote path serves as the object key, and the file is saved under the local
                // root by name alone.
                transferObserver = instance.utility.download(path, file);
            } else {
                File file = new File(path);
                // The local path is uploaded under the key built by getUploadName.
                transferObserver = instance.utility.upload(getUploadName(), file);
            }
            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only the COMPLETED state leads to a callback from this method.
                    if (state == TransferState.COMPLETED) {
                        // A download reports the local file path, while an upload reports the S3
                        // key recorded by the observer.
                        String part = type == 1 ? getDownloadName() : transferObserver.getKey();
                        final String result = "{\"success\":true,\"filepath\":\"" + part + "\"}";
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                Rummy.instance.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (Integer callback : callbackList) {
                                            Helper.luaJ(callback, result);
                                        }
                                        callbackList.clear();
                                        S3API.instance.taskMap.remove(path);
                                    }
                                });
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(timerTask, 100);
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long max) {}

                @Override
                public void onError(int id, Exception ex) {

                    // A failure reply carries no filepath, only success false.
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Rummy.instance.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Integer callback : callbackList) {
                                        Helper.luaJ(callback, "{\"success\":false}");
                                    }
                                    callbackList.clear();
                                    S3API.instance.taskMap.remove(path);
                                }
                            });
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 100);
                    Log.e("S3Error_FilePath", path);
                    Log.e("S3Error", String.valueOf(ex.getMessage()));
                }
            });
        }

        private String getUploadName() {
            // imgType is read when this is called, not stored in the task. Completion reports the
            // key that the upload was started with.
            String pathType = (ImagePickerBridge.imgType == 1) ? "head" : "kyc";
            // For example, imgType 1 and the name "a.jpg" give "<package>/head/a.jpg". Any other
            // imgType gives "<package>/kyc/a.jpg".
            return Rummy.instance.getPackageName() + File.separator + pathType + File.separator + name;
        }

        private String getDownloadName() {
            // Only the last segment is used, so two remote paths ending in the same name share one
            // local file and the same exists check.
            return ImagePickerBridge.getRootPath() + File.separator + name;
        }
    }

    /**
     * The empty params and the callback of 0 mark this fetch as initial, so updateS3 neither
     * retries nor reports a failure.
     */
    public static void initS3(String api) {
        apiUrl = api;
        getInstance().updateS3("", 0);
        Log.e("S3", "inited");
    }

    /**
     * params is JSON with "type" and "path". Transfers only run once both credentials and
     * TransferUtility exist and the credentials have not expired. Before that, credentials are
     * fetched and this call is repeated from the network callback.
     */
    public static void s3Handle(final String params, final int callback) {
        if (S3API.instance != null && S3API.instance.s3 != null && S3API.instance.utility != null
                && !S3API.instance.s3.isExpired()) {

            // The flag is set only when permission is missing. A request that already has
            // permission still goes through XXPermissions below.
            if (ContextCompat.checkSelfPermission(Rummy.instance, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (permissioning) {
                    Helper.luaJ(callback, "{\"success\":false,\"reason\":\"PERMISSION\"}");
                    return;
                }
                permissioning = true;
            }

            // Storage permission is requested on every call, even when it is already granted, and
            // the transfer only starts from onGranted.
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            XXPermissions.with(Rummy.instance)
                    .permission(permissions)
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // Only one permission is requested, so all is true exactly when that
                            // permission is granted.
                            if (all) {
                                Log.e("S3Handle", params);
                                try {
                                    JSONObject data = new JSONObject(params);
                                    int type = data.getInt("type");
                                    String path = data.getString("path");
                                    // A duplicate path adds its callback to the existing task and
                                    // starts no second transfer. The new request's type is not
                                    // checked.
                                    if (S3API.instance.taskMap.containsKey(path)) {
                                        S3API.instance.taskMap.get(path).updateCallbackList(callback);
                                    } else {
                                        Task task = new Task(type, path, callback);
                                        S3API.instance.taskMap.put(path, task);
                                        task.run();
                                        // Lua hears PERMISSION_GRANTED only when the request that
                                        // had to ask for permission starts a new task.
                                        if (permissioning) {
                                            permissioning = false;
                                            LuaJ.dispatchEvent("PERMISSION_GRANTED", "android.permission.READ_EXTERNAL_STORAGE");
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Malformed params are only logged, and the callback is never
                                    // called.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            // Clearing the flag lets the next request prompt again.
                            permissioning = false;
                            Helper.luaJ(callback, "{\"success\":false,\"reason\":\"PERMISSION\"}");
                            // never is true when the denial is permanent. The dialog's positive
                            // button opens the settings page, whose return Rummy.onActivityResult
                            // handles under XXPermissions.REQUEST_CODE.
                            if (never) {
                                // `storageRationaleDialog` keeps a second rationale dialog from
                                // stacking on top of one already showing. Every dialog outcome
                                // clears it, and so does the Back key in Rummy.
                                if (storageRationaleDialog == null) {
                                    storageRationaleDialog = DialogUIUtils.showMdAlert(Rummy.instance, "",
                                            Rummy.instance.getString(R.string.rationale_storage),
                                            new DialogUIListener() {
                                                @Override
                                                public void onPositive() {
                                                    XXPermissions.startPermissionActivity(Rummy.instance, permissions);
                                                    storageRationaleDialog = null;
                                                }
                                                @Override
                                                public void onNegative() {
                                                    storageRationaleDialog = null;
                                                }
                                                @Override
                                                public void onCancle() {
                                                    storageRationaleDialog = null;
                                                }
                                            });
                                    storageRationaleDialog.show();
                                }
                            }
                        }
                    });
        } else {
            // Missing or expired credentials lead to a fetch followed by a retry. If the singleton
            // was never created, the request ends with no callback at all.
            if (S3API.instance != null) {
                S3API.instance.updateS3(params, callback);
            }
        }
    }

    /**
     * Makes a GET request to apiUrl with a new OkHttpClient on each call. Both result methods run
     * on an OkHttp thread, not the GL thread.
     */
    private void updateS3(final String params, final int callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(apiUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A callback of 0 stands for no Lua caller, as with the initS3 fetch.
                if (callback != 0) Helper.luaJ(callback, "{\"success\":false}");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // The body has to be a JSON object whose "data" member holds the six
                        // fields read below. A missing field throws and ends up in the catch
                        // block.
                        JSONObject obj = new JSONObject(response.body().string());

                        obj = obj.getJSONObject("data");
                        String token = obj.getString("session_token");
                        String key = obj.getString("secret_access_key");
                        String id = obj.getString("access_key_id");
                        String region = obj.getString("region");
                        String bucket = obj.getString("bucket");
                        long stamp = obj.getLong("expiration");

                        // The first fetch creates the credentials object, and later fetches
                        // refresh the same object.
                        if (S3API.instance.s3 == null) {
                            S3API.instance.s3 = new S3Instance(token, key, id, region, bucket, stamp);
                        } else {
                            S3API.instance.s3.update(token, key, id, region, bucket, stamp);
                        }

                        JSONObject aws = new JSONObject();

                        JSONObject transferUtilityConfig = new JSONObject();
                        // The nested object is stored by reference, so filling
                        // transferUtilityConfig after attaching it still ends up inside `aws`.
                        aws.putOpt("S3TransferUtility", transferUtilityConfig);
                        transferUtilityConfig.put("Region", S3API.instance.s3.getRegion());
                        transferUtilityConfig.put("Bucket", S3API.instance.s3.getBucket());

                        TransferNetworkLossHandler.getInstance(Rummy.instance);
                        AWSConfiguration configuration = new AWSConfiguration(aws);
                        AmazonS3Client amazonS3Client =  new AmazonS3Client(S3API.instance.s3);


                        // A new TransferUtility is built after every successful fetch and replaces
                        // the previous one.
                        S3API.this.utility = TransferUtility.builder()
                                .context(Rummy.instance)
                                .s3Client(amazonS3Client)
                                .awsConfiguration(configuration)
                                .build();

                        // Repeats the request that triggered the credential fetch. The initial
                        // fetch from initS3 carries nothing to repeat. Credentials that are already
                        // expired fail the request rather than fetching again.
                        if (!params.equals("") && callback != 0) {
                            if (S3API.instance.s3.isExpired()) Helper.luaJ(callback, "{\"success\":false}");
                            else S3API.s3Handle(params, callback);
                        }

                    } catch (JSONException e) {
                        // A parse failure is only logged, so a waiting Lua callback is never
                        // answered.
                        e.printStackTrace();
                    }
                } else if (callback != 0) {
                    // A non-success HTTP status is reported as a plain failure to any real
                    // callback.
                    Helper.luaJ(callback, "{\"success\":false}");
                }
            }
        });
    }

    /**
     * Non-null while the storage rationale dialog is showing. Every dialog outcome in s3Handle
     * resets it, and so does the Back key in Rummy.
     */
    public static BuildBean storageRationaleDialog;
}
