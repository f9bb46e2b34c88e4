/*
 * Shows a swipeable pager of photos from a shared static list, opening at the position given in
 * the launching intent, with a button that fetches the current photo's full-size original and
 * swaps it into that page. Below the pager, an embedded web view loads a page whose JavaScript
 * calls arrive in onAction and are routed by action name. Those calls resize the web view, open
 * links, share to WeChat, report the screen size, return the current image, or hand a list of ids
 * back as the activity result. The fields curPosition, imageId and imageSrc follow the selected
 * page and are read by both the button and the bridge.
 */
package com.lorvavex.app.bsai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;

import com.lorvavex.app.bsai.adapter.GuidePagerAdapter;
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
import fastdev.cn.hesc.picture.multiplepic.MutipleTouchViewPager;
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

public class MultiplePreviewActivity extends BasicActivity implements ActionListener {
    private GuidePagerAdapter adapter;
    private MutipleTouchViewPager pager;
    private ArrayList<PhotoBean> photoBeans; //数据源
    private int curPosition;
    /**
     * imageId and imageSrc start from the intent extras and are replaced on every page change.
     * imagebigurl holds the most recently fetched original URL and is shared by all requests.
     */
    private String imageId, imageSrc, imagebigurl;
    private Webapi webapi;
    private ImageView goback;
    private TextView picbig;
    /**
     * Maps image id to the size string the server returned. A non-empty entry marks that image's
     * original as already loaded, which hides the button on that page.
     */
    private HashMap<String,String> originalSizes;
    //注入扩展工具类
    private ExtendsWebView bottomtool;
    /**
     * Web view height captured in onStart before any bridge call resizes it; zero means it has not
     * been captured yet. The reset and cancel actions restore this value.
     */
    private int savedToolHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_preview);
        pager = findViewById(R.id.framwork_contentPager);
        originalSizes=new HashMap<>();
        // getExtras() is null when the intent carries no extras, so the launcher must supply
        // imageUrl, imageId and position.
        imageSrc=this.getIntent().getExtras().getString("imageUrl");
        imageId=this.getIntent().getExtras().getString("imageId");
        // The list is shared static state and must be filled before this activity starts.
        photoBeans = Constant.previewphotoBeans;
        curPosition = this.getIntent().getExtras().getInt("position");
        goback = findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        picbig=findViewById(R.id.picbig);
        picbig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picbig.setText("下载中");
                // Copies the page index at click time, so swiping before the response arrives does
                // not change which image gets updated.
                final int position=curPosition;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showPic(photoBeans.get(position).getId(), position);
                    }
                }).start();
            }
        });
        initBottomToolbar();
        adapter = new GuidePagerAdapter(mContext, photoBeans);
        pager.setAdapter(adapter);
        pager.clearAnimation();
        // Set before the listener is attached, so the first page fires no onPageSelected and
        // imageId and imageSrc keep their intent values.
        pager.setCurrentItem(curPosition);
        //当前界面切换页面回调方法
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                curPosition=i;
                // No recorded size means the button is shown with plain text. Once a size such as
                // "2.3" is recorded, the button is hidden, and the "查看原图 2.3MB" text is set on a
                // hidden view.
                String originalSize=originalSizes.get(photoBeans.get(i).getId());
                picbig.setVisibility(TextUtils.isEmpty(originalSize)?View.VISIBLE:View.GONE);
                picbig.setText(TextUtils.isEmpty(originalSize)?"查看原图":"查看原图 "+originalSize+"MB");
                Log.e("gg",""+i);
                imageId=photoBeans.get(curPosition).getId();
                imageSrc=photoBeans.get(curPosition).getImageSrc();
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void showPic(final String imageId, final int position) {
        webapi=new Webapi(mContext);
        webapi.getRealPicture(imageId, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onDownLoad(float progress, long total) {

            }

            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonob = new JSONObject(s);
                    // The code is compared as a string; anything other than "0" shows the server's
                    // msg as a toast.
                    if ("0".equals(jsonob.optString("code"))) {
                        JSONObject data=jsonob.optJSONObject("data");
                        imagebigurl=data.optString("originSrc");
                        String length=data.optString("length");
                        // Recorded before the UI update so that later page selections see this
                        // image as loaded.
                        originalSizes.put(imageId,length);
                        // The view work is posted to the main looper with a 10 ms delay, since
                        // views must be changed on the UI thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The button is updated only if the user is still on the page that
                                // was requested.
                                if (position==curPosition) {
                                    picbig.setVisibility(View.GONE);
                                    picbig.setText("查看原图 "+length+"MB");
                                }
                                // Finds the page root through a view id equal to its position. If
                                // none matches, or the view is not a FrameLayout with children,
                                // the image is left as it is.
                                ViewGroup vg = pager.findViewById(position);
                                if (vg != null && vg.getChildCount() > 0 && vg instanceof FrameLayout) {
                                    PhotoView imageView = (PhotoView) vg.getChildAt(0);
                                    // The preview URL is used as a thumbnail, so the
                                    // low-resolution image stays visible while the original loads.
                                    Glide.with(MultiplePreviewActivity.this).load(imagebigurl).thumbnail(getimage(mContext,photoBeans.get(position).getImageSrc())).fitCenter().into(imageView);
                                }
                            }
                        }, 10);
                    } else {
                        ToastUtils.showLong(mContext, jsonob.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    picbig.setText("查看原图");
                }
            }

            @Override
            public void onError(Object o) {
                picbig.setText("查看原图");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible; the zero check keeps only the
        // first, unresized height.
        if (savedToolHeight==0) {
            savedToolHeight=bottomtool.getLayoutParams().height;
        }
    }

    private void initBottomToolbar(){
        bottomtool=findViewById(R.id.bottomtool);
        bottomtool.loadUrl("https://portal.example/#/productEmbed");
        bottomtool.getSettings().setJavaScriptEnabled(true);//添加绑定
        // Exposes a JavaScriptInterface bound to this activity as "Native", so page calls reach
        // onAction.
        bottomtool.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }
    /**
     * 获取图片加载请求
     */
    private RequestBuilder<Drawable> getimage(Context context, String imageUrl) {
        // Returns an unstarted request; showPic uses it only as a thumbnail.
        return Glide.with(context).load(imageUrl);
    }


    @Override
    public void onAction(ActionType actionType, String json) {//接收js数据
        try {
            JSONObject param = new JSONObject(json);
            MessageHandler messageHandler=new MessageHandler();
            // callbackId is required. Without it getString throws, and the whole call is dropped.
            // Action types other than the two handled below are ignored.
            messageHandler.setUniqueId(param.getString("callbackId"));
            switch (actionType) {
                case NATIVE_METHOD:
                    invokeNativeMethod(messageHandler,json);
                    break;
                case DEVICE_OPENWEB:
                    openActivity(messageHandler,json);
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openActivity(MessageHandler messageHandler,String json) {//打开新页面
        try {
            JSONObject param=new JSONObject(json);
            // A missing url throws, and the catch below drops the call; otherwise the url is
            // forwarded as the "aiurl" extra.
            String url=param.getString("url");
            Intent intent=new Intent(mContext,AISearchActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("aiurl",url);
            intent.putExtras(bundle);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void invokeNativeMethod(MessageHandler messageHandler,String json) {//触发原生方法
        try {
            JSONObject param=new JSONObject(json);
            // The action name and its arguments sit inside the nested "param" object.
            JSONObject data=param.getJSONObject("param");
            String action=data.getString("action");
            if ("addwebviewheight".equals(action)){
               final int height=data.optInt("height");
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                       DisplayUtils displayUtils=new DisplayUtils(mContext);
                       // A missing or zero height means half the screen height, for example 960 px
                       // on a 1920 px screen. Any other value is used directly as pixels.
                       params.height=height==0?displayUtils.getHeight()/2:height; //设置当前控件布局的高度
                       bottomtool.setLayoutParams(params); //将设置好的布局参数应用到控件中
                   }
               });
            }else if ("resetwebviewheight".equals(action)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        // Restores the height captured in onStart; the "cancel" branch below does
                        // the same.
                        params.height=savedToolHeight; //设置当前控件布局的高度
                        bottomtool.setLayoutParams(params); //将设置好的布局参数应用到控件中
                    }
                });
            }else if ("tolink".equals(action)){
                String url=data.getString("url");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            } else if ("wechatshow".equals(action)){
                IWXAPI api=WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                WXWebpageObject webpage=new WXWebpageObject();
                String url=data.optString("url");
                // optString returns an empty string for a missing key, so the default share URL
                // covers both a missing and an empty url.
                webpage.webpageUrl=(url==null||url.length()==0)?"https://share.example":url;
                WXMediaMessage msg=new WXMediaMessage(webpage);
                msg.title="您收到新的图片分享-示例应用";
                String num=data.optString("num");
                // For example, num "3" gives "共有3张图片，立即查看", and a missing num counts as 1.
                msg.description="共有"+((num==null||num.length()==0)?"1":num)+"张图片，立即查看";
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logot);
                msg.thumbData = bmpToByteArray(bmp);
                SendMessageToWX.Req req=new SendMessageToWX.Req();
                // A timestamp suffix makes each transaction id distinct, for example "webpage"
                // followed by the current milliseconds.
                req.transaction=buildTransaction("webpage");
                req.message=msg;
                // WXSceneSession targets a chat conversation rather than the moments feed.
                req.scene=SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
            }else if ("screen".equals(action)){
                DisplayUtils displayUtils=new DisplayUtils(mContext);
                JSBean jsBean=new JSBean();
                Map<String,Integer> map=new HashMap<>();
                // Screen width and height are sent back to the page under the caller's callbackId
                // through excuteJs.
                map.put("width",displayUtils.getWidth());
                map.put("height",displayUtils.getHeight());
                jsBean.setData(map);
                jsBean.setPageName("screen");
                messageHandler.setRes(jsBean);
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
            }else if ("cancel".equals(action)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        params.height=savedToolHeight; //设置当前控件布局的高度
                        bottomtool.setLayoutParams(params); //将设置好的布局参数应用到控件中
                    }
                });
            }else if ("choosepics".equals(action)){
                List<String> ids=new ArrayList<>();
                // Returns a single "id:src" entry for the currently shown page.
                ids.add(imageId+":"+imageSrc);
                messageHandler.setRes(ids);
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
            }else if ("imageSync".equals(action)){
                // The ids array is optional; when it is missing, an empty list is returned as the
                // result.
                JSONArray jsonArray=data.optJSONArray("ids");
                ArrayList<String> list=new ArrayList<>();
                if (jsonArray!=null){
                    for (int i = 0; i <jsonArray.length() ; i++) {
                        list.add(jsonArray.getString(i));
                    }
                }
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
                Bundle bundle=new Bundle();
                bundle.putStringArrayList("ids",list);
                // Reuses the launching intent as the result, with the ids list added, then closes
                // the activity.
                Intent it=getIntent();
                it.putExtras(bundle);
                setResult(RESULT_OK,it);
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private String buildTransaction(final String type) {
        // A null type yields only the timestamp; otherwise the timestamp is appended to the type.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    public static byte[] bmpToByteArray(Bitmap bmp){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; the compressed bytes
        // become the share thumbnail.
        bmp.compress(Bitmap.CompressFormat.PNG,100,output);
        return output.toByteArray();
    }

}
