/*
 * Scores a WAV file in a Robolectric test by initialising a cloud engine, whose listener prints
 * each init stage, then handing a RecordSetting that names the file to existsAudioTrans and
 * printing each record callback.
 */
package com.tt.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tt.SkEgnManager;
import com.tt.listener.OnInitEngineListener;
import com.tt.listener.OnRecordListener;
import com.tt.setting.EngineSetting;
import com.tt.setting.RecordSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scores the WAV file named by -Dwav: mvn -B test -Dtest=Example -Dwav=speech.wav */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void scoreWav() {
        Context context = RuntimeEnvironment.getApplication();
        SkEgnManager manager = SkEgnManager.getInstance(context);

        EngineSetting setting = EngineSetting.getInstance(context).getDefaultCloudInstance();
        setting.setOnInitEngineListener(new OnInitEngineListener() {
            public void onStartInitEngine() { System.out.println("onStartInitEngine"); }
            public void onInitEngineSuccess() { System.out.println("onInitEngineSuccess"); }
            public void onInitEngineFailed() { System.out.println("onInitEngineFailed"); }
        });
        manager.initCloudEngine("appkey", "secretkey", "example-user", setting);

        RecordSetting record = new RecordSetting("sent.eval", "Hello world");
        // Without -Dwav the property is null, and that null is passed on as the file path.
        record.setRecordFilePath(System.getProperty("wav"));
        manager.existsAudioTrans(record, new OnRecordListener() {
            public void onRecordStart() { System.out.println("onRecordStart"); }
            public void onRecording(int vad, int intensity) { System.out.println("onRecording " + vad + " " + intensity); }
            public void onRecordEnd(String result) { System.out.println("onRecordEnd " + result); }
        });
        // Robolectric's main looper runs posted tasks only when idled, so without this any
        // callbacks queued on the main thread would not run before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
