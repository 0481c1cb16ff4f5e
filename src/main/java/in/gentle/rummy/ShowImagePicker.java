/*
 * Presents a small chooser that gets an image from the camera or the gallery and hands a file path
 * back to ImagePickerBridge. Each choice first asks XXPermissions for runtime permissions, and
 * only a full grant starts the camera or pick intent. onActivityResult then sends the returned
 * image into doCropPhoto. When ImagePickerBridge.imgType is 1 the image goes through a crop intent
 * and the PHOTORESOULT result reports captureFile; otherwise BitmapUtils compresses it into
 * captureFile. The static fields imgUriOri, captureFile, outputUriOri and filePath carry state
 * between these steps, so createImageFile must run before any intent that writes to those URIs.
 */
package in.gentle.rummy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.listener.DialogUIListener;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ShowImagePicker extends Activity {
    public static final String TAG = "ShowImagePicker";
    private Button btn_take_photo, btn_pick_photo, btn_cancel;
    /**
     * Set in onCreate and read by the static getCropImageIntent and by the listeners, so it stays
     * null until this activity has been created.
     */
    public static ShowImagePicker context = null;
    // 拍照、相册
    // requestCode
    public final static int PHOTOHRAPH = 10021;// 拍照
    public static final int PHOTOZOOM = 10022;// 相册
    public static final int PHOTORESOULT = 10023;// 结果
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * A request code equal to this makes onActivityResult return at once, without reaching super.
     */
    public static final int NONE = 0;

    /**
     * Source image URI: the camera target made by createImageFile(false), or the URI picked from
     * the gallery; PHOTORESOULT handling resets it to null.
     */
    public static Uri imgUriOri;
    /**
     * The file the finished image is written to; its absolute path is what goes back to
     * ImagePickerBridge as the "path" extra.
     */
    public static File captureFile;
    /**
     * Set only by createImageFile(true), together with filePath, to give the crop step its output
     * target.
     */
    public static Uri outputUriOri;
    public static String filePath;
    private static final int SIZE_LIMIT = 512000;

    /**
     * Creates a fresh output file first, because that call fills outputUriOri and filePath. It
     * then passes PhotoUtils the content URI on Android R (API 30) and above, or the plain path on
     * older versions.
     */
    public static Intent getCropImageIntent(Uri photoUri) {
        captureFile = context.createImageFile(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return PhotoUtils.startPhotoZoom(photoUri, outputUriOri, 100);
        else
            return PhotoUtils.startPhotoZoom(photoUri, filePath, 100);
    }

    /**
     * Builds a name from the current time to the second, in the form IMG_yyyyMMdd_HHmmss.jpg, so
     * two calls within the same second give the same name.
     */
    private static String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        // Must be assigned before any button is pressed, because the listeners and
        // getCropImageIntent reach the activity through this static field.
        context = this;
        btn_take_photo = this.findViewById(R.id.btn_take_photo);
        btn_pick_photo = this.findViewById(R.id.btn_pick_photo);
        btn_cancel = this.findViewById(R.id.btn_cancel);
        // 拍照
        btn_take_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The camera path needs both storage write and camera permission, and the intent
                // starts only when all of them are granted.
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionList.add(Manifest.permission.CAMERA);
                XXPermissions.with(context)
                        .permission(permissionList)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (all) {
                                    //permission granted
                                    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Called for its side effect: it points imgUriOri at a new
                                    // file, and that URI is handed to the camera as EXTRA_OUTPUT
                                    // on the next lines.
                                    ShowImagePicker.this.createImageFile(false);
                                    Log.i(TAG, "imgUriOri:" + imgUriOri);
                                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUriOri);
                                    startActivityForResult(openCameraIntent, PHOTOHRAPH);
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // When the denial is permanent, a dialog on Rummy.instance offers
                                // to open the permission settings. Any denial, permanent or not,
                                // then closes the picker.
                                if (never) {
                                    DialogUIUtils.showMdAlert(Rummy.instance, "", Rummy.instance.getString(R.string.rationale_storage), new DialogUIListener() {
                                        @Override
                                        public void onPositive() {
                                            XXPermissions.startPermissionActivity(Rummy.instance, permissions);
                                        }

                                        @Override
                                        public void onNegative() {
                                        }
                                    }).show();
                                }
                                context.finish();
                            }
                        });
            }
        });
        // 从相册中去获取
        btn_pick_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                XXPermissions.with(context)
                        .permission(permissionList)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                // The gallery path asks for storage read and write, and starts the
                                // pick intent only when both are granted.
                                if (all) {
                                    //permission granted
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType(IMAGE_UNSPECIFIED);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivityForResult(intent, PHOTOZOOM);
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                if (never) {
                                    DialogUIUtils.showMdAlert(Rummy.instance, "", Rummy.instance.getString(R.string.rationale_storage), new DialogUIListener() {
                                        @Override
                                        public void onPositive() {
                                            XXPermissions.startPermissionActivity(Rummy.instance, permissions);
                                        }

                                        @Override
                                        public void onNegative() {
                                        }
                                    }).show();
                                }
                                context.finish();
                            }
                        });
            }
        });

        // 点击取消按钮
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.finish();
            }

        });

    }

    /**
     * Branches on ImagePickerBridge.imgType. When it is 1, the image is sent to the crop intent
     * and finished under PHOTORESOULT. Otherwise it is compressed here and reported straight to
     * the bridge.
     */
    protected void doCropPhoto(Uri data) {
        // imgType 1: crop the picked image
        if (ImagePickerBridge.imgType == 1)
            startActivityForResult(getCropImageIntent(data), PHOTORESOULT);
        else {
            String path = null;
            if (imgUriOri != null) {
                String fileName = PhotoUtils.getRealPathFromUri(imgUriOri);
                if (fileName.indexOf("null") > -1) {
                    String[] destPaths = imgUriOri.getPath().split(File.separator);
                    path = ImagePickerBridge.getRootPath() + File.separator + destPaths[destPaths.length - 1];
                } else {
                    String[] destPaths = fileName.split("file:" + File.separator + File.separator + File.separator);
                    path = destPaths[destPaths.length - 1];
                }
            }
            // Copies the source path and URI into locals before the next call, because
            // createImageFile(false) replaces imgUriOri with a new URI.
            String finalSource = path;
            Uri imguri = imgUriOri;
            captureFile = context.createImageFile(false);

            BitmapUtils.CompressFileBean compressFileBean = new BitmapUtils.CompressFileBean.Builder()
                    .setFileSource(imguri)//原始图片path，必须设置
                    .setFileCompressed(captureFile.getAbsolutePath())//最后需要压缩成的图片的path,必须设置
                    .setKb_max( 500)//压缩大小
                    .setQuality_max( 50)//压缩质量
                    .setReqWidth(1280)//压缩宽
                    .setReqHeight(720)//压缩高
                    .build();

            BitmapUtils.CompressFileCallback callback =  new BitmapUtils.CompressFileCallback() {
                @Override
                public void onCompressFileFinished(File compressFile, Bitmap bitmap) {
                    // Removes the source image once its compressed copy exists, so only
                    // captureFile remains.
                    if (finalSource != null)
                        deleteImage(finalSource);
                    String pathTmp = captureFile.getAbsolutePath();
                    final Intent resultIntent = new Intent(ShowImagePicker.this, Cocos2dxActivity.class);
                    resultIntent.putExtra("path", pathTmp);
                    // This path reports request code 0, while the crop path reports PHOTORESOULT.
                    ImagePickerBridge.onActivityResult(0, Activity.RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void onCompressFileFailed(String errorMsg) {
                    // On failure the picker closes without calling ImagePickerBridge.
                    Log.e("error", errorMsg);
                    finish();
                }
            };
            BitmapUtils.compressFile(compressFileBean, callback);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = null;
        Log.i(TAG, "返回的图片信息 requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
        if (requestCode == NONE) {
            return;
        }
        switch (requestCode) {
            case PHOTOHRAPH:// 拍照
                // A cancelled camera leaves the picker open and sends nothing to the bridge.
                if (resultCode == Activity.RESULT_OK) {
                    doCropPhoto(imgUriOri);
                }
                break;
            case PHOTOZOOM:
                // An empty pick result returns early and skips the super call at the end.
                if (data == null || data.getData() == null)
                    return;
                if (data != null) {
                    Uri uri = data.getData();
                    // When PhotoUtils resolves a path without the "file:" prefix, the picked URI
                    // is replaced by one parsed from that path.
                    path = PhotoUtils.getPath(this, uri);// 通过
                    if (path != null && !path.startsWith("file:")) {
                        uri = Uri.parse(path);
                    }
                    // Stored so that doCropPhoto and the later PHOTORESOULT step can find and
                    // delete the source image.
                    imgUriOri = uri;
                    doCropPhoto(uri);
                }
                break;

            // Crop result: the source file is found the same way as in doCropPhoto, deleted, and
            // imgUriOri is cleared. The path of captureFile, which getCropImageIntent set, is then
            // sent with the crop's own resultCode.
            case PHOTORESOULT:
                if (imgUriOri != null) {
                    String fileName = PhotoUtils.getRealPathFromUri(imgUriOri);
                    if (fileName.indexOf("null") > -1) {
                        String[] destPaths = imgUriOri.getPath().split(File.separator);
                        path = ImagePickerBridge.getRootPath() + File.separator + destPaths[destPaths.length - 1];
                    } else {
                        String[] destPaths = fileName.split("file:" + File.separator + File.separator + File.separator);
                        path = destPaths[destPaths.length - 1];
                    }
                    deleteImage(path);
                    imgUriOri = null;
                }
                String file = ShowImagePicker.captureFile.getAbsolutePath();
                final Intent i = new Intent(this, Cocos2dxActivity.class);
                i.putExtra("path", file);
                ImagePickerBridge.onActivityResult(requestCode, resultCode, i);
                finish();
                break;
            default:
                break;
        }
        // Reached only by cases that break; the early returns above skip it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the static S3API.storageRationaleDialog and finishes; the key is still
        // passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            S3API.storageRationaleDialog = null;
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks a folder, creates it if it is missing, names a new file in it and gets a content URI
     * from MZFileProvider. With isOutput true the URI and path go to outputUriOri and filePath;
     * otherwise the URI goes to imgUriOri. The file itself is not created here, and any exception,
     * including a null directory, leads to a null result.
     */
    public File createImageFile(boolean isOutput) {
        try {
            String mFileName = getPhotoFileName();
            String folderName = "";
            String path;
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ImagePickerBridge.imgType == 1) { //需要裁剪图片
                    // On API 30 and above with cropping, the file goes to a folder named after the
                    // app under the shared Pictures directory; every other case uses the app's
                    // external files directory.
                    folderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + File.separator + context.getString(R.string.app_name);
                    File folder = new File(folderName);
                    if (!folder.exists())
                        folder.mkdirs();
                    path = folder.getAbsolutePath() + File.separator + mFileName;
                    file = new File(path);
                    Uri contentUri = MZFileProvider.getUriForFile(this, file);
                    if (isOutput) {
                        outputUriOri = contentUri;
                        filePath = path;
                    } else
                        imgUriOri = contentUri;
                } else {
                    folderName = context.getExternalFilesDir(null).getAbsoluteFile().toString();
                    File folder = new File(folderName);
                    if (!folder.exists())
                        folder.mkdirs();
                    path = folder.getAbsolutePath() + File.separator + mFileName;
                    file = new File(path);
                    Uri contentUri = MZFileProvider.getUriForFile(this, file);
                    if (isOutput) {
                        outputUriOri = contentUri;
                        filePath = path;
                    } else
                        imgUriOri = contentUri;
                }

            } else {
                folderName = context.getExternalFilesDir(null).getAbsoluteFile().toString();
                File folder = new File(folderName);
                if (!folder.exists())
                    folder.mkdirs();
                path = folder.getAbsolutePath() + File.separator + mFileName;
                file = new File(path);
                Uri contentUri = MZFileProvider.getUriForFile(this, file);
                if (isOutput) {
                    outputUriOri = contentUri;
                    filePath = path;
                } else
                    imgUriOri = contentUri;
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void deleteImage(String path) {
        // The boolean result is ignored, so a missing file is passed over without notice.
        new File(path).delete();
    }
}
