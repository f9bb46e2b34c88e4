// Replacement, written from the app's callers, of the maker's bitmap helper: shrinks a picture
// in size and JPEG quality and writes it over the given file.
package fastdev.cn.hesc.tools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitMapUtils {
    private static final int MAX_SIDE = 1280;
    private static final int MAX_BYTES = 200 * 1024;

    public static void mixCompress(Bitmap bitmap, String filePath) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        Bitmap scaled = bitmap;
        if (longest > MAX_SIDE) {
            float ratio = (float) MAX_SIDE / longest;
            scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > MAX_BYTES && quality > 10) {
            quality -= 10;
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            out.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (scaled != bitmap) {
            scaled.recycle();
        }
    }
}
