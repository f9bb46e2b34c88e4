// Replacement, written from the app's callers, of the maker's display helper: the screen size in
// pixels.
package fastdev.cn.hesc.tools;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {
    private final Point size = new Point();

    public DisplayUtils(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
    }

    public int getWidth() {
        return size.x;
    }

    public int getHeight() {
        return size.y;
    }
}
