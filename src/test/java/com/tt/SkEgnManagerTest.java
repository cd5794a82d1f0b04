/*
 * Runs SkEgnManager through engine start, recording, file scoring, playback and release under
 * Robolectric. A ShadowAudioRecord source stands in for the microphone and feeds it a generated
 * one-second PCM buffer; a ShadowAudioTrack listener captures whatever is played. Listener calls
 * are checked in Events only after idle has run the main looper. setUp wipes the shared
 * preferences and the provision file, and tearDown recycles the engine and clears the microphone
 * source, so every test starts with no engine and no stored licence state.
 */
package com.tt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tt.listener.OnInitEngineListener;
import com.tt.listener.OnRecordListener;
import com.tt.setting.EngineSetting;
import com.tt.setting.RecordSetting;
import com.tt.util.AiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Each job of SkEgnManager, run as an app runs it. SkEgnManager keeps the first Context it gets. */
@RunWith(RobolectricTestRunner.class)
public class SkEgnManagerTest {
    /**
     * Static so it survives the new test instance made for each method, and so every getInstance
     * call passes the same Context.
     */
    private static Context context;
    private SkEgnManager manager;
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets a fresh Events.
     */
    private final Events events = new Events();

    /** Records every listener call in order, the final result in result. */
    static class Events implements OnInitEngineListener, OnRecordListener {
        /**
         * Call names in order; onRecording adds its name only once, however many updates arrive.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Every onRecording pair as {vad_status, sound_intensity}, in arrival order.
         */
        final List<int[]> updates = new ArrayList<>();
        /**
         * Null until onRecordEnd runs.
         */
        JSONObject result;

        public void onStartInitEngine() { calls.add("start"); }
        public void onInitEngineSuccess() { calls.add("success"); }
        public void onInitEngineFailed() { calls.add("failed"); }
        public void onRecordStart() { calls.add("recordStart"); }
        public void onRecording(int vad, int intensity) {
            // Keeps the call list comparable with a fixed sequence whatever the number of frames.
            if (!calls.contains("recording")) calls.add("recording");
            updates.add(new int[] {vad, intensity});
        }
        public void onRecordEnd(String json) {
            calls.add("recordEnd");
            try {
                result = new JSONObject(json);
            } catch (Exception e) {
                // Fails with the raw text as the message when the result is not JSON.
                throw new AssertionError(json, e);
            }
        }
    }

    @Before
    public void setUp() {
        // Only the first test fetches the application.
        if (context == null) {
            context = RuntimeEnvironment.getApplication();
        }
        manager = SkEgnManager.getInstance(context);
        // commit writes synchronously, so flags stored by an earlier test are gone before this one
        // runs.
        prefs().edit().clear().commit();
        // Each test starts without a provision file; delete does nothing when there is none.
        new File(context.getExternalFilesDir(null), "skegn.provision").delete();
    }

    @After
    public void tearDown() {
        // Releases the engine, so SkEgnManager.engine is 0 when the next test begins.
        manager.recycle();
        // Removes the fed microphone source so that a later test cannot read leftover data.
        ShadowAudioRecord.clearSource();
    }

