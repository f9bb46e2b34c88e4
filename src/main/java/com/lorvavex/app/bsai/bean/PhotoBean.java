/*
 * A serializable record of one photo: its id, image URL, state, team id, creation time and a
 * selection flag. Only some fields have getters; state and teamId have only setters.
 */
package com.lorvavex.app.bsai.bean;

import java.io.Serializable;

public class PhotoBean implements Serializable {
    private String id;
    private String imageSrc;
    private String state;
    private String teamId;
    /**
     * This holds the creation time as the decimal string of a long. SmartListActivity parses it
     * back with Long.parseLong to derive the day.
     */
    private String gmtCreate;
    /**
     * The selection flag that PhotoAlbumAdapter toggles in choose mode and clears when it returns
     * to normal mode.
     */
    private boolean check;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(String gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
