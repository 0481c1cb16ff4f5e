/*
 * Shrinks a picture given by uri into a JPEG file in three stages. First a bounds-only decode
 * reads its size, then a second decode subsamples it by a power of two. A scaled copy then fits
 * inside reqWidth x reqHeight and keeps its aspect ratio. Finally the JPEG quality falls from
 * quality_max in steps of ten until the bytes fit kb_max kilobytes, and the result is written to
 * fileCompressed. Settings come from a CompressFileBean made by its Builder, and the outcome or
 * any IOException reaches the caller through CompressFileCallback on the calling thread.
 */
package in.gentle.rummy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Compresses a picture into a JPEG that fits reqWidth x reqHeight and, where the quality allows,
 * kb_max kilobytes.
 */
public class BitmapUtils {

    public interface CompressFileCallback {
        void onCompressFileFinished(File compressFile, Bitmap bitmap);

        void onCompressFileFailed(String errorMsg);
    }

    /**
     * Unset fields keep Java defaults (null, 0), so compressFile expects a source uri, a target
     * path, positive sizes and a quality before it runs.
     */
    public static class CompressFileBean {
        private Uri fileSource;
        private String fileCompressed;
        private int kb_max;
        private int quality_max;
        private int reqWidth;
        private int reqHeight;

        public static class Builder {
            /**
             * The builder fills one bean and build returns that same instance, so a setter called
             * after build still changes the built bean.
             */
            private final CompressFileBean bean = new CompressFileBean();

            public Builder setFileSource(Uri fileSource) {
                bean.fileSource = fileSource;
                return this;
            }

            public Builder setFileCompressed(String fileCompressed) {
                bean.fileCompressed = fileCompressed;
                return this;
            }

            public Builder setKb_max(int kb_max) {
                bean.kb_max = kb_max;
                return this;
            }

            public Builder setQuality_max(int quality_max) {
                bean.quality_max = quality_max;
                return this;
            }

            public Builder setReqWidth(int reqWidth) {
                bean.reqWidth = reqWidth;
                return this;
            }

            public Builder setReqHeight(int reqHeight) {
                bean.reqHeight = reqHeight;
                return this;
            }

            public CompressFileBean build() {
                return bean;
            }
        }
    }

    /**
     * Reads the source twice, once for bounds and once for pixels, so the uri must be readable
     * more than once; open needs Rummy.instance to be set.
     */
    public static void compressFile(CompressFileBean bean, CompressFileCallback callback) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(bean.fileSource)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // When the bounds decode fails the sizes are not positive, which is how a file that is
            // not a picture is caught before any pixels are loaded.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                callback.onCompressFileFailed("not a picture: " + bean.fileSource);
                return;
            }
            // Decode at the largest power-of-two reduction that still covers the wanted size.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the next halving still covers both wanted sides. For
            // 1280x720 from a 4000x3000 source: 2000x1500 passes, so the size becomes 2; 1000 is
            // below 1280, so it stops and decodes at 2000x1500.
            while (options.outWidth / (options.inSampleSize * 2) >= bean.reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= bean.reqHeight) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = open(bean.fileSource)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                callback.onCompressFileFailed("cannot decode " + bean.fileSource);
                return;
            }
            // Capped at 1 so small pictures are never enlarged; the smaller ratio keeps both sides
            // inside the box, e.g. 2000x1500 into 1280x720 gives min(0.64, 0.48), about 960x720.
            float scale = Math.min(1f, Math.min((float) bean.reqWidth / bitmap.getWidth(),
                    (float) bean.reqHeight / bitmap.getHeight()));
            if (scale < 1f) {
                // The int cast truncates, and Math.max keeps each side at least one pixel for very
                // thin pictures.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            }
            // Lower the quality in steps until the file fits kb_max.
            int quality = bean.quality_max;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // kb_max * 1024 turns kilobytes into bytes. From quality_max 90 the tries are 90, 80
            // and so on, and the loop stops once quality is 10 or below even if the file is still
            // too big, so kb_max is a goal rather than a bound.
            while (out.size() > bean.kb_max * 1024 && quality > 10) {
                quality -= 10;
                // Clears the previous try so each size check sees only the newest encoding.
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            // Any file already at fileCompressed is overwritten.
            File file = new File(bean.fileCompressed);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                out.writeTo(fos);
            }
            // The callback gets the scaled bitmap in memory, not one decoded from the written
            // JPEG.
            callback.onCompressFileFinished(file, bitmap);
        } catch (IOException e) {
            // Only IOException is turned into a failure callback, with the exception's toString as
            // the message.
            callback.onCompressFileFailed(e.toString());
        }
    }

    /**
     * A content or file uri goes through the content resolver; a bare path is read as a file.
     */
    private static InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        return Rummy.instance.getContentResolver().openInputStream(uri);
    }
}
