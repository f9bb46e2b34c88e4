/*
 * Pairs a page name with a typed data payload; instances are filled through setters only.
 */
package com.lorvavex.app.bsai.bean;

/**
 * 发送给页面的数据，字段名即JSON的键
 */
public class JSBean<T> {
    private String pageName;
    private T data;

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setData(T data) {
        this.data = data;
    }
}
