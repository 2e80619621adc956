/*
 * Hosts a two-tab album screen that switches between a photo child fragment and a video child
 * fragment inside R.id.fragmentView, plus a select/delete mode that acts on whichever tab is
 * current. Tab clicks go through setSelection, which hides both children and then shows or first
 * adds the chosen one. currentTable decides which child receives delete, selection and
 * activity-result calls. startCopyUniDb starts copying through UniDbHelper and, for high enough
 * app version codes, AlbumDirectoryChangeUtils; their callbacks hop to the UI thread and tell both
 * children to refresh through setResume.
 */
package com.syrerix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrerix.common.db.UniDbHelper;
import com.syrerix.common.util.AlbumDirectoryChangeUtils;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.v720.R;

public class AlbumFragment extends BaseFragment implements View.OnClickListener {
    private FragmentManager fragmentManager;
    private TextView albumTableTV, videoTableTV, deleteButtonTV, chooseAlbumTV;
    /**
     * Index of the visible tab: 0 for photos, 1 for videos; only setSelection changes it.
     */
    private int currentTable = 0;
    private PhotoFragment photoFragment;
    private VideoFragment videoFragment;
    private UniDbHelper uniDbHelper;
    /**
     * True while the header is in selection mode, with the delete button shown and the choose
     * label reading cancel.
     */
    private boolean isShow = false;
    private TipHomeCommonDialog tipHomeCommonDialog;
    private AlbumDirectoryChangeUtils albumDirectoryChangeUtils;
    private final int REQUEST_CODE_READ_STORAGE = 2;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_album;
    }

    @Override
    public void initData() {
        // requestPermission only calls startCopyUniDb, so copying and querying begin as soon as
        // the fragment's view is built.
        requestPermission();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        albumTableTV = findView(R.id.albumTable);
        videoTableTV = findView(R.id.videoTable);
        deleteButtonTV = findView(R.id.deleteButton);
        chooseAlbumTV = findView(R.id.chooseAlbum);
        albumTableTV.setOnClickListener(this);
        videoTableTV.setOnClickListener(this);
        deleteButtonTV.setOnClickListener(this);
        chooseAlbumTV.setOnClickListener(this);
        setColorBar(com.welnolor.sdk.R.color.white);
        // Children go through the child fragment manager so they live inside this fragment; it
        // must be set before setSelection below begins a transaction.
        fragmentManager = getChildFragmentManager();
        // Opens on the photo tab, which adds PhotoFragment on this first call.
        setSelection(0);
        try {
            // The video tab label is the second comma-separated entry of album_titles; if the
            // string has fewer than two entries, title[1] throws and the fallback text is used.
            String[] title = getString(R.string.album_titles).split(",");
            videoTableTV.setText(title[1]);
        } catch (Exception e) {
            videoTableTV.setText("video");
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are read only for the storage request code; an empty grantResults array
        // counts as denied and shows the permission toast.
        if (requestCode == REQUEST_CODE_READ_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCopyUniDb();
            } else {
                showToast(getString(R.string.ADD_doPermission));
            }
        } else if (requestCode == 114) {
            // Request code 114 only resets the stored adMode preference to 0.
            SharedPreUtil.saveInt(mActivity, "adMode", 0);
        }
    }

    private void requestPermission() {
        startCopyUniDb();
    }

    private void startCopyUniDb() {
        // Nothing runs before the fragment has a host activity, since both helpers and the
        // UI-thread posts need it.
        if (mActivity == null) return;
        // The helper and its listener are created once and reused on later calls, such as each
        // setResume.
        if (uniDbHelper == null) {
            uniDbHelper = new UniDbHelper(mActivity, "", null, 0);
            uniDbHelper.setUniDbListener(new UniDbHelper.UniDbListener() {
                @Override
                public void onCopied(Object obj) {
                    // The copy callback is posted to the UI thread before touching the children; a
                    // child that has not been created yet is skipped.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (photoFragment != null) photoFragment.setResume();
                            if (videoFragment != null) videoFragment.setResume();
                        }
                    });
                }
            });
        }
        // The album table query only starts when the helper reports that copying is possible.
        if (uniDbHelper.getCanCopied()) {
            uniDbHelper.queryAlbumTable();
        }
        // The directory watcher is used only when the installed app's version code is at least
        // 1343; it is created once, then started again on every call.
        if (SystemUtil.getVersionCode(mActivity) >= 1343) {
            if (albumDirectoryChangeUtils == null) {
                albumDirectoryChangeUtils = new AlbumDirectoryChangeUtils(mActivity);
                albumDirectoryChangeUtils.setListener(obj -> {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (photoFragment != null) photoFragment.setResume();
                            if (videoFragment != null) videoFragment.setResume();
                        }
                    });
                });
            }
            albumDirectoryChangeUtils.startAllFileCopied();
        }
    }

    /**
     * Hides whichever children exist so that after setSelection shows or adds the chosen one,
     * exactly one child is visible.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (videoFragment != null) {
            transaction.hide(videoFragment);
        }
        if (photoFragment != null) {
            transaction.hide(photoFragment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1000 with RESULT_OK is forwarded, and only to the current tab's child;
        // with currentTable 1, only VideoFragment receives it.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (photoFragment != null && currentTable == 0) {
                    photoFragment.onActivityResult(requestCode, resultCode, data);
                }
                if (videoFragment != null && currentTable == 1) {
                    videoFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int id) {
        // The view id is read from v; when called through BaseFragment.onClick the id argument
        // carries the same value.
        switch (v.getId()) {
            case R.id.albumTable:
                setSelection(0);
                break;
            case R.id.videoTable:
                setSelection(1);
                break;
            case R.id.deleteButton:
                // Delete acts on the current tab's child, then leaves selection mode both in that
                // child and, through cancelChoose, in the header.
                if (currentTable == 0) {
                    if (photoFragment != null) {
                        photoFragment.delete();
                        photoFragment.chooseAlbum(false);
                    }
                }
                if (currentTable == 1) {
                    if (videoFragment != null) {
                        videoFragment.delete();
                        videoFragment.chooseAlbum(false);
                    }
                }
                cancelChoose();
                break;
            case R.id.chooseAlbum:
                // Toggles selection mode: starting from false, the current child enters selection,
                // the delete button appears and the choose label switches to cancel; a second
                // click reverses all three.
                isShow = !isShow;
                if (currentTable == 0) {
                    if (photoFragment != null) {
                        photoFragment.chooseAlbum(isShow);
                    }
                }
                if (currentTable == 1) {
                    if (videoFragment != null) {
                        videoFragment.chooseAlbum(isShow);
                    }
                }
                if (isShow) {
                    deleteButtonTV.setVisibility(View.VISIBLE);
                    chooseAlbumTV.setText(getResources().getString(R.string.cancel));
                } else {
                    deleteButtonTV.setVisibility(View.GONE);
                    chooseAlbumTV.setText(getResources().getString(R.string.album_select));
                }
                break;
        }
    }

    /**
     * Only the header state is reset here; children leave selection mode only through their own
     * chooseAlbum calls.
     */
    private void cancelChoose() {
        isShow = false;
        deleteButtonTV.setVisibility(View.GONE);
        chooseAlbumTV.setText(getResources().getString(R.string.album_select));
    }

    /**
     * Each switch first cancels selection mode, then recolors the two tab labels so the chosen one
     * is sky blue on white and the other black on gray.
     */
    private void setSelection(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                cancelChoose();
                currentTable = 0;
                albumTableTV.setTextColor(ContextCompat.getColor(mActivity, R.color.sky_blue));
                albumTableTV.setBackgroundColor(ContextCompat.getColor(mActivity, com.welnolor.sdk.R.color.white));
                videoTableTV.setTextColor(ContextCompat.getColor(mActivity, com.welnolor.sdk.R.color.black));
                videoTableTV.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background_gray));
                // Each child is added to the container once, on its first selection; later
                // switches only show and hide it, so its state is kept.
                if (photoFragment == null) {
                    photoFragment = new PhotoFragment();
                    transaction.add(R.id.fragmentView, photoFragment);
                } else {
                    transaction.show(photoFragment);
                }
                // commit schedules the transaction, so the child is not attached yet when this
                // method returns.
                transaction.commit();
                break;
            case 1:
                cancelChoose();
                currentTable = 1;

                videoTableTV.setTextColor(ContextCompat.getColor(mActivity, R.color.sky_blue));
                videoTableTV.setBackgroundColor(ContextCompat.getColor(mActivity, com.welnolor.sdk.R.color.white));
                albumTableTV.setTextColor(ContextCompat.getColor(mActivity, com.welnolor.sdk.R.color.black));
                albumTableTV.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background_gray));

                if (videoFragment == null) {
                    videoFragment = new VideoFragment();
                    transaction.add(R.id.fragmentView, videoFragment);
                } else {
                    transaction.show(videoFragment);
                }
                transaction.commit();
                break;
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies the white status bar each time this fragment becomes visible again.
        if (!hidden) {
            setColorBar(com.welnolor.sdk.R.color.white);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(AlbumFragment.class.getSimpleName(), "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(AlbumFragment.class.getSimpleName(), "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(AlbumFragment.class.getSimpleName(), "onStart");
    }

    /**
     * Refreshes both existing children, then reruns startCopyUniDb, which reuses the helpers built
     * on the first call.
     */
    public void setResume() {
        Log.i(AlbumFragment.class.getSimpleName(), "onResume is change ");
        if (photoFragment != null) photoFragment.setResume();
        if (videoFragment != null) videoFragment.setResume();
        startCopyUniDb();
    }
}
