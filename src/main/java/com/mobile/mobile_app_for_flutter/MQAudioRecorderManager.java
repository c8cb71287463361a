package com.mobile.mobile_app_for_flutter;

import android.app.Activity;
import android.media.MediaRecorder;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MQAudioRecorderManager {

    private Thread amplitudeOnChangeThread;
    private final Activity activity;
    private final MethodChannel methodChannel;
    private final Map<String, Object> argumentMap;
    private final int maxRecordDuration;
    /**
     * Counts 100 ms ticks, so 10 ticks equal one second of maxRecordDuration.
     */
    private int currentDuration = 0; // 已录音的 100ms 计数

    private String id;
    private String voicePath;

    private File mCurrentFile;
    private MediaRecorder mMediaRecorder;
    private boolean mIsPrepared;
    private long startRecordTime;
    private boolean isRelease;

    public MQAudioRecorderManager(Activity activity, int maxRecordDuration, MethodChannel methodChannel, Map<String, Object> argumentMap) {
        this.activity = activity;
        this.maxRecordDuration = maxRecordDuration;
        this.methodChannel = methodChannel;
        this.argumentMap = argumentMap;
    }

    /**
     * Any failure while setting up or starting the recorder is swallowed after releasing it,
     * leaving mIsPrepared unchanged and no ticker thread.
     */
    public void prepareAudio(String filePath) {
        try {
            startRecordTime = System.currentTimeMillis();

            mCurrentFile = new File(filePath);

            mMediaRecorder = new MediaRecorder();
            // 设置输出文件
            mMediaRecorder.setOutputFile(filePath);
            // 设置MediaRecorder的音频源为麦克风
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置音频格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 设置音频编码
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // 准备结束, 音频准备就绪
            mIsPrepared = true;
            // Must be false before the ticker starts, or its loop would exit at once.
            isRelease = false;

            amplitudeOnChangeThread = new Thread(() -> {
                while (!isRelease) {
                    // 每 100ms 上报一次振幅, 达到最大时长(秒)后停止录音
                    try {
                        // An interrupt from release only cuts this sleep short; the tick it then
                        // posts is dropped on the UI thread and the loop ends on isRelease.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    currentDuration += 1;

                    // With maxRecordDuration 60 this stops after 600 ticks, about 60 s; stopRecord
                    // runs on the UI thread.
                    if (currentDuration >= maxRecordDuration * 10) {
                        activity.runOnUiThread(this::stopRecord);
                        return;
                    }
                    // 在主线程上通过 MethodChannel 通知 flutter
                    activity.runOnUiThread(() -> {
                        // release runs on the UI thread too: no tick reaches Dart after it.
                        if (isRelease) {
                            return;
                        }
                        // With maxLevel 1 the level is amplitude/1000 capped at 1, so an amplitude
                        // of 500 gives 0.5.
                        double voiceLevel = getVoiceLevel(1);
                        argumentMap.put("amplitude", voiceLevel);
                        // The shared argumentMap is updated in place and sent with each tick.
                        methodChannel.invokeMethod("onAmplitude", argumentMap);
                    });
                }
            });
            amplitudeOnChangeThread.start();
        } catch (Exception e) {
            // Frees a recorder that was created but failed to prepare or start.
            release();
        }
    }

    public double getVoiceLevel(int maxLevel) {
        if (mIsPrepared) {
            try {
                // 最大振幅除以 1000, 不超过 maxLevel
                return mMediaRecorder != null ? Math.min(mMediaRecorder.getMaxAmplitude() / 1000f, maxLevel) : 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return 1D;
    }


    public void release() {
        // 释放资源
        try {
            if (mMediaRecorder != null) {
                // stop throws if recording never started or got no audio; the recorder and the
                // microphone are released all the same.
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mMediaRecorder.release();
            }
            if (amplitudeOnChangeThread != null) {
                amplitudeOnChangeThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set even on failure so the ticker loop ends.
            isRelease = true;
            mMediaRecorder = null;
        }
    }

    public void cancel() {
        // 取消录音
        release();
        // release runs first so the recorder no longer writes to the file being deleted.
        if (mCurrentFile != null) {
            mCurrentFile.delete();
            mCurrentFile = null;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public void stopRecord() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("result", "success");

        // 返回录音时长 (连同voicePath 和 id 一并返回)
        long audioTimeLength = System.currentTimeMillis() - startRecordTime;
        map.put("voicePath", voicePath);
        // Integer division truncates, so 2999 ms is reported as "2".
        map.put("audioTimeLength", String.valueOf(audioTimeLength / 1000));
        // Released before notifying Dart, so the file is complete when onStopRecord arrives.
        release();
        // 调用 onStopRecord 执行 dart 录音停止时的回调
        methodChannel.invokeMethod("onStopRecord", map);
    }

}
