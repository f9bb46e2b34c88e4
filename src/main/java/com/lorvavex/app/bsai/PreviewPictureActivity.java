/*
 * Shows one picture full screen with pinch zoom, plus a small web toolbar below it. The picture's
 * URL and id come from the launching intent. An API call then looks up the original image, and
 * once it answers, a button can load the full-size version. The toolbar page sends bridge calls:
 * NATIVE_METHOD actions resize the toolbar, open links, share to WeChat, report screen size or the
 * current picture, or finish with selected ids. DEVICE_OPENWEB opens a search screen. The
 * toolbar's layout height is saved in onStart and is what the reset and cancel actions restore.
 */
package com.lorvavex.app.bsai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;

import com.lorvavex.app.bsai.bean.JSBean;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.webapi.Webapi;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fastdev.cn.hesc.photoview.PhotoView;
import fastdev.cn.hesc.tools.DisplayUtils;
import fastdev.cn.hesc.tools.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

public class PreviewPictureActivity extends BasicActivity implements ActionListener{
    private PhotoView photoView;
    private String imageSrc;
    private ImageView goback;
    private ExtendsWebView bottomtool;
    private TextView picbig;
    private String imageId;
    private Webapi webapi;
    private ArrayList<PhotoBean> photoBeans;
    private int curPosition;
    private String imagebigurl;
    /**
     * Toolbar layout height captured on the first onStart. A value of 0 means it has not been
     * captured yet.
     */
    private int savedToolHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);
        photoView = findViewById(R.id.showpic);
        imageSrc = getIntent().getExtras().getString("imageUrl");
        photoBeans = (ArrayList<PhotoBean>) getIntent().getExtras().getSerializable("allpic");
        curPosition = getIntent().getExtras().getInt("position");
        photoView.setImageURI(Uri.parse(imageSrc));
        Glide.with(this).load(imageSrc).fitCenter().into(photoView);
        goback = findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageId = getIntent().getExtras().getString("imageId");
        picbig = findViewById(R.id.picbig);
        picbig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until showPic's response sets imagebigurl, tapping the button does nothing.
                if (imagebigurl == null) {
                    return;
                }
                picbig.setVisibility(View.INVISIBLE);

                // The current image is loaded as a thumbnail so it stays on screen while the
                // original downloads.
                Glide.with(PreviewPictureActivity.this).load(imagebigurl).thumbnail(getimage(mContext, imageSrc)).fitCenter().into(photoView);
            }
        });
        showPic(imageId);
        initBottomToolbar();
    }

    private void initBottomToolbar() {
        bottomtool = findViewById(R.id.bottomtool);
        bottomtool.loadUrl("https://ai.vendor.example/#/productEmbed");
        bottomtool.getSettings().setJavaScriptEnabled(true);
        bottomtool.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }

    /**
     * Builds an unstarted Glide request, used only as the thumbnail for the full-size load.
     */
    private RequestBuilder<Drawable> getimage(Context context,String pathorbid) {
        return Glide.with(context).load(pathorbid);
    }

    /**
     * A response with code "0" stores data.originSrc and puts data.length into the button label;
     * for example, "2.4" shows as "… 2.4MB". Any other code shows the server's msg as a toast.
     * onError is empty, so on failure imagebigurl stays null and the button stays inert.
     */
    private void showPic(String imageId) {
        webapi = new Webapi(mContext);
        webapi.getRealPicture(imageId, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mainObj = new JSONObject(response);
                    if ("0".equals(mainObj.optString("code"))) {
                        JSONObject data = mainObj.optJSONObject("data");
                        imagebigurl = data.optString("originSrc");
                        String originalSize = data.optString("length");
                        picbig.setText("查看原图 "+originalSize+"MB");
                    }else{
                        ToastUtils.showLong(mContext,mainObj.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownLoad(float progress, long currentSize) {

            }

            @Override
            public void onError(Object tag) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the first onStart captures the height, so later starts do not overwrite the height
        // to restore.
        if (savedToolHeight == 0) {
            savedToolHeight = bottomtool.getLayoutParams().height;
        }
    }

    /**
     * Copies callbackId so replies reach the page's callback. Parse failures are only logged, and
     * other action types are ignored.
     */
    @Override
    public void onAction(ActionType type, String data) {
        try{
            JSONObject jsonObject = new JSONObject(data);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.setUniqueId(jsonObject.getString("callbackId"));
            switch (type){
                case NATIVE_METHOD:
                    invokeNativeMethod(messageHandler,data);
                    break;
                case DEVICE_OPENWEB:
                    openActivity(messageHandler,data);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the search screen with the page's url in the "aiurl" extra. No reply is sent to the
     * page.
     */
    private void openActivity(MessageHandler messageHandler,String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String url = jsonObject.getString("url");
            Intent intent = new Intent(mContext, AISearchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("aiurl",url);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on param.action. Layout changes are posted with runOnUiThread because bridge
     * calls need not arrive on the UI thread. Actions that match no branch do nothing, and any
     * exception is only logged.
     */
    private void invokeNativeMethod(final MessageHandler messageHandler, String data) {
        try{
            JSONObject jsonObject = new JSONObject(data);
            JSONObject dataObj = jsonObject.getJSONObject("param");
            String action = dataObj.getString("action");
            if ("addwebviewheight".equals(action)) {
                int height = dataObj.optInt("height");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        DisplayUtils displayUtils = new DisplayUtils(mContext);
                        // A height of 0, whether sent or missing, gives half the screen height;
                        // for example, 1920 becomes 960. Any other value is used as the raw layout
                        // height.
                        linearParams.height = height==0?displayUtils.getHeight()/2:height;
                        bottomtool.setLayoutParams(linearParams);
                    }
                });
            } else if ("resetwebviewheight".equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        linearParams.height = savedToolHeight;
                        bottomtool.setLayoutParams(linearParams);
                    }
                });
            } else if("tolink".equals(action)){
                // "url" is required here; if it is missing, getString throws and the link is not
                // opened.
                String url = dataObj.getString("url");
                Uri uri = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }else if("wechatshow".equals(action)){
                String url = dataObj.optString("url");
                String picnum = dataObj.optString("num");
                String appid = "YOUR_WECHAT_APP_ID";
                IWXAPI api = WXAPIFactory.createWXAPI(this, appid);
                WXWebpageObject webpage = new WXWebpageObject();
                // Shares a web page link to a WeChat chat, using a fixed page when the url is
                // empty.
                webpage.webpageUrl = (url==null||url.length() == 0)?"https://web.vendor.example":url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "您收到新的图片分享-示例应用";
                // The picture count shown in the description is "1" when "num" is missing or
                // empty.
                msg.description = "共有"+((picnum==null||picnum.length() == 0)?"1":picnum)+"张图片，立即查看";
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logot);
                msg.thumbData = bmpToByteArray(thumb);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
            }else if("screen".equals(action)){
                // Replies with the screen width and height in a JSBean tagged "screen".
                DisplayUtils displayUtils = new DisplayUtils(mContext);
                JSBean<Map> jsBean = new JSBean<>();
                Map<String,Integer> map = new HashMap<>();
                map.put("width",displayUtils.getWidth());
                map.put("height",displayUtils.getHeight());
                jsBean.setData(map);
                jsBean.setPageName("screen");
                messageHandler.setRes(jsBean);
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
            }else if("cancel".equals(action)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        linearParams.height = savedToolHeight;
                        bottomtool.setLayoutParams(linearParams);
                    }
                });
            }else if("choosepics".equals(action)){
                List<String> list = new ArrayList<>();
                // Returns the current picture as a one-item list in the form "id:source"; for
                // example, id 42 and source s give "42:s".
                list.add(imageId+":"+imageSrc);
                messageHandler.setRes(list);
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
            }else if("imageSync".equals(action)){
                // A missing "ids" array gives an empty list. The page is answered before the
                // activity finishes.
                JSONArray ids = dataObj.optJSONArray("ids");
                ArrayList<String> dataids = new ArrayList<>();
                if (null != ids) {
                    int len = ids.length();
                    for (int i=0;i<len;i++){
                        dataids.add(ids.getString(i));
                    }
                }
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("ids",dataids);
                // The launching intent is reused as the result, so the caller gets its original
                // extras back plus "ids".
                Intent intent = getIntent();
                intent.putExtras(bundle);
                setResult(RESULT_OK,intent);
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gives a WeChat request a tag made of the type followed by the current milliseconds, or the
     * milliseconds alone when type is null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes as PNG, which is lossless, so the quality argument of 100 has no effect on the
     * output.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }
}
