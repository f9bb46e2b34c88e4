// Replacement, written from the app's callers, of the maker's time helper: formats a time in
// milliseconds with a date pattern.
package fastdev.cn.hesc.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String longToString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
