/*
 * Drives the audio channel through init, start, stop and cancel, and checks MediaRecorder state
 * through Robolectric's ShadowMediaRecorder. Replies come back as invokeMethod messages, read
 * after DartSide.received idles the main looper, which runs what the recorder's background work
 * posted there. Amplitude reports and the automatic stop at the maximum duration are timed in real
 * time, so two tests sleep. The recorder is reached by reflection through the activity's private
 * fields.
 */
package com.mobile.mobile_app_for_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordPlugTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity and plug-in.
     */
    private final DartSide dart = new DartSide();
    private final String path = new File(dart.activity.getCacheDir(), "voice.amr").getPath();

    @Test
    public void initAnswersWithItsId() {
        dart.call(DartSide.AUDIO_CHANNEL, "init", "id", "r1", "maxRecordDuration", 60);
        List<Map<String, Object>> onInit = dart.received("onInit");
        assertEquals(1, onInit.size());
        assertEquals("r1", onInit.get(0).get("id"));
        assertEquals("success", onInit.get(0).get("result"));
    }

    @Test
    public void recordingReportsAmplitudeUntilStopped() throws Exception {
        dart.call(DartSide.AUDIO_CHANNEL, "init", "id", "r2", "maxRecordDuration", 60);
        dart.call(DartSide.AUDIO_CHANNEL, "startRecordByPath", "id", "r2", "path", path);
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(path, recorder.getOutputPath());
        assertEquals(1, dart.received("onStartRecord").size());

        // Real time passes for the amplitude reports; 350 ms must yield at least two, and
        // Robolectric's recorder reports 0.0 as the first.
        Thread.sleep(350);
        List<Map<String, Object>> amplitudes = dart.received("onAmplitude");
        assertTrue(amplitudes.size() >= 2);
        assertEquals(0.0, (Double) amplitudes.get(0).get("amplitude"), 0.0);

        dart.call(DartSide.AUDIO_CHANNEL, "stopRecord", "id", "r2");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        Map<String, Object> stop = dart.received("onStopRecord").get(0);
        assertEquals("r2", stop.get("id"));
        assertEquals("success", stop.get("result"));
        assertEquals(path, stop.get("voicePath"));
        // The length comes back as a string: about 350 ms of recording gives "0", while the
        // one-second automatic stop gives "1".
        assertEquals("0", stop.get("audioTimeLength"));

        int amplitudesAtStop = dart.received("onAmplitude").size();
        Thread.sleep(300);
        // No amplitude report may arrive after the stop, so the periodic reporting has ended.
        assertEquals(amplitudesAtStop, dart.received("onAmplitude").size());
    }

    @Test
    public void recordingStopsByItselfAtMaxDuration() throws Exception {
        dart.call(DartSide.AUDIO_CHANNEL, "init", "id", "r3", "maxRecordDuration", 1);
        dart.call(DartSide.AUDIO_CHANNEL, "startRecordByPath", "id", "r3", "path", path);
        // Polls every 100 ms, for at most 3000 ms, until the one-second limit stops the recording
        // by itself.
        for (int waited = 0; dart.received("onStopRecord").isEmpty() && waited < 3000; waited += 100) {
            Thread.sleep(100);
        }
        List<Map<String, Object>> stops = dart.received("onStopRecord");
        assertEquals(1, stops.size());
        assertEquals("r3", stops.get(0).get("id"));
        assertEquals(path, stops.get(0).get("voicePath"));
        assertEquals("1", stops.get(0).get("audioTimeLength"));
    }

    @Test
    public void cancelReleasesTheRecorderAndDeletesTheFile() throws Exception {
        dart.call(DartSide.AUDIO_CHANNEL, "init", "id", "r4", "maxRecordDuration", 60);
        dart.call(DartSide.AUDIO_CHANNEL, "startRecordByPath", "id", "r4", "path", path);
        ShadowMediaRecorder recorder = shadowOf(recorder());
        // The shadow recorder writes nothing, so the file is made here to make the deletion check
        // meaningful.
        assertTrue(new File(path).createNewFile());

        dart.call(DartSide.AUDIO_CHANNEL, "cancelRecord", "id", "r4");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(new File(path).exists());
        assertEquals("r4", dart.received("onCancelRecord").get(0).get("id"));
    }

    /** A device's recorder that got no audio yet: stop throws. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
        /**
         * Simulates a device whose stop throws because no audio was captured yet.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutAudio.class)
    public void stopRightAfterStartStillReleasesTheRecorder() throws Exception {
        dart.call(DartSide.AUDIO_CHANNEL, "init", "id", "r5", "maxRecordDuration", 60);
        dart.call(DartSide.AUDIO_CHANNEL, "startRecordByPath", "id", "r5", "path", path);
        ShadowMediaRecorder recorder = shadowOf(recorder());

        dart.call(DartSide.AUDIO_CHANNEL, "stopRecord", "id", "r5");
        // Even when stop throws, the recorder must still end up released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    /** The MediaRecorder that the activity's recording plug-in set up. */
    private MediaRecorder recorder() throws Exception {
        Object recordPlug = field(dart.activity, "recordPlug");
        // Follows the private fields recordPlug, then recorderManager, then mMediaRecorder;
        // renaming any of them breaks this with NoSuchFieldException.
        return (MediaRecorder) field(field(recordPlug, "recorderManager"), "mMediaRecorder");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
