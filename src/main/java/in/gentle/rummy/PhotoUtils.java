package in.gentle.rummy;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class PhotoUtils {

    /**
     * The system crop screen: a square of size pixels, written as a JPEG to out. A bare file path
     * is handed on as a content uri of the app's FileProvider.
     */
    public static Intent startPhotoZoom(Uri src, Uri out, int size) {
        if (src.getScheme() == null) {
            src = FileProvider.getUriForFile(Rummy.instance, "androidx.multidex.fileprovider", new File(src.getPath()));
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    public static Intent startPhotoZoom(Uri src, String outPath, int size) {
        return startPhotoZoom(src, Uri.fromFile(new File(outPath)), size);
    }

    /**
     * The file path that MediaStore holds for a content uri; "null" when there is none.
     */
    public static String getRealPathFromUri(Uri uri) {
        String path = null;
        if ("content".equals(uri.getScheme())) {
            path = queryData(Rummy.instance, uri);
        }
        return String.valueOf(path);
    }

    /**
     * The file path behind a picked image's uri, or null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            return queryData(context, uri);
        }
        return null;
    }

    private static String queryData(Context context, Uri uri) {
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
