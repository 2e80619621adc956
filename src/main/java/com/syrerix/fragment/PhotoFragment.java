/*
 * Lists the image files in the cache directory as date-grouped sections in a RecyclerView, and
 * lets the user preview and delete them. initData and setResume both call initPhotoData, which
 * clears the shared list and map, scans the directory, groups files by the first eight characters
 * of their names, sorts the groups, then switches between the list and the empty view. A file
 * whose group timestamp cannot be built is passed to renameTo, which renames it and files it
 * again. A confirmed preview and delete() both end in deleteByIds, which removes items from the
 * list, the disk and the album_message table.
 */
package com.syrerix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.activity.MediaPreviewActivity;
import com.syrerix.adapter.AssNiceGridViewListener;
import com.syrerix.adapter.DateGridAdapter;
import com.syrerix.base.MyApp;
import com.syrerix.bean.AlbumBean;
import com.syrerix.bean.DateGridItemBean;
import com.syrerix.bean.DeviceMediaBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SharedPreUtil;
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

public class PhotoFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private DateGridAdapter adapter;
    private LinearLayout llNoData;

    /**
     * Section list that is handed to the adapter at construction and changed in place, so every
     * change must be followed by an adapter notification.
     */
    private final ArrayList<DateGridItemBean> imageDataList = new ArrayList<>();
    /**
     * Maps a date key to the index of its section in imageDataList; these indices match the list
     * only while it is being built, because sortImages reorders it and deleteByIds removes
     * sections without updating this map, which initPhotoData clears and rebuilds.
     */
    private final Map<String, Integer> dateTitleMap = new HashMap<>();

    private String userId;


    @Override
    public int getLayoutRes() {
        return R.layout.fragment_album_photo;
    }


    @Override
    public void initView() {
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DateGridAdapter(mActivity, imageDataList);
        recyclerView.setAdapter(adapter);
        llNoData = (LinearLayout) findView(R.id.ll_no_data);
        // The top padding is in pixels, not dp, so its visual size varies with screen density.
        llNoData.setPadding(0, 100, 0, 0);
        llNoData.setVisibility(View.GONE);

        adapter.setAssNiceGridViewListener(new AssNiceGridViewListener() {
            @Override
            public void clickItem(DeviceMediaBean deviceMediaBean) {
                // Remembered so onActivityResult knows which item to delete if the preview returns
                // RESULT_OK.
                tempDeviceMediaBean = deviceMediaBean;
                // 1000 is the request code that onActivityResult checks before acting on the
                // result.
                MediaPreviewActivity.startForResult(PhotoFragment.this.getActivity(), deviceMediaBean.getSrc(), 1, 1000);
            }
        });
    }

    /**
     * Set on each grid click and never cleared, so it always holds the most recently previewed
     * item.
     */
    private DeviceMediaBean tempDeviceMediaBean;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (tempDeviceMediaBean == null) {
                    return;
                }
                List<String> deleteList = new ArrayList<>();
                deleteList.add(tempDeviceMediaBean.getId());
                // deleteByIds also removes any items still marked chosen, not only this one.
                deleteByIds(deleteList);
            }
        }
    }

    @Override
    public void initData() {
        initPhotoData();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onClick(View v, int viewId) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation; deleteByIds uses it as the devid value when removing
        // database rows.
        userId = SharedPreUtil.getString("userid", "");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i(PhotoFragment.class.getSimpleName(), "我可见了...");
    }
    public void setResume() {
        Log.i(AlbumFragment.class.getSimpleName(), "AlbumFragment set 我可见了...");
        // Rescans the directory from scratch each time, so files added or removed outside this
        // screen appear after this call.
        initPhotoData();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initPhotoData() {

        // Both collections are cleared together because the map's indices must point into the list
        // being rebuilt; a stale entry would add files to the wrong section.
        if (!imageDataList.isEmpty()) {
            imageDataList.clear();
        }
        if (!dateTitleMap.isEmpty()) {
            dateTitleMap.clear();
        }

        // Depends on initView having run, because the visibility switch below uses llNoData and
        // recyclerView.
        File imageFilePath = new File(Config.CACHE_IMG_PATH);
        imageFilesConversionList(imageFilePath);
        sortImages();
        // Checked after the scan and sort, so an unreadable or missing directory also shows the
        // empty view.
        if (imageDataList.isEmpty()) {
            llNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            llNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private Bitmap base64ToBitmap(String base64Data) {
        if (TextUtils.isEmpty(base64Data)) {
            base64Data = " ";
        }
        return BitmapFactory.decodeByteArray(Base64.decode(base64Data, Base64.DEFAULT), 0, Base64.decode(base64Data, Base64.DEFAULT).length);
    }


    /**
     * 返回该日期分组在列表中的下标，不存在时返回-1
     */
    private int isExistsDate(String date) {
        // Returns -1 when no section exists yet; the callers treat -1 as the signal to create a
        // new section.
        return dateTitleMap.containsKey(date) ? dateTitleMap.get(date) : -1;
    }

    private void imageFilesConversionList(List<AlbumBean> camaralist) {
        if (null != camaralist) {
            String date;
            for (int i = 0; i < camaralist.size(); i++) {
                if (TextUtils.isEmpty(camaralist.get(i).getCoverPath())) {
                    continue;
                }
                //10-10-20200612160000
                if (camaralist.get(i).getFile_name().length() < 8) {
                    date = camaralist.get(i).getFile_name();
                } else {
                    date = camaralist.get(i).getFile_name().substring(0, 8);
                }
                String time = (camaralist.get(i).getFile_name().length() < 14 ? camaralist.get(i).getFile_name() : camaralist.get(i).getFile_name().substring(0, 14)).trim();
                int position = isExistsDate(date);
                DeviceMediaBean tempBean = new DeviceMediaBean(camaralist.get(i).getFile_name(), camaralist.get(i).getFile_name(), time, "1");
                if (position == -1) {
                    List<DeviceMediaBean> data = new ArrayList<>();
                    tempBean.setBase64IMG(camaralist.get(i).getCoverPath());
                    tempBean.setBitmap(base64ToBitmap(camaralist.get(i).getCoverPath()));
                    data.add(tempBean);
                    imageDataList.add(new DateGridItemBean(date, data));
                    dateTitleMap.put(date, imageDataList.size() - 1);
                } else {
                    tempBean.setBase64IMG(camaralist.get(i).getCoverPath());
                    tempBean.setBitmap(base64ToBitmap(camaralist.get(i).getCoverPath()));
                    imageDataList.get(position).getDeviceMedia().add(tempBean);
                }
            }
            for (int i = 0; i < imageDataList.size(); i++) {
                Collections.reverse(imageDataList.get(i).getDeviceMedia());
            }
            Collections.reverse(imageDataList);
        }
    }

    /**
     * 扫描SD卡上的图片
     */
    private void imageFilesConversionList(File imageFilePath) {
        //赋值数据视图
        // 判断文件目录是否存在
        if (imageFilePath.exists() && imageFilePath.isDirectory()) {
            // listFiles returns null when the directory cannot be read, which is why the null
            // check below returns early.
            File[] dayImageFilesLength = imageFilePath.listFiles();
            if (dayImageFilesLength == null) {//异常情况，非常用户手机
                return;
            }

            for (File file : dayImageFilesLength) {

                String path = file.getName();
                String date;
                // contains rather than endsWith, so any name with ".jpg" or ".png" anywhere in it
                // counts; zero-length files are skipped.
                if ((path.contains(".jpg") || path.contains(".png")) && file.length() > 0) {
                    //10-10-20200612160000
                    if (path.length() < 8) {
                        date = path;
                    } else {
                        // For a name such as "24061209300001.jpg" the section key is "24061209",
                        // and the line below takes "24061209300001" as the item time; names
                        // shorter than 8 or 14 characters are used whole.
                        date = path.substring(0, 8);
                    }
                    date = date.trim();
                    int position = isExistsDate(date);
                    String time = (path.length() < 14 ? path : path.substring(0, 14)).trim();
                    DeviceMediaBean newBean = new DeviceMediaBean(file.getPath(), file.getName(), time, "1");
                    path.split("\\.");
                    if (position == -1) {//不存在
                        List<DeviceMediaBean> data = new ArrayList<>();
                        data.add(newBean);
                        DateGridItemBean dateGridItemBean = new DateGridItemBean(date, data);
                        // Turns the first six key characters into a dashed date, for example
                        // "24061209" becomes "24-06-12"; a key shorter than six characters throws
                        // here, as does any exception from formatDateToTimestamp.
                        try {
                            dateGridItemBean.setTimestamp(Utils.formatDateToTimestamp((date.substring(0, 2) + "-" + date.substring(2, 4) + "-" + date.substring(4, 6))));
                            // The section is added and indexed only after its timestamp is set, so
                            // a failing file never leaves a section without a timestamp in the
                            // list.
                            imageDataList.add(dateGridItemBean);
                            dateTitleMap.put(date, imageDataList.size() - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The file gets a second chance through renameTo; if that also fails,
                            // it is simply left out of this scan.
                            renameTo(file, dateGridItemBean, newBean);
                        }

                    } else {
                        // An existing section is reused without recomputing its timestamp, which
                        // was set when the section was created.
                        imageDataList.get(position).getDeviceMedia().add(newBean);
                    }
                }
            }
        }
    }

    /**
     * Renames the file to a name from Utils.createFileName() with the original last extension,
     * then repeats the date and time parsing on the new name. The unadded section and its single
     * item are updated in place: source, id and time come from the new path, and the section is
     * then added under the new key or, if that key already exists, only its item is moved there.
     * If the rename returns false, nothing is added; exceptions are caught and logged.
     */
    private void renameTo(File file, DateGridItemBean dateGridItemBean, DeviceMediaBean bean) {
        try {
            String[] nameSplitLeber = file.getName().split("\\.");
            String newFileName = Utils.createFileName() + "." + nameSplitLeber[nameSplitLeber.length - 1];
            File newFile = new File(file.getParent(), newFileName);
            String date;
            if (file.renameTo(newFile)) {
                //更新时间到年月日
                String name = newFile.getName();
                if (name.length() < 8) {
                    date = name;
                } else {
                    date = name.substring(0, 8);
                }
                date = date.trim();
                String dashedDate = date.substring(0, 2) + '-' + date.substring(2, 4) + '-' + date.substring(4, 6);
                //更新时间到时分秒
                String time = (name.length() < 14 ? name : name.substring(0, 14)).trim();
                dateGridItemBean.setTimestamp(Utils.formatDateToTimestamp(dashedDate));
                // The last item in the section is the newBean created by the caller, because the
                // section was built with just that item.
                dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1).setSrc(newFile.getPath());
                dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1).setId(newFile.getPath());
                dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1).setTimes(time);
                int position = isExistsDate(date);
                if (position == -1) {
                    dateGridItemBean.setDate(date);
                    imageDataList.add(dateGridItemBean);
                    dateTitleMap.put(date, imageDataList.size() - 1);
                } else {
                    DeviceMediaBean tempDeviceMediaBean = dateGridItemBean.getDeviceMedia().get(dateGridItemBean.getDeviceMedia().size() - 1);
                    imageDataList.get(position).getDeviceMedia().add(tempDeviceMediaBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 排序
     */
    private void sortImages() {
        // Sections are ordered by comparing their key strings in reverse, so "24061209" comes
        // before "24061108"; the order is textual, not numeric.
        Collections.sort(imageDataList, new Comparator<DateGridItemBean>() {
            @Override
            public int compare(DateGridItemBean bean1, DateGridItemBean bean2) {
                return bean2.getDate().compareTo(bean1.getDate());
            }
        });
        for (int i = 0; i < imageDataList.size(); i++) {
            // Items inside each section are reversed-ordered the same way by their own getDate
            // strings.
            Collections.sort(imageDataList.get(i).getDeviceMedia(), new Comparator<DeviceMediaBean>() {
                @Override
                public int compare(DeviceMediaBean bean1, DeviceMediaBean bean2) {
                    return bean2.getDate().compareTo(bean1.getDate());
                }
            });
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void chooseAlbum(boolean bChoose) {
        try {
            for (int i = 0; i < imageDataList.size(); i++) {
                for (int j = 0; j < imageDataList.get(i).getDeviceMedia().size(); j++) {
                    // Turns selection mode on or off for every item at once.
                    imageDataList.get(i).getDeviceMedia().get(j).setCanSelected(bChoose);
                    if (!bChoose) {
                        // Leaving selection mode clears all choices, so a later delete() cannot
                        // pick up selections made earlier.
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


    @SuppressLint("NotifyDataSetChanged")
    public void delete() {
        List<String> deleteList = new ArrayList<>();
        for (int i = 0; i < imageDataList.size(); i++) {
            for (int j = 0; j < imageDataList.get(i).getDeviceMedia().size(); j++) {
                // Collects ids of chosen items; deleteByIds would remove chosen items even without
                // these ids, so the list mainly keeps the empty-list guard from returning early.
                if (imageDataList.get(i).getDeviceMedia().get(j).isChoose()) {
                    deleteList.add(imageDataList.get(i).getDeviceMedia().get(j).getId());
                }
            }
        }
        deleteByIds(deleteList);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void deleteByIds(List<String> deleteList) {
        // A null or empty list returns before any work, so nothing is deleted even if some items
        // are marked chosen.
        if (null == deleteList) return;
        if (deleteList.isEmpty()) return;

        // 遍历循环移除
        for (DateGridItemBean item : imageDataList) {
            Iterator<DeviceMediaBean> it = item.getDeviceMedia().iterator();
            while (it.hasNext()) {
                DeviceMediaBean value = it.next();
                // An item is removed when it is chosen or its id is in deleteList, and kept only
                // when both are false.
                if (!value.isChoose()) if (!deleteList.contains(value.getId())) continue;
                // The iterator's remove is needed here; removing through the list itself while
                // iterating would throw ConcurrentModificationException.
                it.remove();
                try {
                    File file = new File(value.getSrc());
                    if (file.exists()) file.delete();
                    // Failures deleting the file or the database row are ignored, so the item is
                    // still gone from the list even if it remains on disk or in the table.
                    MyApp.getDbs().delete("album_message", "devid=? and file_name=?", new String[]{userId, value.getId()});
                } catch (Exception ignored) {
                }
            }
        }

        // 移除已经没有媒体的日期分组
        for (int i = imageDataList.size() - 1; i >= 0; i--) {
            // Iterates backwards so that removing an empty section does not shift the sections
            // that are still to be checked.
            if (imageDataList.get(i).getDeviceMedia().isEmpty()) imageDataList.remove(i);
        }
        // Uses the adapter's own overload that takes the list.
        adapter.notifyDataSetChanged(imageDataList);
    }
}
