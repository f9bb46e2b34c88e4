/*
 * Wraps HttpRequest for form posts, JSON posts, GET requests and file downloads. Each method
 * creates a fresh HttpRequest, calls its request method, then registers the caller's listener on
 * that same instance. The shorter overloads pass null for the header or parameter map, and the
 * longer ones use that null to choose the HttpRequest variant without it. No state is kept between
 * calls.
 */
package com.lorvavex.app.bsai.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webutil.hesc.com.request.HttpRequest;

public class HttpWebUtils {
    public void postwithForm(String url, Map<String, String> lparams, HttpRequest.OnResponseLister onResponseLister) {
        postwithForm(url, lparams, null, onResponseLister);
    }

    public void postwithForm(String url, Map<String, String> lparams, Map<String, String> header, HttpRequest.OnResponseLister onResponseLister) {
        // The map is split into parallel key and value lists in one entrySet pass, so index i of
        // keys always pairs with index i of values. For example, {a=1, b=2} gives keys [a, b] and
        // values [1, 2], in whatever order the map iterates. A null lparams throws
        // NullPointerException here.
        List<String> lisKeys = new ArrayList<>();
        List<String> lisValues = new ArrayList<>();
        for (Map.Entry<String, String> s : lparams.entrySet()) {
            lisKeys.add(s.getKey());
            lisValues.add(s.getValue());
        }
        String[] keys = lisKeys.toArray(new String[lisKeys.size()]);
        String[] values = lisValues.toArray(new String[lisKeys.size()]);
        HttpRequest httpRequest = new HttpRequest();
        // A null header selects the form overload that takes no header map.
        if (header == null) {
            httpRequest.requestWeb_PostForm(url, keys, values);
        } else {
            httpRequest.requestWeb_PostForm(url, keys, values, header);
        }
        httpRequest.setOnResponseLister(onResponseLister);
    }


    public void postwithJson(String url, Object obj, HttpRequest.OnResponseLister onResponseLister) {
        postwithJson(url, obj, null, onResponseLister);
    }

    public void postwithJson(String url, Object obj, Map<String, String> header, HttpRequest.OnResponseLister onResponseLister) {
        HttpRequest httpRequest = new HttpRequest();
        // Unlike the form and GET methods, the header map goes through unchanged, including the
        // null passed by the three-argument overload.
        httpRequest.requestWebOfJson_UTF(url, obj, header);
        httpRequest.setOnResponseLister(onResponseLister);
    }

    public void get(String url, HttpRequest.OnResponseLister onResponseLister) {
        get(url, null, onResponseLister);
    }

    public void get(String url,Map<String,String> param,HttpRequest.OnResponseLister onResponseLister){
        HttpRequest httpRequest=new HttpRequest();
        // A null param map selects the plain-URL GET. Otherwise the map is handed to HttpRequest's
        // parameterised GET.
        if(param==null){
            httpRequest.requestWeb_Get(url);
        }else{
            httpRequest.requestWeb_Get(url,param);
        }
        httpRequest.setOnResponseLister(onResponseLister);
    }


    public void downLoadFile(String url, String savePath, String saveFileName, HttpRequest.OnResponseLister onResponseLister) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.downLoadFile(url,savePath,saveFileName);
        httpRequest.setOnResponseLister(onResponseLister);
    }
}
