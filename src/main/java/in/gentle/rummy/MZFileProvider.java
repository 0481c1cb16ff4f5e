/*
 * Builds a URI for an image file, choosing by API level. On Android 11 and later it inserts a
 * MediaStore image row under Pictures/<app name>/ with the file's name; on 7.0 to 10 it uses a
 * FileProvider URI with the "androidx.multidex.fileprovider" authority; below that it uses a file
 * URI. setIntentDataAndType puts an existing file on an intent, with read and optional write
 * grants.
 */
package in.gentle.rummy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class MZFileProvider {
    /**
     * On Android 11 and later the result points to a newly inserted MediaStore row, and the file's
     * bytes are not copied into it here. The result is null when an exception is caught or the
     * insert returns null.
     */
    public static Uri getUriForFile(Context context, File file) {
        Uri imgUri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String picName = Environment.DIRECTORY_PICTURES + File.separator +context.getString(R.string.app_name)+File.separator;
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, picName);
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                // The MIME type is image/jpeg whatever the file's extension is.
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                imgUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imgUri = getUriForFile24(context, file);
            } else {
                imgUri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgUri;
    }

    private static Uri getUriForFile24(Context context, File file) {
        // FileProvider throws when the file lies outside the paths configured for this authority;
        // getUriForFile catches that and returns null.
        return FileProvider.getUriForFile(context, "androidx.multidex.fileprovider", file);
    }

    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // An existing file is handed on through the FileProvider, on API 30+ as well.
            intent.setDataAndType(getUriForFile24(context, file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            // Below API 24 a plain file URI is used, with no grant flags.
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }
}
