/*
 * Enumerates three dialog actions: positive, neutral and negative, in that order.
 */
package belrario.hesc.com.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE,
}
