/*
 * Shows a per-file download progress list, seeded from the JSON in the "data" extra and kept
 * current by EventBus events handled on the main thread. In list mode, single-file events change
 * one item's progress or status by name. In dual mode, each "event_device_dual_down_changed"
 * snapshot replaces the whole list, and item taps or the cancel button post
 * "event_device_dual_down_action" events back. Every change ends in refresh(), which shows either
 * the running view with its status line or, only in dual mode once finished, the summary page.
 */
package com.syrerix.activity;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.syrerix.adapter.FileDownloadProgressAdapter;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.FileDownloadProgressBean;
import com.syrerix.common.util.SizeFormatUtil;
import com.syrerix.v720.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 下载进度页。
 * <p>
 * 两种入口（{@link #dualMode}）：
 * <ul>
 *   <li><b>列表模式</b>（默认）：由下载进度事件逐项更新进度条列表。</li>
 *   <li><b>双人模式</b>：进度由 {@code event_device_dual_down_changed} 快照驱动，
 *       未完成项可取消或重试，可取消全部。</li>
 * </ul>
 * 结束后切换为完成页（仅双人模式）：按通道汇总、显示跳过摘要。
 */
public class FileDownloadProgressActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private FileDownloadProgressAdapter adapter;
    /**
     * Items built from the intent JSON. Snapshots refill this list in place, and the single-file
     * handlers edit its items in place, each time followed by an adapter notify call.
     */
    private List<FileDownloadProgressBean.FileDownloadMsgBean> mData;

    // ---- 双人模式 ----
    private boolean dualMode;
    /**
     * Comes from the initial JSON and from each snapshot. Only dual mode acts on it, since
     * refresh() keeps list mode on the running view.
     */
    private boolean finished;
    /**
     * Text for the skipped line on the finished page; an empty value hides that line.
     */
    private String skipped = "";

    private View llRunning;
    private View svFinished;
    private View llFinishButtons;
    private View tvSummaryTip;
    private LinearLayout llSummary;
    private TextView tvStatusLine;
    private TextView tvSkip;
    private TextView tvFinishTitle;
    private TextView tvCancelDownload;

    @Override
    public void initData() {
        // The "dual" extra defaults to false, which gives list mode. recyclerView is looked up in
        // initListener, so that method has to run before this one.
        dualMode = getIntent().getBooleanExtra("dual", false);
        skipped = getIntent().getStringExtra("skipped");
        // A missing "skipped" extra becomes empty, which hides the skipped line on the finished
        // page.
        if (skipped == null) skipped = "";

        Gson gson = new Gson();
        String data = getIntent().getStringExtra("data");

        FileDownloadProgressBean progressBean = gson.fromJson(data, FileDownloadProgressBean.class);
        mData = progressBean.getData();
        // If the initial JSON already says finished, the refresh() below goes straight to the
        // finished page in dual mode.
        finished = progressBean.isFinished();

        adapter = new FileDownloadProgressAdapter(dualMode, mData);
        // Taps on an item row reach handleItemAction, which chooses between opening the album,
        // retrying and cancelling.
        adapter.setOnItemActionListener(this::handleItemAction);
        recyclerView.setAdapter(adapter);

        refresh();
    }

    @Override
    public void initListener() {
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_file_download_progress;
    }

    @Override
    public void initView() {
        setColorBar(R.color.gray_e5);
        llRunning = findViewById(R.id.ll_running);
        svFinished = findViewById(R.id.sv_finished);
        llFinishButtons = findViewById(R.id.ll_finish_buttons);
        tvSummaryTip = findViewById(R.id.tv_summary_tip);
        llSummary = findViewById(R.id.ll_summary);
        tvStatusLine = findViewById(R.id.tv_status_line);
        tvSkip = findViewById(R.id.tv_skipped);
        tvFinishTitle = findViewById(R.id.tv_finish_title);
        tvCancelDownload = findViewById(R.id.tv_cancel_download);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_go_album).setOnClickListener(this);
        findViewById(R.id.tv_finish).setOnClickListener(this);
        tvCancelDownload.setOnClickListener(this);
    }

    @Override
    public void onClick(View v, int id) {
        if (id == R.id.iv_back || id == R.id.tv_finish) {
            finish();
        } else if (id == R.id.tv_cancel_download) {
            // Cancel-all names no file; sendAction turns the null into an empty string.
            sendAction(ACTION_CANCEL_ALL, null);
            finish();
        } else if (id == R.id.tv_go_album) {
            MainActivity.startAlbum(this);
            finish();
        }
    }

    // ---- 统一事件解析（两种模式共用一个订阅） ----

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(AnyEventType event) {
        // Events without an object are dropped for every command. Commands not listed below fall
        // through the switch with no effect.
        if (event == null || event.getObj() == null) return;
        switch (event.getCmd()) {
            case "event_device_dual_down_changed":
                if (dualMode && event.getObj() instanceof String) {
                    applySnapshot((String) event.getObj());
                }
                break;
            case "event_device_down_Callback":
                // 列表模式：obj=文件名, msg_id=进度（>=100 完成）
                if (dualMode) return;
                String name = (String) event.getObj();
                int progress = event.getMsg_id();
                updateProgressItem(name, progress, progress >= 100);
                break;
            case "event_device_webrtc_f_down_status":
                // 列表模式：msg_id=1 进度百分比(code) / 0 完成 / -2 失败，obj=文件名
                if (dualMode) return;
                // In a progress update the percentage comes from the event code, which may be a
                // number or a string (see parseProgressValue).
                if (event.getMsg_id() == 1) {
                    String fileName = event.getObj() instanceof String ? (String) event.getObj() : "";
                    int progressPercent = parseProgressValue(event.getCode());
                    updateProgressItem(fileName, progressPercent, false);
                } else if (event.getMsg_id() == 0) {
                    String fileName = event.getObj() instanceof String ? (String) event.getObj() : "";
                    updateProgressItem(fileName, 100, true);
                } else if (event.getMsg_id() == -2 && event.getObj() instanceof String) {
                    markFailedItem((String) event.getObj());
                }
                break;
        }
    }

    /**
     * Clamps the value to 0..100. A string may carry a percent sign and decimals: "42.6%" becomes
     * 42.6 and rounds to 43, and "150" becomes 100. Null, other types and unparsable strings give
     * 0.
     */
    private int parseProgressValue(Object value) {
        if (value instanceof Number) {
            return Math.max(0, Math.min(100, ((Number) value).intValue()));
        }
        if (value instanceof String) {
            try {
                double dv = Double.parseDouble(((String) value).replace("%", "").trim());
                return Math.max(0, Math.min(100, (int) Math.round(dv)));
            } catch (Exception ignore) {
            }
        }
        return 0;
    }

    /**
     * 更新列表内某项的进度/状态：按 outputName/fileName 命中，
     * 未命中则落到第一条未完成项。
     */
    private void updateProgressItem(String fileName, int progress, boolean done) {
        // Records the first item with progress below 100 seen before any match, and uses it only
        // when no name matches. Example: items at 100, 40 and 0, an unknown name and progress 60
        // set the second item to 60. If every item is at 100, nothing changes.
        int firstPending = -1;
        for (int i = 0; i < mData.size(); i++) {
            FileDownloadProgressBean.FileDownloadMsgBean item = mData.get(i);
            // An empty name never matches, so it always falls back to the first pending item.
            boolean matched = !TextUtils.isEmpty(fileName)
                    && (fileName.equals(item.getOutputName()) || fileName.equals(item.getFileName()));
            if (matched) {
                item.setProgress(progress);
                // An update that is not done sets status 0, even on an item earlier marked failed
                // (2).
                item.setStatus(done ? 3 : 0);
                adapter.notifyItemChanged(i);
                refresh();
                return;
            }
            if (firstPending < 0 && item.getProgress() < 100) firstPending = i;
        }
        if (firstPending >= 0) {
            FileDownloadProgressBean.FileDownloadMsgBean item = mData.get(firstPending);
            item.setProgress(progress);
            item.setStatus(done ? 3 : 0);
            adapter.notifyItemChanged(firstPending);
            refresh();
        }
    }

    /**
     * Sets the named item to progress 0 and status 2. Unlike updateProgressItem there is no
     * fallback, so an empty or unknown name leaves the list unchanged.
     */
    private void markFailedItem(String fileName) {
        if (TextUtils.isEmpty(fileName)) return;
        for (int i = 0; i < mData.size(); i++) {
            FileDownloadProgressBean.FileDownloadMsgBean item = mData.get(i);
            if (fileName.equals(item.getOutputName()) || fileName.equals(item.getFileName())) {
                item.setProgress(0);
                item.setStatus(2);
                adapter.notifyItemChanged(i);
                refresh();
                return;
            }
        }
    }

    // ---- 双人模式行为 ----

    private static final int ACTION_CANCEL_ALL = 1;
    private static final int ACTION_CANCEL_ONE = 2;
    private static final int ACTION_RETRY_ONE = 3;

    /** 用完整快照覆盖列表并刷新。 */
    private void applySnapshot(String json) {
        // A snapshot that arrives before initData has built the list and adapter is ignored.
        if (mData == null || adapter == null) return;
        FileDownloadProgressBean bean = new Gson().fromJson(json, FileDownloadProgressBean.class);
        // A snapshot that fails to parse or has no data keeps the current list and finished flag.
        if (bean == null || bean.getData() == null) return;
        // The list is refilled rather than reassigned, so the same list object handed to the
        // adapter in initData now holds the new items.
        mData.clear();
        mData.addAll(bean.getData());
        finished = bean.isFinished();
        adapter.notifyDataSetChanged();
        refresh();
    }

    /** 完成项进相册；失败项重试，其余未完成项取消。 */
    private void handleItemAction(FileDownloadProgressBean.FileDownloadMsgBean item) {
        if (item == null) return;
        // An item is done at status 3 or at progress 100 or above, the same test the status line
        // and summary use.
        if (item.getStatus() == 3 || item.getProgress() >= 100) {
            MainActivity.startAlbum(this);
            finish();
        } else if (item.getStatus() == 2) {
            sendAction(ACTION_RETRY_ONE, item.getOutputName());
        } else {
            sendAction(ACTION_CANCEL_ONE, item.getOutputName());
        }
    }

    /** 按当前模式刷新界面：未完成展示进度与取消，完成后切换完成页。 */
    private void refresh() {
        // List mode stays on the running view whatever the finished flag says; dual mode leaves it
        // only once finished is true.
        if (!dualMode || !finished) {
            llRunning.setVisibility(View.VISIBLE);
            svFinished.setVisibility(View.GONE);
            llFinishButtons.setVisibility(View.GONE);
            // 双人模式下载中可取消全部；列表模式不显示取消
            tvCancelDownload.setVisibility(dualMode ? View.VISIBLE : View.GONE);
            renderStatusLine();
            return;
        }
        renderFinished();
    }

    /** 完成页：汇总 + 跳过摘要，展示完成按钮。 */
    private void renderFinished() {
        llRunning.setVisibility(View.GONE);
        svFinished.setVisibility(View.VISIBLE);
        llFinishButtons.setVisibility(View.VISIBLE);
        tvCancelDownload.setVisibility(View.GONE);
        int doneCount = 0;
        for (FileDownloadProgressBean.FileDownloadMsgBean it : mData) {
            if (it.getStatus() == 3 || it.getProgress() >= 100) doneCount++;
        }
        // The title counts the done items of both channels together.
        tvFinishTitle.setText(getString(R.string.NAX_text_544, doneCount));
        tvSummaryTip.setVisibility(dualMode ? View.VISIBLE : View.GONE);
        llSummary.setVisibility(dualMode ? View.VISIBLE : View.GONE);
        // Rows are cleared first because later snapshots can reach this method again, and the rows
        // would otherwise pile up.
        llSummary.removeAllViews();
        if (dualMode) {
            addSummaryRow(0);
            addSummaryRow(1);
        }
        if (TextUtils.isEmpty(skipped)) {
            tvSkip.setVisibility(View.GONE);
        } else {
            tvSkip.setVisibility(View.VISIBLE);
            tvSkip.setText(getString(R.string.NAX_text_548, skipped));
        }
    }

    /** 按首个等待项的序号展示「N / 总数」；有失败项时展示完成数与失败数。 */
    private void renderStatusLine() {
        // An empty or missing list gives a blank status line.
        if (mData == null || mData.isEmpty()) {
            tvStatusLine.setText("");
            return;
        }
        int total = mData.size();
        int doneCount = 0;
        int firstPending = -1;
        int failCount = 0;
        for (int i = 0; i < total; i++) {
            FileDownloadProgressBean.FileDownloadMsgBean it = mData.get(i);
            // The done test comes first, so a failed item with progress 100 counts as done. An
            // item whose status is not 0, 2 or 3 is neither counted nor picked as pending.
            if (it.getStatus() == 3 || it.getProgress() >= 100) {
                doneCount++;
            } else if (it.getStatus() == 2) {
                failCount++;
            } else if (it.getStatus() == 0 && firstPending < 0) {
                firstPending = i;
            }
        }
        // Any failure switches the line to the done, total and failed form, for example 3 done of
        // 5 with 1 failed.
        if (failCount > 0) {
            tvStatusLine.setText(getString(R.string.NAX_text_541, doneCount, total, failCount));
        } else {
            // Example: five items, the first two done and the third pending, give 3 of 5. With
            // nothing pending the done count is shown, for example 5 of 5.
            int cumulative = firstPending >= 0 ? firstPending + 1 : doneCount;
            tvStatusLine.setText(getString(R.string.NAX_text_540, cumulative, total));
        }
    }

    /**
     * Builds the summary row for one channel from its done items. Negative sizes add nothing, so
     * done files of 1000 and 2500 bytes give a count of 2 and 3500 bytes for
     * SizeFormatUtil.format. A channel with no done items gets no row.
     */
    private void addSummaryRow(int channel) {
        int count = 0;
        long bytes = 0L;
        for (FileDownloadProgressBean.FileDownloadMsgBean it : mData) {
            if (it.getChannel() == channel
                    && (it.getStatus() == 3 || it.getProgress() >= 100)) {
                count++;
                bytes += Math.max(0L, it.getFileSize());
            }
        }
        if (count == 0) return;
        // llSummary is passed only for layout params with attach set to false; addView below does
        // the attaching.
        View row = LayoutInflater.from(this).inflate(R.layout.item_download_summary, llSummary, false);
        ((ImageView) row.findViewById(R.id.iv_summary_icon))
                .setImageResource(channel == 1 ? R.mipmap.lens11 : R.mipmap.lens);
        ((TextView) row.findViewById(R.id.tv_summary_name))
                .setText(getString(channel == 1
                        ? R.string.NAX_text_523 : R.string.NAX_text_522));
        ((TextView) row.findViewById(R.id.tv_summary_value))
                .setText(getString(R.string.NAX_text_547, count) + "  " + SizeFormatUtil.format(bytes));
        llSummary.addView(row);
    }

    /**
     * Posts the action code and the output name (empty when null) under
     * "event_device_dual_down_action". The screen itself is not changed here.
     */
    private void sendAction(int action, String outputName) {
        AnyEventType evt = new AnyEventType("event_device_dual_down_action", action, 0,
                outputName == null ? "" : outputName);
        EventBus.getDefault().post(evt);
    }

}
