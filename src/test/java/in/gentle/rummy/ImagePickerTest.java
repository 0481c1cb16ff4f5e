/*
 * Tests the image picker as Lua opens it through ImagePickerBridge. Each test opens
 * ShowImagePicker and answers its ACTION_PICK request with a generated picture. Type 2 must end in
 * a compressed JPEG whose path reaches Lua, type 1 in a crop request, and cancel in no callback.
 * One more test checks that MZFileProvider shares a file through the FileProvider authority.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ImagePickerTest extends LaunchedApp {

    @Before
    public void grantStorage() {
        // Grants storage and camera up front so the picker never stops to ask for them.
        shadowOf(rummy.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The open call as Lua makes it; returns the picker it starts. */
    private ShowImagePicker open(int type, int callback) {
        ImagePickerBridge.showImagePicker(type, callback);
        // showImagePicker starts the picker from Rummy, so the intent is read from Rummy's shadow
        // and the picker activity is built from it.
        Intent intent = shadowOf(rummy).getNextStartedActivity();
        assertEquals(ShowImagePicker.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ShowImagePicker.class, intent).setup().get();
    }

    /** Picks a noisy 2000x1500 picture that lies in the app's image folder. */
    private File pick(ShowImagePicker picker) throws Exception {
        // Every other pixel of every other row gets a random colour from a fixed seed, so the
        // picture is the same each run and large enough as a JPEG to make the quality steps
        // matter.
        Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 1500; y += 2) {
            for (int x = 0; x < 2000; x += 2) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        File source = new File(ImagePickerBridge.getRootPath(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picker.findViewById(R.id.btn_pick_photo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The gallery answer carries a file uri for the saved PNG.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        idle();
        return source;
    }

    @Test
    public void aPickedPictureIsCompressedAndItsPathReachesLua() throws Exception {
        ShowImagePicker picker = open(2, 61);
        File source = pick(picker);

        // Exactly one path is expected per pick.
        assertEquals(1, lua(61).size());
        File result = new File(lua(61).get(0));
        // The test expects at most 500 KB, the JPEG start bytes FF D8, and both sides within
        // 1280x720; a 2000x1500 source fits at about 960x720.
        assertTrue(result.length() > 0 && result.length() <= 500 * 1024);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getPath(), options);
        byte[] jpeg = Files.readAllBytes(result.toPath());
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        assertTrue(options.outWidth <= 1280 && options.outHeight <= 720 && options.outWidth > 0);
        // After compressing, the picked source is expected to be gone and the picker to be
        // finishing.
        assertFalse(source.exists());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void typeOneCropsInstead() throws Exception {
        ShowImagePicker picker = open(1, 62);
        pick(picker);

        // For type 1 the request after the pick is the system crop with code PHOTORESOULT. Its
        // data is a content uri under the app's FileProvider authority, and Lua hears nothing
        // until the crop returns.
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(ShowImagePicker.PHOTORESOULT, crop.requestCode);
        assertEquals("content", crop.intent.getData().getScheme());
        assertEquals("androidx.multidex.fileprovider", crop.intent.getData().getAuthority());
        assertTrue(lua(62).isEmpty());
    }

    @Test
    public void anExistingFileIsHandedOnThroughTheFileProvider() throws Exception {
        File file = new File(ImagePickerBridge.getRootPath(), "shared.jpg");
        assertTrue(file.createNewFile());
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The view intent is expected to get a content uri under the FileProvider authority for a
        // file in the app's image folder.
        MZFileProvider.setIntentDataAndType(rummy, view, "image/jpeg", file, false);
        assertEquals("androidx.multidex.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void cancelFinishesWithNoCallback() {
        ShowImagePicker picker = open(2, 63);
        // Cancel must finish the picker without calling Lua.
        picker.findViewById(R.id.btn_cancel).performClick();
        assertTrue(picker.isFinishing());
        assertTrue(lua(63).isEmpty());
    }
}