    private static SharedPreferences prefs() {
        // The store whose provision flags and serialNumber key the tests inspect.
        return context.getSharedPreferences("17kouyu", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; listener calls are checked only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EngineSetting cloudSetting(boolean vad) {
        // A fresh default instance with events as its init listener, so events hears start and
        // then success or failed.
        EngineSetting setting = EngineSetting.getInstance(context).getDefaultCloudInstance();
        setting.setOnInitEngineListener(events);
        setting.setVADEnabled(vad);
        return setting;
    }

    /** Half a second of a loud 440 Hz tone, then half a second of silence, 16 kHz 16-bit mono. */
    private static byte[] pcm() {
        // Example: 16000 samples of 2 bytes make 32000 bytes, one second at 16 kHz. Samples 0 to
        // 7999 carry a sine of amplitude 8000, and the rest are 0.
        ByteBuffer pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
            pcm.putShort(i < 8000 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)) : 0);
        }
        return pcm.array();
    }

    private static File writeWav(File file, byte[] pcm) throws IOException {
        // Same 44-byte layout as STRecorder's header, with WAVE and fmt written as one 8-byte
        // string; the RIFF size is 36 plus the data length.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
        return file;
    }

    /** Feeds pcm to the microphone once and counts down done when it is all read. */
    private static CountDownLatch microphone(byte[] pcm) {
        CountDownLatch done = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Read offset into pcm, kept across calls.
            int position;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // Copies at most what is left; once everything is read, every later call returns 0
                // until the source is cleared.
                int n = Math.min(size, pcm.length - position);
                System.arraycopy(pcm, position, buffer, offset, n);
                position += n;
                // Counts down exactly once, on the read that takes the last byte.
                if (position == pcm.length) {
                    done.countDown();
                }
                return n;
            }
        });
        return done;
    }

    private JSONObject paramsOf(RecordSetting setting) throws Exception {
        // Scoring a written WAV avoids the microphone, and asking for request params makes the
        // result echo them.
        setting.setRecordFilePath(writeWav(new File(context.getFilesDir(), "in.wav"), pcm()).getPath());
        setting.setNeedRequestParamsInResult(true);
        assertTrue(manager.existsAudioTrans(setting, events));
        // Delivers onRecordEnd, which fills events.result.
        idle();
        return events.result.getJSONObject("params");
    }

    @Test
    public void initCloudEngineWithDefaultsNeedsBothKeys() {
        manager.initCloudEngine("", "secret", "user");
        manager.initCloudEngine("key", null, "user");
        assertEquals(0, SkEgnManager.engine);
        manager.initCloudEngine("key", "secret", "user");
        assertNotEquals(0, SkEgnManager.engine);
    }

    @Test
    public void initCloudEngineWithSettingTellsListenerAndKeepsOnlineProvision() {
        EngineSetting setting = cloudSetting(false);
        setting.setUseOnlineProvision(true);
        setting.setNeedUpdateOnlineProvision(true);
        manager.initCloudEngine("key", "secret", "user", setting);
        idle();
        assertEquals(Arrays.asList("start", "success"), events.calls);
        assertTrue(prefs().getBoolean("isObtainProvisionSuccess", false));
        assertFalse(prefs().getBoolean("isFirst", true));
    }

    @Test
    public void initNativeEngineWithDefaultsNeedsProvisionAndLicence() throws Exception {
        manager.initCloudEngine("key", "secret", "user");
        manager.initNativeEngine("key", "secret", "user");
        assertEquals(0, SkEgnManager.engine);
        Files.write(new File(context.getExternalFilesDir(null), "skegn.provision").toPath(), new byte[] {1});
        manager.initNativeEngine("key", "secret", "user");
        assertEquals(0, SkEgnManager.engine);
        assertFalse(prefs().contains("serialNumber"));
    }

    @Test
    public void initNativeEngineWithSettingIsRefusedByLicence() throws Exception {
        EngineSetting setting = EngineSetting.getInstance(context).getDefaultNativeInstance();
        setting.setOnInitEngineListener(events);
        setting.setUseOnlineProvision(true);
        manager.initNativeEngine("key", "secret", "user", setting);
        idle();
        assertEquals(Arrays.asList("start", "failed"), events.calls);
        assertFalse(prefs().contains("serialNumber"));
        assertFalse(new File(context.getExternalFilesDir(null), "skegn.provision").exists());

        setting.setUseOnlineProvision(false);
        Files.write(new File(context.getExternalFilesDir(null), "skegn.provision").toPath(), new byte[] {1});
        manager.initNativeEngine("key", "secret", "user", setting);
        idle();
        assertEquals(Arrays.asList("start", "failed", "start", "failed"), events.calls);
        assertEquals(0, SkEgnManager.engine);
    }

    @Test
    public void setUserIdReachesSessionParams() throws Exception {
        manager.initCloudEngine("key", "secret", "user");
        manager.setUserId("alice");
        JSONObject params = paramsOf(new RecordSetting("word.eval", "apple"));
        assertEquals("alice", params.getJSONObject("app").getString("userId"));
    }

    @Test
    public void startRecordScoresTheMicrophoneAndKeepsTheWav() throws Exception {
        assertFalse(manager.startRecord("word.eval", "apple", 0, events));
        manager.initCloudEngine("key", "secret", "user", cloudSetting(true));
        byte[] pcm = pcm();
        CountDownLatch done = microphone(pcm);
        assertTrue(manager.startRecord("word.eval", "apple", 0, events));
        // Waits until the source has handed over every byte before stopping, so the whole buffer
        // is recorded.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        manager.stopRecord();
        idle();

        assertEquals(Arrays.asList("start", "success", "recordStart", "recording", "recordEnd"), events.calls);
        assertEquals(1, events.updates.get(0)[0]);
        assertTrue(events.updates.get(0)[1] > 60);
        assertArrayEquals(new int[] {0, 0}, events.updates.get(events.updates.size() - 1));
        assertEquals("apple", events.result.getString("refText"));
        assertEquals(1.0, events.result.getJSONObject("result").getDouble("duration"), 1e-9);
        File wav = new File(AiUtil.getFilesDir(context), "record/" + events.result.getString("tokenId") + ".wav");
        byte[] file = Files.readAllBytes(wav.toPath());
        // Bytes 40 to 43 hold the data chunk size.
        assertEquals(pcm.length, ByteBuffer.wrap(file, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(pcm, Arrays.copyOfRange(file, 44, file.length));
    }

    @Test
    public void startRecordWithSettingUsesItsFileAndIntensity() throws Exception {
        // No EngineSetting is given here, so Events sees only the session's calls and no init
        // calls.
        manager.initCloudEngine("key", "secret", "user");
        RecordSetting setting = new RecordSetting("sent.eval", "good morning");
        File folder = new File(context.getFilesDir(), "mine");
        setting.setRecordFilePath(folder.getPath());
        setting.setRecordName("take1.wav");
        setting.setNeedSoundIntensity(true);
        CountDownLatch done = microphone(pcm());
        assertTrue(manager.startRecord(setting, events));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        manager.stopRecord();
        idle();

        assertEquals(Arrays.asList("recordStart", "recording", "recordEnd"), events.calls);
        assertEquals(1, events.updates.get(0)[0]);
        assertTrue(events.updates.get(0)[1] > 60);
        // 44-byte header plus 32000 bytes of PCM.
        assertEquals(44 + 32000, new File(folder, "take1.wav").length());
    }

    @Test
    public void existsAudioTransScoresAWavFile() throws Exception {
        manager.initCloudEngine("key", "secret", "user");
        RecordSetting setting = new RecordSetting("word.eval", "apple");
        setting.setRecordFilePath(new File(context.getFilesDir(), "missing.wav").getPath());
        assertFalse(manager.existsAudioTrans(setting, events));
        idle();
        assertEquals(Arrays.asList("recordStart"), events.calls);

        setting.setRecordFilePath(writeWav(new File(context.getFilesDir(), "in.wav"), pcm()).getPath());
        // Cleared so the second check sees only the second session.
        events.calls.clear();
        assertTrue(manager.existsAudioTrans(setting, events));
        idle();
        assertEquals(Arrays.asList("recordStart", "recordEnd"), events.calls);
        assertEquals("apple", events.result.getString("refText"));
        assertEquals(1.0, events.result.getJSONObject("result").getDouble("duration"), 1e-9);
    }

    @Test
    public void initParamsBuildsEachCoreType() throws Exception {
        manager.initCloudEngine("key", "secret", "user");
        RecordSetting open = new RecordSetting("tell a story", 2);
        open.setKeywords("story");
        JSONObject params = paramsOf(open);
        JSONObject request = params.getJSONObject("request");
        assertEquals("open.eval", request.getString("coreType"));
        assertEquals(2, request.getInt("qType"));
        assertEquals("story", request.getString("keywords"));
        assertEquals("cloud", params.getString("coreProvideType"));
        JSONObject audio = params.getJSONObject("audio");
        assertEquals("wav", audio.getString("audioType"));
        assertEquals(16000, audio.getInt("sampleRate"));
        assertEquals(1, audio.getInt("channel"));
        assertEquals(2, audio.getInt("sampleBytes"));
        assertEquals("speex", audio.getString("compress"));

        request = paramsOf(new RecordSetting("ref.wav")).getJSONObject("request");
        assertEquals("align.eval", request.getString("coreType"));
        assertEquals("ref.wav", request.getString("refAudio"));
        assertFalse(request.has("refText"));

        assertFalse(manager.existsAudioTrans(new RecordSetting("", "apple"), events));
    }

    @Test
    public void playbackAndPlayWithPathPlayTheWav() throws Exception {
        List<byte[]> played = new ArrayList<>();
        // Called on playback threads, so the list is guarded by its own lock.
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
            synchronized (played) {
                played.add(data.clone());
            }
        };
        ShadowAudioTrack.addAudioDataListener(sink);
        try {
            manager.initCloudEngine("key", "secret", "user");
            byte[] pcm = pcm();
            // The first 8000 bytes, a quarter second of tone, so this audio differs from what is
            // recorded later.
            byte[] other = Arrays.copyOf(pcm, 8000);
            // before any recording
            manager.playWithPath(writeWav(new File(context.getFilesDir(), "other.wav"), other).getPath());
            // playWithPath must work with no prior recording.
            assertArrayEquals(other, awaitPlayed(played, other.length));

            CountDownLatch done = microphone(pcm);
            manager.startRecord("word.eval", "apple", 0, events);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            manager.stopRecord();
            // playback must play exactly the recorded PCM, without its header.
            manager.playback();
            assertArrayEquals(pcm, awaitPlayed(played, pcm.length));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sink);
        }
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about 5 seconds, rebuilding the joined chunks each
     * round until length bytes have arrived.
     */
    private static byte[] awaitPlayed(List<byte[]> played, int length) throws InterruptedException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 500 && all.size() < length; i++) {
            Thread.sleep(10);
            all.reset();
            synchronized (played) {
                for (byte[] chunk : played) {
                    all.write(chunk, 0, chunk.length);
                }
            }
        }
        // Cleared so that the next wait sees only audio written after this one.
        synchronized (played) {
            played.clear();
        }
        // May be shorter than length on timeout, which then fails the caller's comparison.
        return all.toByteArray();
    }

    @Test
    public void recycleReleasesTheEngine() throws Exception {
        manager.initCloudEngine("key", "secret", "user");
        manager.recycle();
        assertEquals(0, SkEgnManager.engine);
        RecordSetting setting = new RecordSetting("word.eval", "apple");
        setting.setRecordFilePath(writeWav(new File(context.getFilesDir(), "in.wav"), pcm()).getPath());
        assertFalse(manager.existsAudioTrans(setting, events));
        manager.initCloudEngine("key", "secret", "user");
        assertTrue(manager.existsAudioTrans(setting, events));
    }
}
