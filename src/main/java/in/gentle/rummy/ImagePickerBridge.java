package in.gentle.rummy;

import android.app.Activity;
import android.content.Intent;

/**
 * Lua's entry to the image picker. imgType 1 crops the picture (an avatar, uploaded under "head");
 * any other type compresses it (uploaded under "kyc").
 */
public class ImagePickerBridge {
    public static int imgType = 0;
    private static int callbackId = 0;

    public static void showImagePicker(int type, int callback) {
        imgType = type;
        callbackId = callback;
        Rummy.instance.startActivity(new Intent(Rummy.instance, ShowImagePicker.class));
    }

    /**
     * The folder where the app keeps its images.
     */
    public static String getRootPath() {
        return Rummy.instance.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Hands the picture's path (the "path" extra) to Lua when the picker finished with RESULT_OK.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Helper.luaJ(callbackId, data.getStringExtra("path"));
        }
    }
}
