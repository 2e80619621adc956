/*
 * Shows the reset-device step. For the Chinese system language it plays the voice clip R.raw.bind1
 * unless the user has muted it, and it saves the mute choice. The button opens
 * NetworkSelectionActivity. When that screen returns result code 100, its "s" and "p" extras are
 * passed to this screen's caller under the same code, and this screen finishes. The player created
 * in initData is paused in onPause, resumed in onResume and stopped in onDestroy.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.syrerix.common.util.AudioPlayer;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.v720.R;

public class ResetDeviceActivity extends BaseActivity implements View.OnClickListener {

    private AudioPlayer audioPlayer;
    /**
     * 0 means sound on and 1 means muted; read from and saved to the "isPlaySound" preference.
     */
    private int isPlaySound = 0;
    private ImageView mute;
    private String language;

    @Override
    public int getLayoutRes(){
        return R.layout.activity_reset_device;
    }

    @Override
    public void initView() {
        setColorBar(com.welnolor.sdk.R.color.white);
    }

    @Override
    public void initData() {
        mute = findViewById(R.id.mute);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        findViewById(R.id.mute).setOnClickListener(this);
        findViewById(R.id.btn_immediate_exchange).setOnClickListener(this);

        isPlaySound = SharedPreUtil.getInt(this, "isPlaySound", 0);
        language = Utils.getSysLanguage();
        if (null == audioPlayer) {
            audioPlayer = new AudioPlayer(this);
        }
        mute.setVisibility(View.VISIBLE);
        // The clip plays only when sound is on and the language is "zh"; for any other language
        // the mute button is hidden entirely.
        if (isPlaySound == 0 && language.equals("zh")) {
            audioPlayer.play(R.raw.bind1);
            mute.setImageResource(R.mipmap.live_speaker);
        } else {
            mute.setImageResource(R.mipmap.live_loudspeaker_mute);
            if (!language.equals("zh")){
                mute.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onClick(View view,int type) {

    }

    private ActivityResultLauncher launcher;

    @Override
    public void initListener() {
        // Registered in initListener, before any tap can launch it; the callback ignores every
        // result code except 100.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == 100) {
                    // getData() is used without a null check, so a result with code 100 is
                    // expected to carry an Intent.
                    String s = result.getData().getStringExtra("s");
                    String p = result.getData().getStringExtra("p");
                    Intent intent = new Intent();
                    intent.putExtra("s", s);
                    intent.putExtra("p", p);
                    setResult(100, intent);
                    finish();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy, onPause and onResume all use audioPlayer without a null check, so initData
        // must have run first.
        audioPlayer.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer.isPlaying()){
            audioPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only under the same conditions in which initData plays the clip: not already
        // playing, sound on and language "zh".
        if (!audioPlayer.isPlaying() && isPlaySound == 0 && language.equals("zh")){
            audioPlayer.resume();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.btn_immediate_exchange:
                Intent intent = new Intent(getActivity(), NetworkSelectionActivity.class);
                launcher.launch(intent);
                break;
            case R.id.mute:
                // Unmuting plays the clip again from the start, for "zh" only; muting stops it.
                // Either way the new value is saved, so initData reads it next time.
                if (isPlaySound == 1) {
                    isPlaySound = 0;
                    mute.setImageResource(R.mipmap.live_speaker);
                    if (language.equals("zh")) {
                        audioPlayer.play(R.raw.bind1);
                    }
                } else {
                    isPlaySound = 1;
                    mute.setImageResource(R.mipmap.live_loudspeaker_mute);
                    audioPlayer.stop();
                }
                SharedPreUtil.saveInt(this, "isPlaySound", isPlaySound);
                break;
        }
    }
}
