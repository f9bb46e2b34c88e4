package belrario.hesc.com.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Material-style dialog built on an AlertDialog builder.
 */
public class HescMaterialDialog {
    private Context context;
    private AlertDialog.Builder builder;

    public HescMaterialDialog(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }
}
