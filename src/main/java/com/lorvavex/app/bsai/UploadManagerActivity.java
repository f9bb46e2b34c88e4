/*
 * Shows the files in the app's external Pictures directory in a four-column grid and keeps that
 * grid current by re-reading the directory about once a second. onCreate fills the files list,
 * hands it to the adapter and posts a first refresh after one second. Each refresh rebuilds the
 * same list, updates the count label, notifies the adapter and schedules itself again. onStop
 * clears the flag and drops pending callbacks, ending the loop, and onRestart starts it again at
 * once.
 */
package com.lorvavex.app.bsai;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavex.app.bsai.adapter.UploadAdapter;
import com.lorvavex.app.bsai.view.list.GridSpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadManagerActivity extends BasicActivity implements View.OnClickListener {
    private TextView back;
    private RecyclerView recyclerView;
    /**
     * Passed to UploadAdapter in onCreate; refrushList clears and refills this list in place
     * rather than assigning a new one, then calls notifyDataSetChanged.
     */
    private List<File> files = new ArrayList<>();
    private UploadAdapter uploadAdapter;
    private TextView searchstate;
    /**
     * Cleared in onStop, set again in onRestart; the first delayed refresh runs only while this is
     * still true.
     */
    private boolean isruning = true;
    /**
     * Bound to the main looper so delayed refreshes run on the UI thread and may update views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_manager);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        searchstate = findViewById(R.id.searchstate);

        // If list() returns null because the directory cannot be read, the list stays empty and
        // the label shows 0.
        File file = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (file.list() != null) {
            for (int i = 0; i < file.list().length; i++) {
                // Each name is joined to the directory path, for example "<dir>/a.jpg".
                String filename = file.getAbsolutePath() + "/" + file.list()[i];
                files.add(new File(filename));
            }
        }

        searchstate.setText("待上传图片" + files.size() + "张");

        recyclerView = findViewById(R.id.listview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4);
        // Uses the same span count, 4, as the grid layout manager.
        recyclerView.addItemDecoration(
                new GridSpaceItemDecoration(4, mContext.getResources().getDimensionPixelOffset(R.dimen.divider), 10));

        recyclerView.setLayoutManager(gridLayoutManager);
        uploadAdapter = new UploadAdapter(mContext, files);
        recyclerView.setAdapter(uploadAdapter);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isruning) {
                    refrushList();
                }
            }
        }, 1000);

    }

    private void refrushList(){

        // Clearing first lets deleted files drop out: five files with one removed show as four.
        files.clear();
        File file = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (file.list() != null) {
            for (int i = 0; i < file.list().length; i++) {
                String filename = file.getAbsolutePath() + "/" + file.list()[i];
                files.add(new File(filename));
            }
        }

        searchstate.setText("待上传图片" + files.size() + "张");
        uploadAdapter.notifyDataSetChanged();
        // Schedules the next refresh one second later on the main thread, until onStop removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refrushList();
            }
        }, 1000);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back){
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isruning = true;
        // Refreshes at once instead of after a second, because onStop removed the pending
        // callbacks.
        refrushList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isruning = false;
        // A null token removes every callback and message, including the self-reposting refresh.
        handler.removeCallbacksAndMessages(null);
    }
}
