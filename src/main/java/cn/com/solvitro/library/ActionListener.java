/*
 * Callback that receives an action type together with a message string.
 */
package cn.com.solvitro.library;

public interface ActionListener {
    void onAction(ActionType actionType, String message);
}
