/*
 * Uploads pictures saved in the app's external Pictures folder, one file per pass. uploadFileWork
 * lists names with four underscore-separated parts before the extension and hands one to sendFile.
 * sendFile reads the textId and stateId from the name and pushes the file to OSS through
 * CMApiManager. uploadFile then registers the returned image address with the web API. Only on
 * code "0" does it delete the local file, post a MessageEvent and start the next pass. An empty
 * folder is re-checked every five seconds, and onDestroy drops any pending check.
 */
package com.lorvavex.app.bsai.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.lorvavex.app.bsai.bean.MessageEvent;
import com.lorvavex.app.bsai.fragment.PhotolibFragment;
import com.lorvavex.app.bsai.utils.CMApiManager;
import com.lorvavex.app.bsai.utils.OSSFileNameUtil;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.webapi.Webapi;

import fastdev.cn.hesc.tools.ToastUtils;

import java.io.File;
import java.io.FilenameFilter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

public class UploadFileService extends Service {
    private Notification notification = null;

    private boolean exit = true;
    protected MediaPlayer bgmediaPlayer;
    private int count = 0;
    private int index = 0;
    private long messageNotiTime = 0;
    private static final int notificationid = 68103;
    private long messageNotiCount = 0;
    private String[] fileNames;
    private Handler handler = new Handler();


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        uploadFileWork();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which restarts the loop from whatever files remain in the folder.
        return START_STICKY;
    }

    private void uploadFileWork(){
        // sendFile rebuilds the full path from this same folder, so listing and uploading see the
        // same files.
        File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (picturesDir.exists()){
            // Only names of the form IMG_<time>_<team>_<state>.jpg are queued; any other file stays
            // in the folder but does not hold up the rest.
            fileNames= picturesDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Example: "IMG_1700_34_2.jpg" is cut at the last dot to "IMG_1700_34_2" and
                    // splits into four parts, so it is accepted. "IMG_1700_34_.jpg" gives three
                    // because split drops trailing empty strings, and a name with no dot is
                    // rejected before substring runs.
                    return name.contains(".") && name.substring(0,name.lastIndexOf(".")).split("_").length == 4;
                }
            });
            Log.e("gg","待传图"+fileNames.length+"张");
            //每次只上传一个文件，上传成功后再处理下一个
            if (fileNames!= null&&fileNames.length > 0){
                count = fileNames.length;
                //取出文件名
                String fileName = fileNames[0];
                sendFile(fileName);
            }else {
                //暂无文件，5秒后再检查
                Log.e("UploadFileService","暂时无文件可传");
                // The handler is bound to the service's main looper, so this retries every 5000
                // ms while the directory stays empty, until the service is destroyed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadFileWork();
                    }
                },1000*5);
            }
        }
    }

    private void sendFile(final String fileName){
        if (TextUtils.isEmpty(fileName)){
            return;
        }
        Log.e("UploadFileService","要传的文件："+fileName);
        //文件名格式：以"_"分隔的四段，第三段为textid，第四段为stateId
        String filetName = fileName.substring(0,fileName.lastIndexOf("."));
        String[] split = filetName.split("_");
        // uploadFileWork lists only names of this shape.
        if (split.length != 4){
            return;
        }
        //textid（图库的modelid）
        final String textId = split[2];
        // For "IMG_1700_34_2.jpg" this gives textId "34" and stateId "2"; the first two parts are
        // not used.
        final String stateId = split[3];
        String userId = ShareDataUtil.getInstance(this).getString("userId");
        // getString returns "" for a missing key, so with no stored user the OSS name is built
        // with "72".
        if (TextUtils.isEmpty(userId)){
            userId = "72";
        }
        final String uploadFilePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + fileName;
        // uploadImage runs the put synchronously, so one of these callbacks fires before the call
        // returns. The object key comes from OSSFileNameUtil.picName, e.g.
        // "p/t34/<timestamp>P72.jpg".
        CMApiManager.uploadImage(this,uploadFilePath, OSSFileNameUtil.picName(textId, userId,".jpg"), new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String data) {
                Log.e("UploadFileService","文件OSS："+data);
                // The local file is kept until the web API accepts it, so a failed registration
                // sends it again on the next pass.
                uploadFile(stateId,uploadFilePath,data);
            }

            @Override
            public void onDownLoad(float precent, long writeLength) {

            }

            @Override
            public void onError(Object o) {
                // This only logs, so nothing re-runs uploadFileWork from here and the file waits
                // in the folder until the next onStartCommand starts a pass.
                Log.e("UploadFileService","oss上传失败："+o);
            }
        });
    }

    /**
     * Registers the OSS address under the given stateId through Webapi.addFile; the local path is
     * needed only to delete the file and to name it in the event.
     */
    private void uploadFile(final String stateId, final String localfile,final String ossImg){
        Webapi webapi = new Webapi(this);
        webapi.addFile(stateId, ossImg, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // getString throws when "code" is missing; the catch below then only prints
                    // the trace and no next pass is started.
                    String code = jsonObject.getString("code");
                    if (!"0".equals(code)){
                        // Shows the server's msg, or a default upload-failed, retake-and-upload
                        // text when msg is absent.
                        ToastUtils.showLong(UploadFileService.this,jsonObject.optString("msg","上传失败，请重新拍照上传"));
                        return;
                    }

                    // If delete returns false the file stays listed, so the next pass uploads it
                    // again.
                    Log.e("UploadFileService","文件删除："+new File(localfile).delete());
                    MessageEvent event = new MessageEvent<String>(PhotolibFragment.class.getName(),"fileupload",localfile+",上传成功",null);
                    EventBus.getDefault().post(event);

                    // Chains to the next file only after full success and deletion of this one.
                    uploadFileWork();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownLoad(float precent, long writeLength) {

            }
            @Override
            public void onError(Object o) {
                Log.e("UploadFileService","接口服务失败："+o);
            }
        });
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // A null token removes every pending five-second retry, so no uploadFileWork runs after
        // the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (bgmediaPlayer != null){
            bgmediaPlayer.release();
        }
        stopSelf();// 停止服务
        super.onDestroy();

    }


}
