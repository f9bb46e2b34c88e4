/*
 * Serializable holder of a result flag and a string value, filled through its setters only.
 */
package cn.com.solvitro.library.entity;

import java.io.Serializable;

public class StorageBean implements Serializable {
    private boolean result;
    private String value;

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
