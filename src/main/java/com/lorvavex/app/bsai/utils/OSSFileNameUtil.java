/*
 * Builds OSS object keys from ids and the current time, so the same ids give a new key on each
 * call except within the same millisecond, or second for modelPicName.
 */
package com.lorvavex.app.bsai.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class  OSSFileNameUtil {

    /**
     * 文件名
     *
     * @param necessary 必须参数（目前为模特id）
     * @return oss文件名，例如：{@code p/t34/20200327121133443P72.jpg}
     */
    public static String picName(String necessary,String ossUserid, String postfix) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        StringBuffer sb = new StringBuffer();
        sb.append("p/t");
        sb.append(necessary);
        sb.append("/");
        sb.append(dateFormat.format(new Date()));
        sb.append("P");
        sb.append(ossUserid);
        sb.append(postfix);
        return sb.toString();
    }

/**
 * 生成 OSS 的文件名
 *
 * @param prefix 换装表t ID，例如：123456
 * @param modelId 序号，补足三位
 * @param postfix 文件后缀名，例如：'.jpg'
 * @return oss文件名，格式：{@code goodsPic/p/t<prefix>/<时间><prefix>_<序号><postfix>}
 */
public static String modelPicName(String prefix, int modelId, String postfix,String goodsPic) {
       // Example: ("123", 7, ".jpg", "goodsPic") gives "goodsPic/p/t123/<14-digit
       // time>123_007.jpg".
       return goodsPic+"/p/t" + prefix + "/"+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) +
               prefix + "_" + index2String(modelId) + postfix;
}


    /**
     * Pads to three digits: 7 gives "007", 42 gives "042", and 123 and 1000 stay as they are.
     */
    private static String index2String(int index) {
        if (index < 10) {
            return "00" + index;
        } else if (index < 100) {
            return "0" + index;
        } else {
            return "" + index;
        }
    }
}
