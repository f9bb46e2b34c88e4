/*
 * Confirm result that also carries the selected item as text, alongside the inherited button
 * index.
 */
package cn.com.solvitro.library.entity;

import java.io.Serializable;

public class SignalConfirmBean extends ConfirmBean implements Serializable{

    /**
     * Null until set; stored as the plain text of the chosen item.
     */
    protected String item;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

}
