/*
 * Shared constants for page addresses, storage keys and database table names. Page routes are
 * built by appending hash fragments to HOST; the other strings serve as preference keys and table
 * names in other classes. The two non-final statics are mutable state shared across the app.
 */
package com.lorvavex.app.bsai;

import com.lorvavex.app.bsai.bean.PhotoBean;

import java.util.ArrayList;

/**
 * 常量
 */

public class Constant {
    public static final String HOST="https://app.example";
    public static final String API_PRE = "https://api.example";
    public static final String IMAGEHOST="https://img.example";
    /**
     * Each route appends a hash fragment to HOST, so changing HOST moves every page.
     */
    public static final String LOGINURL=HOST+"/#/login";
    public static final String USER=HOST+"/#/user";
    public static final String EMBED=HOST+"/#/embed";
    public static final String PRODUCTEMBED=HOST+"/#/productEmbed";
    public static final String CLASSINFACTION=HOST+"/#/classInfaction";
    public static final String SEARCHPICTURE=HOST+"/#/searchPicture";
    public static final String POLICY=HOST+"/#/policy";

    //绑定的微信appid
    public static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
    //数据库
    public static final String DATABASENAME = "baaidb";
    //图片信息表
    public static final String IMAGETABLE = "imagethum";
    //二级目录
    public static final String SUBDIRTABLE = "subdir";
    /**
     * The subdirectory and root directory name and id constants hold field names; ROOTDIROFUSER is
     * also read as a preference key for the team id when an image is uploaded.
     */
    public static final String SUBDIROFNAME = "stateName";
    public static final String SUBDIROFUSER = "stateId";
    //一级目录
    public static final String ROOTDIRTABLE = "rootdir";
    public static final String ROOTDIROFNAME = "teamName";
    public static final String ROOTDIROFUSER = "teamId";
    public static final String QUERYFIELDKEY = "fieldKey";
    public static final String QUERYFIELDCODE = "fieldCode";
    public static final String FIELDINFO = "fieldinfo";
    public static final String HISTORY = "HISTORY";
    /**
     * Preference key under which the user id is stored; the upload code falls back to a fixed
     * value when it is empty.
     */
    public static final String USERID = "userId";
    public static final String USERNAME = "userName";
    public static final String VERSION = "VERSIOIN";
    public static final String FIRSTLOGIN = "firstlogin";
    public static final String LOGINTOKEN = "loginToken";

    public static final String SYNDATATIMESTAMP = "SYNDATATIMESTAMP";
    /**
     * Mutable and starts at 0; nothing in this class updates it.
     */
    public static long PreSyncImageTime = 0;

    //预览照片集合
    public static ArrayList<PhotoBean> previewphotoBeans;
}
