/*
 * Builds 3D model keys: (5, "a.obj", "goods") gives "goods/t5/3D/a.obj".
 */
package com.lorvavex.app.bsai.utils;

/**
 * oss工具类
 */
public class OssUtils {

    /**
     * 获取Oss文件名
     */
    public static String getOssFileName(int modelId,String modelIdName,String goodsPic){
        return goodsPic + "/t"+modelId + "/3D/" + modelIdName;
    }
}
