/*
 * Shows one local media file picked by the "type" extra: 1 loads an image into a zoomable
 * PhotoView with Glide, 2 plays a video with ExoPlayer, and any other value closes the screen at
 * once. Video settings live in shared preferences as strings: the mute state, and on destroy the
 * last position and path. The landscape button sets a flag before rotating, so the next
 * `createExoPlayer` call can seek back to the saved position for the same path. Share and delete
 * buttons act on the same path. The delete button only returns RESULT_OK to the caller and removes
 * nothing itself.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.BitmapFactoryUtil;
import com.syrerix.common.util.ShareUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.v720.R;

import java.io.File;
import java.util.TimerTask;

public class MediaPreviewActivity extends BaseActivity implements View.OnClickListener {
    private PhotoView mediaPreviewPhotoIV;
    private RelativeLayout mediaPreviewVideoRl;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private int duration;
    private SeekBar seekBar;
    private MyThread myThread;
    /**
     * Local file path taken from the "url" extra; it is used as a `File` for Glide and sharing,
     * and as a URI string for ExoPlayer.
     */
    private String myUrl;
    /**
     * Media kind from the "type" extra: 1 is an image, 2 is a video, and it defaults to 0 when the
     * extra is missing.
     */
    private int mType;
    private int currentPosition;//当前视频位置
    private boolean isPlay;
    private boolean isPause;
    private ExoPlayer exoPlayer;
    /**
     * Preference keys for the last played path, its position in milliseconds, the rotation flag
     * and the volume, all saved as strings.
     */
    private final String PLAYER_NAME = "player_name";
    private final String PLAYER_POSITION = "player_position";
    private final String PLAYER_CHANGE = "player_is_change";
    private final String PLAYER_VOLUME = "player_volume";
    private Button playerStart, playerRestart, playerPause;
    private PlayerView playerView;
    private ImageView exoVolume, ivLandscape;

    private RelativeLayout topBar;
    private RelativeLayout bottomBar;

    @Override
    public int getLayoutRes() {
        return R.layout.media_preview;
    }

    private Bitmap myBitmap;

    @Override
    public void initData() {

    }

    /**
     * Decodes with `Base64.DEFAULT`; `BitmapFactory.decodeByteArray` returns null when the bytes
     * are not a decodable image.
     */
    private Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void createExoPlayer() {
        playerView = findView(R.id.playerView);
        exoVolume = findView(R.id.exo_volume);
        ivLandscape = findViewById(R.id.iv_landscape);
        LinearLayout exoCfg = findViewById(R.id.exo_cfg);
        // Defaults apply on first run: no saved path, position 0, no pending rotation and full
        // volume "1".
        String soundName = SharedPreUtil.getString(PLAYER_NAME, "0");
        String soundPosition = SharedPreUtil.getString(PLAYER_POSITION, "0");
        String isChange = SharedPreUtil.getString(PLAYER_CHANGE, "false");
        String volume = SharedPreUtil.getString(PLAYER_VOLUME, "1");

        exoVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a volume of exactly 0 counts as muted, so the toggle always lands on 1 or
                // 0.
                boolean isMute = exoPlayer.getVolume() == 0;
                exoPlayer.setVolume(isMute ? 1f : 0f);
                exoVolume.setImageResource(isMute ? R.mipmap.live_speaker : R.mipmap.live_loudspeaker_mute);
                // Stores the float as text, for example "0.0" or "1.0", which `Float.parseFloat`
                // reads back when the player is next created.
                SharedPreUtil.saveString(mContext, PLAYER_VOLUME, exoPlayer.getVolume() + "");
                // Shows the controller again so the user sees the new speaker icon.
                playerView.showController();
            }
        });
        ivLandscape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be written before rotating so the next player setup resumes from
                // the saved position instead of restarting.
                SharedPreUtil.saveString(mContext, PLAYER_CHANGE, "true");
                setScreen();
            }
        });
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int i) {
                // The settings row follows the controller and is visible only while the controller
                // is fully shown.
                if (playerView.isControllerFullyVisible()) {
                    exoCfg.setVisibility(View.VISIBLE);
                } else {
                    exoCfg.setVisibility(View.GONE);
                }
            }
        });
        // In landscape the video fills the height, and in portrait it fills the width.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            // 横屏状态下，固定高度
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        } else {
            // 竖屏状态下，固定宽度
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        }
        exoPlayer = new ExoPlayer.Builder(this).build();
        float volume_play = Float.parseFloat(volume);
        exoPlayer.setVolume(volume_play);
        // Picks the icon from the restored volume so it matches the real mute state.
        exoVolume.setImageResource(volume_play > 0 ? R.mipmap.live_speaker : R.mipmap.live_loudspeaker_mute);
        playerView.setPlayer(exoPlayer);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(myUrl));
        exoPlayer.addMediaItem(mediaItem);
        exoPlayer.prepare();
        // Seeks only when a rotation requested it and the saved path equals the current one, so a
        // different file never starts at another file's position; a bad saved number is caught and
        // playback starts from 0.
        if (isChange.equals("true")) {
            if (myUrl.equals(soundName)) {
                try {
                    exoPlayer.seekTo(Long.parseLong(soundPosition));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Clears the flag every time, so a later plain open starts from the beginning.
        SharedPreUtil.saveString(mContext, PLAYER_CHANGE, "false");
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void initListener() {

    }


    /**
     * Alternative playback path with `MediaPlayer` drawn on a SurfaceView, plus its own buttons
     * and seek bar.
     */
    private void createSurfaceView() {
        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            /**
             * surface创建
             */
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
                // `MediaPlayer.setDisplay` needs a live surface, so the player is set up only once
                // the surface exists.
                setPlayerVideo(myUrl);
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

            }
        });
        playerStart = findView(R.id.player_start);
        playerRestart = findView(R.id.player_restart);
        playerPause = findView(R.id.player_pause);
        playerStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer.isPlaying();
            }
        });
        playerRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restart pauses if needed, jumps to 0 ms and plays again.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
        });
        playerPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer.pause();
            }
        });
        seekBar = findView(R.id.seekBar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the 0–100 bar to milliseconds with integer math, so duration 12345 and
                    // progress 50 give 12345/100=123, then 123*50=6150.
                    int currentPosition = duration / 100 * progress;
                    mediaPlayer.seekTo(currentPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Puts the path under "url" (same as `URL`) and the media kind under "type".
     */
    public static void start(Activity activity, String url, int type) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        intent.setClass(activity, MediaPreviewActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The caller's `position` becomes the request code, so `onActivityResult` gets the item index
     * back with RESULT_OK after a confirmed delete.
     */
    public static void startForResult(Activity activity, String url, int type, int position) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        intent.setClass(activity, MediaPreviewActivity.class);
        activity.startActivityForResult(intent, position);
    }

    public static final String URL = "url";

    /**
     * Asks for confirmation. The button labelled cancel just closes the dialog. The one labelled
     * confirm sets RESULT_OK and finishes, leaving the caller to act on the result.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ADD_reminder));
        builder.setMessage(getResources().getString(R.string.album_tips));
        builder.setPositiveButton(getResources().getString(R.string.cancel), (dialog, which) -> {

        });
        builder.setNegativeButton(getResources().getString(R.string.confirm), (dialog, which) -> {
            setResult(Activity.RESULT_OK);
            finish();
        });
        Dialog dialog = builder.create();
        // Touching outside does not close the dialog, so the user has to choose a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void initView() {
        topBar = findView(R.id.top_bar);
        bottomBar = findView(R.id.bottom_bar);
        // Portrait shows both bars; landscape hides the system bars and both toolbars for
        // full-screen viewing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏时的布局设置代码
            setHideColorBar(com.welnolor.sdk.R.color.white);
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        } else {
            setHideBar(true);
            // 横屏时的布局设置代码
            bottomBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
        }
        mediaPreviewPhotoIV = findViewById(R.id.media_preview_photo);
        mediaPreviewVideoRl = findViewById(R.id.media_preview_video);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.select_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 is shared as an image; every other type reaching here is shared as a
                // video.
                if (mType == 1) {
                    ShareUtil.shareBitmapBySystem("", new File(myUrl), mContext);
                } else {
                    ShareUtil.shareVideoBySystem("", new File(myUrl), mContext);
                }
            }
        });
        findViewById(R.id.select_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        // Read after the listeners are attached but before any click can run, so handlers see the
        // path.
        myUrl = getIntent().getStringExtra(URL);
        mType = getIntent().getIntExtra("type", 0);
        Log.e("AssNineGridViewAdapter", "====: " + mType);
        if (mType == 1) {
            mediaPreviewPhotoIV.setVisibility(View.VISIBLE);
            mediaPreviewVideoRl.setVisibility(View.GONE);
            Glide.with(this)
                    .load(new File(myUrl))
                    .apply(BitmapFactoryUtil.getGlideOptions())
                    .into(mediaPreviewPhotoIV);
        } else if (mType == 2) {
            mediaPreviewPhotoIV.setVisibility(View.GONE);
            mediaPreviewVideoRl.setVisibility(View.VISIBLE);
            createExoPlayer();
        } else {
            // An unknown or missing type leaves nothing to show, so the activity closes.
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

    }


    private void playerStart() {
        mediaPlayer.start();
    }

    /**
     * Prepares synchronously, so the duration in milliseconds is known right after `prepare`. Any
     * failure while setting up is only printed, which leaves `duration` at its old value.
     */
    private void setPlayerVideo(String url) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i(MediaPreviewActivity.class.getSimpleName(), "player prepared");
                }
            });
            // The polling thread starts before the data source is set; it only reads the position
            // once the player reports it is playing.
            myThread = new MyThread();
            myThread.start();
            /**
             * 播放出错时触发的接口
             */
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.i(MediaPreviewActivity.class.getSimpleName(), "player err");
                    // Returning false lets `MediaPlayer` go on to call the completion listener
                    // after an error.
                    return false;
                }
            });
            /**
             * 播放完成时触发的接口
             */
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.i(MediaPreviewActivity.class.getSimpleName(), "player ok");
                }
            });
            mediaPlayer.setDataSource(url);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            Log.i(MediaPreviewActivity.class.getSimpleName(), duration + "---->Duration");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing in image mode, where no player was made.
     */
    private void releaseExoPlayer() {
        if (exoPlayer == null) {
            return;
        }
        // Saves position and path before release, because the player can't be queried afterwards;
        // `createExoPlayer` reads both back.
        SharedPreUtil.saveString(mContext, PLAYER_POSITION, exoPlayer.getCurrentPosition() + "");
        SharedPreUtil.saveString(mContext, PLAYER_NAME, myUrl);
        exoPlayer.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseExoPlayer();
        // Clears the shared static Base64 photo so a stale image isn't reused by another screen.
        Config.PHOTO_BASE64 = "";
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        if (exoPlayer != null) {
            // Pauses video when the screen leaves the foreground; nothing restarts it in
            // `onResume`.
            exoPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    /**
     * Polls every 200 ms and pushes the playing position to the seek bar. It loops until
     * interrupted, and the interrupt is rethrown as a RuntimeException.
     */
    private class MyThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    Thread.sleep(200);
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        Log.d(MediaPreviewActivity.class.getSimpleName(), "Current Position: " + currentPosition);
                        setSeekbar(currentPosition);
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Handler handler = new Handler();

    /**
     * Flips the requested orientation away from the current one, which triggers the layout changes
     * in `initView` and the resume logic in `createExoPlayer`.
     */
    private void setScreen() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //强制为横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            //强制为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void setSeekbar(int position) {
        // Seek bar changes must happen on the UI thread, so the update is posted from the polling
        // thread.
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                // Multiplies before dividing to keep precision: position 30000 with duration
                // 120000 gives 3000000/120000 = 25.
                int progress = position * 100 / duration;
                Log.i(MediaPreviewActivity.class.getSimpleName(), progress + "-->" + position + "-->" + duration);
                seekBar.setProgress(progress);
            }
        });
    }

    /**
     * Handles clicks by view id: back closes the screen and the delete id opens the confirmation
     * dialog.
     */
    @Override
    public void onClick(View v, int pos) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.select_del:
                delete();
                break;
        }
    }
}
