/*
 * Carries a name, a state, a team name and a team id, all as strings. Name and state can be read
 * and written, while the two team fields can only be set here.
 */
package com.lorvavex.app.bsai.bean;

public class SubDirBean {
    private String name;
    private String state;
    private String teamName;
    private String teamId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
}
