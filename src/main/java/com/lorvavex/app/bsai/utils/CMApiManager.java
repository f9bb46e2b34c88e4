/*
 * Puts one local file into the "searchimg" OSS bucket. uploadImage builds a new client on each
 * call, with temporary credentials fetched from the STS token endpoint. It runs putObject
 * synchronously on the caller's thread and reports through the listener: onResponse with the image
 * URL, or onError with a message.
 */
package com.lorvavex.app.bsai.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import webutil.hesc.com.request.HttpRequest;

public class CMApiManager {


    //    上传图片
    public static void uploadImage(Context context,String filepath,String newfileName, final HttpRequest.OnResponseLister listener) {
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider("https://api.uploader.example/sts/token");
// 初始化ClientConfiguration。
        ClientConfiguration conf = new ClientConfiguration();
// 连接超时。
        conf.setConnectionTimeout(3000 *100);
// socket超时。
        conf.setSocketTimeout(3000 *100);
        // 最大并发请求数。
        conf.setMaxConcurrentRequest(10);
// 失败后最大重试次数。
        conf.setMaxErrorRetry(3);
        // The timeouts set above are 3000 * 100 = 300000 ms, five minutes each for connecting and
        // for socket reads.
        OSS oss = new OSSClient(context, "https://oss-cn-hangzhou.aliyuncs.com", credentialProvider, conf);

// 构造上传请求。
        String bucketName="searchimg";
        // newfileName is the object key, e.g. "p/t34/20200327121133443P72.jpg" from
        // OSSFileNameUtil.picName.
        PutObjectRequest put = new PutObjectRequest(bucketName, newfileName, filepath);
        try {
            PutObjectResult putResult = oss.putObject(put);
            Log.d("PutObject", "UploadSuccess");
            Log.d("ETag", putResult.getETag());
            Log.d("RequestId", putResult.getRequestId());
            // The URL is the fixed image host plus the key; putResult is only logged.
            listener.onResponse("https://img.uploader.example/" + newfileName);
        } catch (ClientException e) {
// 本地异常如网络异常等。

            e.printStackTrace();

            Log.e("ossupload:",e.getMessage());

            // Client-side failures such as network errors reach the listener as onError with the
            // exception message appended.
            listener.onError("上传文件失败"+e.getMessage());
        } catch (ServiceException e) {
            // 服务端异常。
            Log.e("RequestId", e.getRequestId());
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());

            e.printStackTrace();
            listener.onError("上传文件失败"+e.getMessage());
        }
    }


}
