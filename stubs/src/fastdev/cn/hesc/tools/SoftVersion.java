// Replacement, written from the app's callers, of the maker's version helper: the installed
// app's version code.
package fastdev.cn.hesc.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class SoftVersion {
    private final Context context;

    public SoftVersion(Context context) {
        this.context = context;
    }

    public int getVersioncode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
