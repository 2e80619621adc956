/*
 * Builds a date-grouped list of local video files and lets the user preview, select and delete
 * them. queryVideoFiles scans two configured directories, groups each .mp4/.avi file by the first
 * eight characters of its name, sorts groups and entries in descending order and refreshes the
 * RecyclerView. imageDataList is shared with DateGridAdapter, and dateTitleMap maps a group key to
 * that group's index in the list while a scan is running. A file whose name cannot be turned into
 * a timestamp is renamed by renameTo and filed under its new name. Deletion removes the list
 * entry, the file and its album_message database row, then drops groups left empty.
 */
package com.syrerix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.activity.MediaPreviewActivity;
import com.syrerix.adapter.AssNiceGridViewListener;
import com.syrerix.adapter.DateGridAdapter;
import com.syrerix.base.MyApp;
import com.syrerix.bean.DateGridItemBean;
import com.syrerix.bean.DeviceMediaBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.AlbumDirectoryChangeUtils;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.v720.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoFragment extends BaseFragment {
    
    private LinearLayout llNoData;
    
    /**
     * Group rows handed to DateGridAdapter by reference, so changes here show up after the adapter
     * is notified.
     */
    private final ArrayList<DateGridItemBean> imageDataList = new ArrayList<>();
    /**
     * Group key (first eight characters of a file name) to the index of its group in
     * imageDataList. The indices follow insertion order, so they are only read during a scan,
     * before sort() reorders the list.
     */
    private final Map<String, Integer> dateTitleMap = new HashMap<>();
    
    private DateGridAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created on first use by copiedDbCover.
     */
    private AlbumDirectoryChangeUtils mAlbumDirectoryChangeUtils;
    
    @Override
    public void onClick(View v, int positon) {
    }
    
    /**
     * Rebuilds the whole list from disk. llNoData and recyclerView are used without null checks,
     * so initView must have run first.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void queryVideoFiles() {
        // Both collections are cleared because the scan only appends. Stale map entries would
        // point new files at groups from an earlier scan.
        if (!imageDataList.isEmpty()) {
            imageDataList.clear();
        }
        if (!dateTitleMap.isEmpty()) {
            dateTitleMap.clear();
        }

        Log.i("AlbumFragment", Config.VideoSavePath);
        // Both directories feed the same map, so files with the same key in either folder merge
        // into one group.
        videoFilesConversionList(new File(Config.VideoSavePath));
        videoFilesConversionList(new File(Config.DOWNLOAD_VIDEO_PATH));
        
        // Sorting comes before the visibility switch and the notify, so the adapter only ever
        // redraws the ordered list.
        sort();
        if (imageDataList.size() > 0) {
            llNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            llNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Orders groups and then the entries inside each group in reverse natural order of getDate(),
     * comparing with bean2 first. Both getDate() calls must return non-null values or compareTo
     * throws.
     */
    private void sort() {
        Collections.sort(imageDataList, new Comparator<DateGridItemBean>() {
            @Override
            public int compare(DateGridItemBean bean1, DateGridItemBean bean2) {
                return bean2.getDate().compareTo(bean1.getDate());
            }
        });
        for (int i = 0; i < imageDataList.size(); i++) {
            Collections.sort(imageDataList.get(i).getDeviceMedia(), new Comparator<DeviceMediaBean>() {
                @Override
                public int compare(DeviceMediaBean bean1, DeviceMediaBean bean2) {
                    return bean2.getDate().compareTo(bean1.getDate());
                }
            });
        }
    }
    
    /**
     * Appends one entry per non-empty video file directly inside the directory. A missing path, a
     * plain file or a null listing is skipped without error, and subdirectories are not entered.
     */
    private void videoFilesConversionList(File videoPatchFile) {
        if (videoPatchFile.exists() && videoPatchFile.isDirectory()) {
            File[] files = videoPatchFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    // Uses contains rather than endsWith, so a name with ".mp4" or ".avi" anywhere
                    // in it is accepted.
                    if (fileName.contains(".mp4") || fileName.contains(".avi")) {
                        // Zero-length files are left out of the list.
                        if (file.length() > 0) {
                            // The group key is the first 8 characters and the times value is the
                            // first 14, or the whole name when it is shorter. For example,
                            // "12345678901234.mp4" gives the key "12345678" and the times
                            // "12345678901234".
                            String date = fileName.length() < 8 ? fileName : fileName.substring(0, 8);
                            date = date.trim();
                            String times = fileName.length() < 14 ? fileName : fileName.substring(0, 14);
                            times = times.trim();
                            int index = isExistsDate(date);
                            DeviceMediaBean deviceMedia = new DeviceMediaBean(file.getPath(), file.getName(), times, "2");
                            // Runs for every accepted file, whether it starts a new group or joins
                            // an existing one.
                            copiedDbCover(fileName);
                            List<DeviceMediaBean> list;
                            if (index == -1) {
                                list = new ArrayList<>();
                                list.add(deviceMedia);
                                DateGridItemBean dateGridItemBean = new DateGridItemBean(date, list);
                                try {
                                    // Slices the key into "12-34-56" for the example key
                                    // "12345678". A key shorter than 6 characters makes substring
                                    // throw, which lands in the catch below.
                                    String localVideoDate = date.substring(0, 2) + "-" + date.substring(2, 4) + "-" + date.substring(4, 6);
                                    long longTime = Utils.formatDateToTimestamp(localVideoDate);
                                    dateGridItemBean.setTimestamp(longTime);
                                    imageDataList.add(dateGridItemBean);
                                    // The new group is always the last element, so its index is
                                    // size() - 1.
                                    dateTitleMap.put(date, imageDataList.size() - 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The group built above was never added to the list. renameTo
                                    // decides where the entry goes, and if the rename fails the
                                    // file is left out of this scan.
                                    renameTo(file, dateGridItemBean, deviceMedia);
                                }
                            } else {
                                // Same key as an earlier file, so the entry joins that group and
                                // no new group is created.
                                imageDataList.get(index).getDeviceMedia().add(deviceMedia);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Renames a file whose name does not start with a parsable date to a generated
     * name and files its media entry under the date of the new name.
     */
    private void renameTo(File srcFile, DateGridItemBean dateGridItemBean, DeviceMediaBean deviceMedia) {
        try {
            String[] split = srcFile.getName().split("\\.");
            // Keeps only the text after the last dot as the extension. For example, "a.b.mp4" gets
            // a generated name ending in ".mp4".
            String newFileName = Utils.createFileName() + "." + split[split.length - 1];
            File newFile = new File(srcFile.getParent(), newFileName);
            // If renaming fails, nothing is added and the file stays unlisted until a later scan.
            boolean result = srcFile.renameTo(newFile);
            if (result) {
                String temp = newFile.getName();
                // Repeats the key and times slicing from videoFilesConversionList on the generated
                // name, so the entry's timestamp and group match its new name.
                String date = temp.length() < 8 ? temp : temp.substring(0, 8);
                date = date.trim();
                String localVideoDate = date.substring(0, 2) + "-" + date.substring(2, 4) + "-" + date.substring(4, 6);
                String times = temp.length() < 14 ? temp : temp.substring(0, 14);
                times = times.trim();
                long longTime = Utils.formatDateToTimestamp(localVideoDate);
                dateGridItemBean.setTimestamp(longTime);
                // The group passed in was built with a one-element list, so size() - 1 always
                // points at the entry for this file. Its path, id and times are updated to the
                // renamed file.
                dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1).setSrc(newFile.getPath());
                dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1).setId(newFile.getPath());
                dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1).setTimes(times);
                // The new key may match a group that already exists. In that case only the entry
                // is moved, and the freshly built group is discarded.
                int index = isExistsDate(date);
                if (index == -1) {
                    dateGridItemBean.setDate(date);
                    imageDataList.add(dateGridItemBean);
                    dateTitleMap.put(date, imageDataList.size() - 1);
                } else {
                    DeviceMediaBean media = dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1);
                    imageDataList.get(index).getDeviceMedia().add(media);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only runs when SystemUtil.getVersionCode reports 1343 or higher, and the helper is created
     * once and reused for later files.
     */
    private void copiedDbCover(String fileName) {
        if (SystemUtil.getVersionCode(mActivity) >= 1343) {
            if (mAlbumDirectoryChangeUtils == null) {
                mAlbumDirectoryChangeUtils = new AlbumDirectoryChangeUtils(mActivity);
            }
            mAlbumDirectoryChangeUtils.copiedDbCover(fileName);
        }
    }
    
    private boolean deleteVideoCover(String fileName) {
        String[] fileNames = fileName.split("\\.");
        String videoCoverName = "";
        if (fileNames.length > 1) {
            videoCoverName = fileNames[0];
        }
        if (TextUtils.isEmpty(videoCoverName)) {
            return false;
        }
        File file = new File(Config.VideoThumbnailPath, videoCoverName + ".jpg");
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }
    
    /**
     * Returns the group index recorded by the current scan, or -1 for a key not seen yet.
     */
    private int isExistsDate(String date) {
        if (dateTitleMap.containsKey(date)) {
            return dateTitleMap.get(date);
        } else {
            return -1;
        }
    }
    
    /**
     * Turns selection mode on or off for every entry. Turning it off also clears existing choices,
     * so a later delete() finds nothing chosen.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void chooseAlbum(boolean isOpen) {
        try {
            for (int i = 0; i < imageDataList.size(); i++) {
                for (int j = 0; j < imageDataList.get(i).getDeviceMedia().size(); j++) {
                    imageDataList.get(i).getDeviceMedia().get(j).setCanSelected(isOpen);
                    if (!isOpen) {
                        // 取消
                        imageDataList.get(i).getDeviceMedia().get(j).setChoose(false);
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Collects the ids of all chosen entries and removes them. With nothing chosen, deleteByIds
     * receives an empty list and does nothing.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void delete() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < imageDataList.size(); i++) {
            for (int j = 0; j < imageDataList.get(i).getDeviceMedia().size(); j++) {
                if (imageDataList.get(i).getDeviceMedia().get(j).isChoose()) {
                    list.add(imageDataList.get(i).getDeviceMedia().get(j).getId());
                }
            }
        }
        deleteByIds(list);
    }
    
    /**
     * The entry last opened in MediaPreviewActivity, read back in onActivityResult.
     */
    private DeviceMediaBean tempDeviceMediaBean;
    
    /**
     * Removes matching entries from memory, disk and database in one pass, then prunes groups left
     * empty. A null or empty list leaves everything untouched, including chosen entries.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void deleteByIds(List<String> list) {
        if (list != null && !list.isEmpty()) {
            for (DateGridItemBean dateGridItemBean : imageDataList) {
                Iterator<DeviceMediaBean> iterator = dateGridItemBean.getDeviceMedia().iterator();
                while (iterator.hasNext()) {
                    DeviceMediaBean deviceMediaBean = iterator.next();
                    // An entry matches if it is chosen or its id is in the list. The
                    // onActivityResult path can therefore also remove entries that are still
                    // marked as chosen.
                    if (deviceMediaBean.isChoose() || list.contains(deviceMediaBean.getId())) {
                        try {
                            // Iterator.remove avoids a ConcurrentModificationException, and it
                            // runs before the file work, so the entry leaves the list even if
                            // deleting the file or the row throws.
                            iterator.remove();
                            File file = new File(deviceMediaBean.getSrc());
                            file.delete();
                            // Database rows are matched on the current user id and the entry id,
                            // which is the file path.
                            MyApp.getDbs().delete("album_message", "devid=? and file_name=?", new String[]{Config.getUserid(), deviceMediaBean.getId()});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Walks backwards so removing a group does not shift the indices still to be visited.
            for (int i = imageDataList.size() - 1; i >= 0; i--) {
                if (imageDataList.get(i).getDeviceMedia().isEmpty()) {
                    imageDataList.remove(i);
                }
            }
            // Uses the adapter's list-taking overload rather than RecyclerView's plain
            // notifyDataSetChanged.
            adapter.notifyDataSetChanged(imageDataList);
        }
    }
    
    @Override
    public void initListener() {
    
    }
    
    @Override
    public void initView() {
        // Sets up the empty-state view and the list, and wires item clicks to the preview screen.
        llNoData = (LinearLayout) findView(R.id.ll_no_data);
        
        // The empty-state view gets 100 pixels of top padding and starts hidden until a scan
        // decides which view to show.
        llNoData.setPadding(0, 100, 0, 0);
        llNoData.setVisibility(View.GONE);
        
        recyclerView = (RecyclerView) findView(R.id.recyclerViewVideo);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter holds imageDataList itself, so later scans only need a notify to refresh.
        adapter = new DateGridAdapter(mActivity, imageDataList);
        recyclerView.setAdapter(adapter);
        adapter.setAssNiceGridViewListener(new AssNiceGridViewListener() {
            
            @Override
            public void clickItem(DeviceMediaBean deviceMediaBean) {
                tempDeviceMediaBean = deviceMediaBean;
                // The clicked entry is remembered so that an OK result for request code 1000 can
                // delete exactly that entry.
                MediaPreviewActivity.startForResult(getActivity(), deviceMediaBean.getSrc(), 2, 1000);
            }
        });
    }
    
    /**
     * Runs the first scan. It depends on the views that initView has already assigned.
     */
    @Override
    public void initData() {
        queryVideoFiles();
    }
    
    @Override
    public int getLayoutRes() {
        return R.layout.fragment_album_video;
    }
    
    /**
     * An OK result for request 1000 deletes the entry remembered at click time. Other codes and
     * results, or a missing entry, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (tempDeviceMediaBean == null) return;
            List<String> list = new ArrayList<>();
            list.add(tempDeviceMediaBean.getId());
            deleteByIds(list);
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Re-scans both directories and refreshes the list when called from outside.
     */
    public void setResume() {
        Log.i(AlbumFragment.class.getSimpleName(), "AlbumFragment set 我可见了...");
        queryVideoFiles();
    }
    
    private Bitmap base64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) return null;
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
