/*
 * Stores an integer team id, a name and a choose flag, all set through plain setters. teamId
 * starts at 0 and chooseFlag at false until they are set.
 */
package com.lorvavex.app.bsai.bean;

public class RootDirBean {
    private int teamId;
    private String name;
    private boolean chooseFlag;

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChooseFlag(boolean chooseFlag) {
        this.chooseFlag = chooseFlag;
    }
}
