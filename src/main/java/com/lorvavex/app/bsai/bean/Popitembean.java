/*
 * Holds one selectable entry as a string id, a display name and a choose flag. It has plain
 * getters and setters with no checks, so the fields start as null, null and false.
 */
package com.lorvavex.app.bsai.bean;

public class Popitembean {
    private String id;
    private String name;
    private boolean chooseFlag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChooseFlag() {
        return chooseFlag;
    }

    public void setChooseFlag(boolean chooseFlag) {
        this.chooseFlag = chooseFlag;
    }
}
