// Replacement, written from the app's callers, of the maker's toast helper.
package fastdev.cn.hesc.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
