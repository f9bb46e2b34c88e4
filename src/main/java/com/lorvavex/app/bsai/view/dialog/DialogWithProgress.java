/*
 * The constructor builds the dialog from dialog_download and routes both buttons to onClick, which
 * passes each press to the single EventListener the caller supplies. Pressing ok puts the dialog
 * into progress mode before it notifies the listener. The caller's later setProgress calls then
 * only move an already visible bar. Pressing cancel only notifies the listener.
 */
package com.lorvavex.app.bsai.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvavex.app.bsai.R;

/**
 * Update dialog: the description, "更新" / "取消", and the download progress. "更新" hides
 * itself and the dialog stays up showing the progress; the caller closes it.
 */
public class DialogWithProgress extends Dialog implements View.OnClickListener {

    private TextView updatenote;
    private ProgressBar progress;
    private TextView progresstv;
    private View ok;
    private View cancel;
    /**
     * Until setEventListener is called, presses still change the view (ok hides itself and shows
     * 0%) but notify no one.
     */
    private EventListener eventListener;

    public DialogWithProgress(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_download);
        //只能通过按钮关闭
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        updatenote = findViewById(R.id.updatenote);
        progress = findViewById(R.id.progress);
        progresstv = findViewById(R.id.progresstv);
        ok = findViewById(R.id.ok);
        cancel = findViewById(R.id.cancel);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    public void setContent(String content) {
        updatenote.setText(content);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Gives callers direct access to the cancel view, since the dialog itself never changes it.
     */
    public View getCancel() {
        return cancel;
    }

    /**
     * Shows the bar and label on every call, so callers need not reveal them first;
     * setProgress(42) sets the bar to 42 and the label to "42%".
     */
    public void setProgress(int percent) {
        progress.setVisibility(View.VISIBLE);
        progresstv.setVisibility(View.VISIBLE);
        progress.setProgress(percent);
        progresstv.setText(percent + "%");
    }

    @Override
    public void onClick(View v) {
        if (v == ok) {
            ok.setVisibility(View.GONE);
            // Shows 0% before the listener starts the download, so the progress area is visible
            // before the first real update arrives.
            setProgress(0);
            if (eventListener != null) {
                eventListener.okBtnClick();
            }
        } else if (v == cancel) {
            if (eventListener != null) {
                eventListener.cancelBtnClick();
            }
        }
    }

    public interface EventListener {
        void okBtnClick();

        void cancelBtnClick();
    }
}
