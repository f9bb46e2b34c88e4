package belrario.hesc.com.materialdialogs;

import android.content.Context;

/**
 * Material-style dialog; the app only creates it.
 */
public class HescMaterialDialog {
    /**
     * Keeps only the context passed in; nothing else is set up here.
     */
    private Context context;

    /**
     * The context is stored as given and not used further in this class.
     */
    public HescMaterialDialog(Context context) {
        this.context = context;
    }
}
