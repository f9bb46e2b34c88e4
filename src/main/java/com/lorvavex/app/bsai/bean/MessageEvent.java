/*
 * Carries an EventBus message made of a target class name, an action, a description and an
 * optional payload. Receivers compare className and action to decide whether the event is theirs,
 * as SmartListActivity does.
 */
package com.lorvavex.app.bsai.bean;

/**
 * EventBus 消息
 */
public class MessageEvent<T> {
    private String className;
    private String action;
    private String description;
    private T obj;

    /**
     * There are no setters, so every field is fixed at construction; obj may be null, as it is in
     * SmartListActivity's token-expiry event.
     */
    public MessageEvent(String className, String action, String description, T obj) {
        this.className = className;
        this.action = action;
        this.description = description;
        this.obj = obj;
    }

    public String getClassName() {
        return className;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }

    public T getObj() {
        return obj;
    }
}
