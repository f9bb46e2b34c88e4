/*
 * Builds the app's server calls against one base URL. Each call is a JSON POST through
 * HttpWebUtils. Every method first reads the saved login token through ShareDataUtil with the held
 * Context, puts it in a "loginToken" header, builds that endpoint's parameter map and passes the
 * caller's listener through unchanged. Because the token is read again on each call, a token saved
 * after this object was built is still sent. getTeamList and getStateList send an empty parameter
 * map.
 */
package com.lorvavex.app.bsai.webapi;

import android.content.Context;
import android.util.Log;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import java.util.HashMap;
import java.util.Map;

import webutil.hesc.com.request.HttpRequest;

public class Webapi {
    /**
     * The Context is used only to reach ShareDataUtil for the stored token.
     */
    private Context mContext;
    public Webapi(Context context) {
        mContext = context;
    }

    /**
     * Shared by all instances. Each method appends its endpoint path, e.g. BaseUrl +
     * "/phone/team/getTeamList".
     */
    private static String BaseUrl = "https://api3.example";

    /**
     * Overwritten at the start of every method, so the empty initial value is only seen before the
     * first call.
     */
    private String loginToken = "";

    public void getTeamList(HttpRequest.OnResponseLister onResponseLister) {
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String, String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        Map<String,String> param=new HashMap<>();
        // An empty map, not null, is passed as the JSON body.
        httpWebUtils.postwithJson(BaseUrl + "/phone/team/getTeamList", param, header, onResponseLister);
    }

    public void getStateList(HttpRequest.OnResponseLister onResponseLister) {
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String, String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        Map<String,String> param=new HashMap<>();
        httpWebUtils.postwithJson(BaseUrl + "/phone/product/getStateList", param, header, onResponseLister);
    }

    /**
     * The caller's map is sent as the body as given; only the header is added here.
     */
    public void getListBySearch(HashMap<String,String> param, HttpRequest.OnResponseLister onResponseLister) {
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String, String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        httpWebUtils.postwithJson(BaseUrl + "/phone/product/getListBySearch", param, header, onResponseLister);
    }

    public void imageSync(long updateTime,HttpRequest.OnResponseLister onResponseLister){
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils=new HttpWebUtils();
        Map<String,String> header=new HashMap<>();
        header.put("loginToken",loginToken);
        // The map is typed Object so updateTime is stored as a Long, not a String. postwithJson
        // accepts any Object body.
        Map<String,Object> param=new HashMap<>();
        param.put("updateTime",updateTime);
        // Logs the parameter map at info level before the request is sent.
        Log.i("imageSync request:",param.toString());
        httpWebUtils.postwithJson(BaseUrl + "/phone/product/imageSync", param, header, onResponseLister);

    }

    public void changeTeam(long teamId, HttpRequest.OnResponseLister onResponseLister) {
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String, String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        Map<String, Object> param = new HashMap<>();
        // teamId is boxed to a Long in the Object-typed map.
        param.put("teamId",teamId);
        httpWebUtils.postwithJson(BaseUrl + "/phone/team/changeTeam", param, header, onResponseLister);
    }

    /**
     * 投送资料
     * @param state
     * @param originalImageSrc
     * @param onResponseLister
     */
    public void addFile(String state,String originalImageSrc,HttpRequest.OnResponseLister onResponseLister) {
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String , String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        Map<String ,String> param = new HashMap<>();
        param.put("originalImageSrc",originalImageSrc);
        param.put("state",state);
        // fileName is the text after the last '/'. For "a/b/c.jpg", lastIndexOf gives 3, so
        // substring(4) is "c.jpg". With no '/', lastIndexOf returns -1 and substring(0) keeps the
        // whole string. A null originalImageSrc throws NullPointerException here.
        param.put("fileName" , originalImageSrc.substring(originalImageSrc.lastIndexOf("/")+ 1));
        httpWebUtils.postwithJson(BaseUrl + "/phone/mq/insert",param , header, onResponseLister);
    }

    /**
     * Posts to the same endpoint as getListBySearch, but builds the map from three named fields
     * instead of taking it from the caller.
     */
    public void queryFileList(String state, String fieldCode, String fieldValue,HttpRequest.OnResponseLister onResponseLister) {
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String, String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        Map<String , String > param = new HashMap<>();
        param.put("fieldCode",fieldCode);
        param.put("state" ,state);
        param.put("fieldValue",fieldValue);
        // Logs the three search fields at error level before sending.
        Log.e("queryFileList","fieldCode:"+fieldCode+",state:"+state+",fieldValue:"+fieldValue);
        httpWebUtils.postwithJson(BaseUrl + "/phone/product/getListBySearch", param, header, onResponseLister);
    }

    /**
     * 根据file_id 获取 原始图片
     * @param id
     * @param onResponseLister
     */
    public void getRealPicture(String id , HttpRequest.OnResponseLister onResponseLister){
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String, String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        Map<String , String > param = new HashMap<>();
        // The id string is the only body field for the findOriginalSrc endpoint.
        param.put("id" , id);
        httpWebUtils.postwithJson(BaseUrl + "/phone/product/findOriginalSrc", param, header, onResponseLister);

    }

    public void getVersion(String type , HttpRequest.OnResponseLister onResponseLister){
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils = new HttpWebUtils();
        Map<String, String> header = new HashMap<>();
        header.put("loginToken", loginToken);
        Map<String , String > param = new HashMap<>();
        // The type string is the only body field for the version lookup.
        param.put("type" ,type);
        httpWebUtils.postwithJson(BaseUrl + "/phone/systemAppVersion/getByType", param, header, onResponseLister);
    }

    /**
     * Hits the same imageSync endpoint as imageSync but adds a state field next to updateTime. It
     * does not log the parameters.
     */
    public void imageSyncOfsubDir(long updateTime,String state,HttpRequest.OnResponseLister onResponseLister){
        loginToken = ShareDataUtil.getInstance(mContext).getString("loginToken");
        HttpWebUtils httpWebUtils=new HttpWebUtils();
        Map<String,String> header=new HashMap<>();
        header.put("loginToken",loginToken);
        Map<String,Object> param=new HashMap<>();
        param.put("updateTime",updateTime);
        param.put("state" ,state);
        httpWebUtils.postwithJson(BaseUrl + "/phone/product/imageSync", param, header, onResponseLister);
    }
}
