/*
 * Wraps a native speech-scoring engine in one shared instance. Each init method builds a JSON
 * config, deletes any engine already held, creates a new one through SkEgn.skegn_new and keeps its
 * handle in the static engine field. A session then builds request parameters with initParams and
 * opens with skegn_start. Audio reaches the engine either as STRecorder frames or from a WAV file.
 * Engine output arrives in the callback field, which turns each JSON message into a Message for
 * mHandler; the handler passes it to the init or record listener. Native engines also need a
 * provision file and a serial number, which are fetched through MyUtil and kept in
 * SharedPreferences under TAG so later inits can reuse them.
 */
package com.tt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.tt.listener.OnInitEngineListener;
import com.tt.listener.OnRecordListener;
import com.tt.setting.EngineSetting;
import com.tt.setting.RecordSetting;
import com.tt.util.AiUtil;
import com.tt.util.HandlerUtils;
import com.tt.util.MyUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls are expected in the order: an init method, then startRecord or existsAudioTrans, then
 * stopRecord, and recycle to release. If startRecord runs before any init, skegn_start receives
 * engine 0.
 */
public class SkEgnManager {
    /**
     * Also used as the SharedPreferences file name. The provision flags and the serial number are
     * stored under this string, so changing it loses the stored values.
     */
    private static final String TAG = "17kouyu";

    /**
     * Stored in mCurrentEngine and sent as coreProvideType in every request that initParams
     * builds.
     */
    public static final String SERVER_TYPE_CLOUD = "cloud";
    public static final String SERVER_TYPE_NATIVE = "native";

    /**
     * skegn_new returns this value (0) when the engine cannot be created, and the init methods
     * compare the new handle against it.
     */
    public static final int CODE_CREATE_ENGINE_FAIL = 0;
    /**
     * A skegn_start result equal to this aborts the session in both startRecord methods.
     * existsAudioTrans treats any negative result as failure.
     */
    public static final int CODE_SKEGN_START_FAIL = -1;
    /**
     * Codes 1 to 3 and 5 to 7 are Message.what values handled in getHandlerOnMainThread. Codes 0
     * and -1 are engine return codes and are never posted.
     */
    public static final int CODE_START_INIT_ENGINE = 1;
    public static final int CODE_INIT_ENGINE_SUCCESS = 2;
    public static final int CODE_INIT_ENGINE_FAILED = 3;
    public static final int CODE_RECORD_START = 5;
    public static final int CODE_RECORD_RECORDING = 6;
    public static final int CODE_RECORD_END = 7;

    /**
     * Static handle of the current native engine, 0 when none exists. The recorder callbacks read
     * it at call time. Every init path deletes the old handle before it assigns a new one.
     */
    public static long engine=0;

    /**
     * Set to RECORDING after a successful skegn_start, and to STOP by stopRecord, recycle and the
     * engine teardown in the init methods.
     */
    engine_status status = engine_status.IDLE;
    /**
     * null until an init method runs. A non-null value tells the next init that the old handle
     * must be deleted first. It is set before skegn_new, so it stays set even when creation fails.
     */
    private String mCurrentEngine;

    /**
     * Obtained from STRecorder.getInstance when first needed; set back to null by recycle.
     */
    private STRecorder recorder=null;

    /**
     * Provision file for the native engine. It is set by checkProvisionFile, saveProvision or the
     * setting's default file, and only recycle clears it.
     */
    private File provisionFile = null;

    /**
     * The last progress message parsed by the engine callback; each new message overwrites it.
     */
    private JSONObject vadObj;
    /**
     * Request parameters for the next skegn_start. Each initParams call rebuilds it from scratch.
     */
    private JSONObject params=null;

    private OnInitEngineListener mOnInitEngineListener;
    private OnRecordListener mOnRecordListener;
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static SkEgnManager mSkEgnManager;
    private Context mContext;
    private Handler mHandler;

    /**
     * Serial number from the last MyUtil.getSerialNumber result. Requests send the copy saved in
     * SharedPreferences, not this field.
     */
    private String mSerialNumber = "";
    /**
     * Copy of the persisted isObtainProvisionSuccess flag. It is loaded before checkProvisionFile
     * runs and set to false there when the provision file must be fetched again.
     */
    private boolean isObtainProvisionSuccess;

    private SkEgnManager(Context context) {
        this.mContext = context;
    }

    /**
     * The first call creates the instance with its Context. Later calls return that instance and
     * ignore their argument.
     */
    public static SkEgnManager getInstance(Context context) {
        if (mSkEgnManager == null) {
            mSkEgnManager = new SkEgnManager(context);
        }
        return mSkEgnManager;
    }

    /**
     * Replaces mHandler with a new handler from HandlerUtils on every init call. Each case checks
     * its listener for null, because only the four-argument init methods set mOnInitEngineListener
     * and only the record methods set mOnRecordListener.
     */
    private void getHandlerOnMainThread() {
        mHandler = HandlerUtils.getInstance().getUIHandlerCB(new HandlerUtils.HandlerDispose() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CODE_START_INIT_ENGINE:
                        if (mOnInitEngineListener != null) {
                            mOnInitEngineListener.onStartInitEngine();
                        }
                        break;
                    case CODE_INIT_ENGINE_SUCCESS:
                        if (mOnInitEngineListener != null) {
                            mOnInitEngineListener.onInitEngineSuccess();
                        }
                        break;
                    case CODE_INIT_ENGINE_FAILED:
                        if (mOnInitEngineListener != null) {
                            mOnInitEngineListener.onInitEngineFailed();
                        }
                        break;
                    case CODE_RECORD_START:
                        Log.e(TAG, "SkEgnManager.CODE_RECORD_START");
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordStart();
                        }
                        break;
                    case CODE_RECORD_RECORDING:
                        Log.e(TAG, "SkEgnManager.CODE_RECORD_RECORDING");
                        // The bundle carries the two ints that the engine callback put there. A
                        // message without data is dropped.
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            int vad_status = bundle.getInt("vad_status");
                            int sound_intensity = bundle.getInt("sound_intensity");
                            if (mOnRecordListener != null) {
                                mOnRecordListener.onRecording(vad_status, sound_intensity);
                            }
                        }
                        break;
                    case CODE_RECORD_END:
                        Log.e(TAG, "SkEgnManager.CODE_RECORD_END");
                        if (mOnRecordListener != null) {
                            // msg.obj holds the raw final JSON text from the engine callback.
                            mOnRecordListener.onRecordEnd((String) msg.obj);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Creates a cloud engine from the default cloud settings. Unlike the overload that takes an
     * EngineSetting, it posts no init messages, so success or failure only shows in the log.
     */
    public void initCloudEngine(String appkey,String secretkey,String usrid){
        // Both keys must be non-empty. Otherwise the method does nothing and the existing engine
        // stays as it is.
        if (checkAppKeyAndSecretKey(appkey, secretkey)) {
            getHandlerOnMainThread();
            Log.e(TAG,"mHandler===>"+mHandler);

            // The old engine is deleted before the handle is overwritten, so the old native engine
            // does not stay allocated without a handle.
            if ( mCurrentEngine!=null){
                SkEgn.skegn_delete(engine);
                engine = 0;
                status = engine_status.STOP;
                mCurrentEngine = null;
            }

            EngineSetting.getInstance(mContext).setUserId(usrid);

            EngineSetting setting = EngineSetting.getInstance(mContext).getDefaultCloudInstance();
            JSONObject cfg = new JSONObject();
            try {
                cfg.put("appKey", appkey);
                cfg.put("secretKey", secretkey);
                JSONObject vad = new JSONObject();
                // The engine config encodes booleans as the integers 1 and 0, not as JSON true and
                // false.
                vad.put("enable", setting.isVADEnabled() ? 1 : 0);
                vad.put("seek", setting.getVadSeek());
                cfg.put("vad", vad);

                JSONObject sdkLog = new JSONObject();
                sdkLog.put("enable", setting.isSDKLogEnabled() ? 1 : 0);
                sdkLog.put("output", AiUtil.externalFilesDir(mContext)+ "/sdklog.txt");
                cfg.put("sdkLog", sdkLog);

                JSONObject cloud = new JSONObject();
                cloud.put("server", setting.getServerAddress());
                cloud.put("connectTimeout", setting.getConnectTimeout());
                cloud.put("serverTimeout", setting.getServerTimeout());
                if (!EngineSetting.DEFAULT_SERVER_ADDRESS.equals(setting.getServerAddress())) {
                    cloud.put("serverList", "");
                }
                cfg.put("cloud", cloud);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The secret key is masked in the log by plain string replacement.
            Log.e(TAG,"初始化参数cfg===>"+cfg.toString().replace(secretkey, "***"));
            mCurrentEngine = SERVER_TYPE_CLOUD;
            // On failure skegn_new returns 0, and that value is stored, so engine is left at 0.
            engine = SkEgn.skegn_new(cfg.toString(), mContext);
            if (engine != CODE_CREATE_ENGINE_FAIL) {
                Log.e(TAG,"初始化引擎成功");
            }else {
                Log.e(TAG,"初始化引擎失败");
            }
        }
    }

    /**
     * Same as the three-argument cloud init, but it uses the caller's settings and notifies the
     * listener: CODE_START_INIT_ENGINE before creation, then success or failure. A null setting
     * falls back to the default-settings overload, which repeats the key check and creates the
     * handler again.
     */
    public void initCloudEngine(String appkey, String secretkey, String usrid, EngineSetting setting) {
        if (checkAppKeyAndSecretKey(appkey, secretkey)) {
            getHandlerOnMainThread();
            Log.e(TAG,"mHandler===>"+mHandler);
            if (setting==null) {
                initCloudEngine(appkey, secretkey, usrid);
            } else {
                if (mCurrentEngine != null) {
                    SkEgn.skegn_delete(engine);
                    engine = 0;
                    status = engine_status.STOP;
                    mCurrentEngine = null;
                }

                EngineSetting.getInstance(mContext).setUserId(usrid);
                // The handler reads this field when it processes each message, not when the
                // message is posted.
                mOnInitEngineListener = setting.getOnInitEngineListener();
                mHandler.sendEmptyMessage(CODE_START_INIT_ENGINE);
                JSONObject cfg = new JSONObject();
                try {
                    cfg.put("appKey", appkey);
                    cfg.put("secretKey", secretkey);

                    JSONObject vad = new JSONObject();
                    vad.put("enable", setting.isVADEnabled() ? 1 : 0);
                    vad.put("seek", setting.getVadSeek());
                    cfg.put("vad", vad);

                    JSONObject sdkLog = new JSONObject();
                    sdkLog.put("enable", setting.isSDKLogEnabled() ? 1 : 0);
                    sdkLog.put("output", AiUtil.externalFilesDir(mContext) + "/sdklog.txt");
                    cfg.put("sdkLog", sdkLog);

                    JSONObject cloud = new JSONObject();
                    cloud.put("sdkCfgAddr", "");
                    cloud.put("server", setting.getServerAddress());
                    cloud.put("connectTimeout", setting.getConnectTimeout());
                    cloud.put("serverTimeout", setting.getServerTimeout());
                    if (!EngineSetting.DEFAULT_SERVER_ADDRESS.equals(setting.getServerAddress())) {
                        cloud.put("serverList", "");
                        cloud.put("server", setting.getServerAddress());
                    }

                    cfg.put("cloud", cloud);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG,"初始化参数cfg===>"+cfg.toString().replace(secretkey, "***"));
                mCurrentEngine = SERVER_TYPE_CLOUD;
                engine = SkEgn.skegn_new(cfg.toString(), mContext);
                if (engine != CODE_CREATE_ENGINE_FAIL) {
                    Log.e(TAG, "初始化引擎成功");
                    // After a successful creation, the online-provision flags are persisted.
                    // checkProvisionFile reads them on the next native init.
                    if (setting.isUseOnlineProvision()) {
                        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("isObtainProvisionSuccess", true).commit();
                        if (setting.isNeedUpdateOnlineProvision()) {
                            preferences.edit().putBoolean("isFirst", false).commit();
                        }
                    }
                    mHandler.sendEmptyMessage(CODE_INIT_ENGINE_SUCCESS);
                } else {
                    Log.e(TAG, "初始化引擎失败");
                    mHandler.sendEmptyMessage(CODE_INIT_ENGINE_FAILED);
                }
            }
        }
    }

    public void setUserId(String usrid){
        EngineSetting.getInstance(mContext).setUserId(usrid);
    }

    /**
     * Creates a native engine from the default native settings. It only logs the result and posts
     * no init messages.
     */
    public void initNativeEngine(String appkey,String secretkey,String usrid){
        if (checkAppKeyAndSecretKey(appkey, secretkey)) {
            getHandlerOnMainThread();
            Log.e(TAG,"mHandler===>"+mHandler);

            if ( mCurrentEngine!=null){
                SkEgn.skegn_delete(engine);
                engine = 0;
                status = engine_status.STOP;
                mCurrentEngine = null;
            }

            EngineSetting.getInstance(mContext).setUserId(usrid);

            // The serial number is fetched and saved before the config is built, because
            // initParams later reads it from SharedPreferences for native sessions.
            getSerialNumber(appkey, secretkey);

            EngineSetting setting = EngineSetting.getInstance(mContext).getDefaultNativeInstance();
            JSONObject cfg = new JSONObject();
            try {
                File provision=setting.getDefaultProvisionFile();
                // Without the default provision file the method returns here. The previous engine
                // has already been deleted, so engine is 0 and mCurrentEngine is null.
                if (provision==null){
                    Log.e(TAG,"证书文件不存在");
                    return;
                }
                // This first provision entry holds the File object. The put further down replaces
                // it with the absolute path string, because JSONObject keeps one value per key.
                cfg.put("provision",provision);
                cfg.put("appKey", appkey);
                cfg.put("secretKey", secretkey);

                JSONObject vad = new JSONObject();
                vad.put("enable", setting.isVADEnabled() ? 1 : 0);
                vad.put("seek", setting.getVadSeek());
                cfg.put("vad", vad);

                JSONObject sdkLog = new JSONObject();
                sdkLog.put("enable", setting.isSDKLogEnabled() ? 1 : 0);
                sdkLog.put("output", AiUtil.externalFilesDir(mContext) + "/sdklog.txt");
                cfg.put("sdkLog", sdkLog);

                cfg.put("provision",setting.getDefaultProvisionFile().getAbsolutePath());
                cfg.put("native",setting.getNativeResourcePath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "初始化参数cfg===>" + cfg.toString().replace(secretkey, "***"));
            mCurrentEngine =SERVER_TYPE_NATIVE;
            engine = SkEgn.skegn_new(cfg.toString(), mContext);
            if (engine != CODE_CREATE_ENGINE_FAIL) {
                Log.e(TAG, "初始化引擎成功");
            } else {
                Log.e(TAG, "初始化引擎失败");
            }
        }
    }

    /**
     * Native init with the caller's settings. With online provision, checkProvisionFile decides
     * whether to reuse the provision file or fetch it again. Otherwise the setting's default file
     * is used and only the serial number is fetched. Either step must finish before the config is
     * built, because the config reads provisionFile.
     */
    public void initNativeEngine(String appkey, String secretkey, String usrid, EngineSetting setting) {
        if (checkAppKeyAndSecretKey(appkey, secretkey)) {
            getHandlerOnMainThread();
            Log.e(TAG,"mHandler===>"+mHandler);
            if (setting==null){
                initNativeEngine(appkey,secretkey,usrid);
            }else {
                if (mCurrentEngine != null) {
                    SkEgn.skegn_delete(engine);
                    engine = 0;
                    status = engine_status.STOP;
                    mCurrentEngine = null;
                }

                EngineSetting.getInstance(mContext).setUserId(usrid);

                if (setting.isUseOnlineProvision()) {
                    SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    // Loaded into the field before checkProvisionFile runs, because its branches
                    // depend on it.
                    isObtainProvisionSuccess = preferences.getBoolean("isObtainProvisionSuccess", false);
                    // isNeedUpdateOnlineProvision is passed as the isFirstConnect argument.
                    checkProvisionFile(appkey, secretkey, setting.isNeedUpdateOnlineProvision());
                } else {
                    provisionFile = setting.getDefaultProvisionFile();
                    getSerialNumber(appkey, secretkey);
                }

                mOnInitEngineListener = setting.getOnInitEngineListener();
                mHandler.sendEmptyMessage(CODE_START_INIT_ENGINE);

                JSONObject cfg = new JSONObject();
                try {
                    // A missing provision file becomes an empty path instead of stopping init, as
                    // the three-argument overload does.
                    cfg.put("provision", provisionFile != null ? provisionFile.getAbsolutePath() : "");
                    cfg.put("appKey", appkey);
                    cfg.put("secretKey", secretkey);

                    JSONObject vad = new JSONObject();
                    vad.put("enable", setting.isVADEnabled() ? 1 : 0);
                    vad.put("seek", setting.getVadSeek());
                    cfg.put("vad", vad);

                    JSONObject sdkLog = new JSONObject();
                    sdkLog.put("enable", setting.isSDKLogEnabled() ? 1 : 0);
                    sdkLog.put("output", AiUtil.externalFilesDir(mContext) + "/sdklog.txt");
                    cfg.put("sdkLog", sdkLog);

                    cfg.put("native", setting.getNativeResourcePath());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "初始化参数cfg===>" + cfg.toString().replace(secretkey, "***"));
                mCurrentEngine = SERVER_TYPE_NATIVE;
                engine = SkEgn.skegn_new(cfg.toString(), mContext);
                if (engine != CODE_CREATE_ENGINE_FAIL) {
                    // With isObtainProvisionSuccess saved as true, a later init with updates off
                    // reuses the stored file. With isFirst saved as false, a later init with
                    // updates on no longer deletes it.
                    if (setting.isUseOnlineProvision()) {
                        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("isObtainProvisionSuccess", true).commit();
                        if (setting.isNeedUpdateOnlineProvision()) {
                            preferences.edit().putBoolean("isFirst", false).commit();
                        }
                    }
                    Log.e(TAG, "初始化引擎成功");
                    mHandler.sendEmptyMessage(CODE_INIT_ENGINE_SUCCESS);
                } else {
                    Log.e(TAG, "初始化引擎失败");
                    mHandler.sendEmptyMessage(CODE_INIT_ENGINE_FAILED);
                }
            }
        }
    }

    /**
     * Starts live recording scored by the current engine. params is built before skegn_start, and
     * the recorder starts only after skegn_start succeeds, so no frames reach a session that
     * failed to open. Returns false when skegn_start reports -1.
     */
    public boolean startRecord(String coretype, String reftext, int qType, OnRecordListener recordListener) {
        if (recorder==null) {
            recorder = STRecorder.getInstance();
        }

        this.mOnRecordListener = recordListener;

        initParams(coretype, reftext, qType);

        // skegn_start writes the session id into this 64-byte buffer. trim strips the unused zero
        // bytes, so an id "ab12" followed by 60 zeros becomes "ab12".
        byte[] sessionid = new byte[64];
        if (SkEgn.skegn_start(engine, params.toString(), sessionid, callback, mContext) == CODE_SKEGN_START_FAIL) {
            Log.e(TAG, "skegn_start failed");
            stopRecord();
            return false;
        }
        status = engine_status.RECORDING;
        // The WAV file is named after the session id under the app files dir, for example
        // files/record/ab12.wav.
        String path = AiUtil.getFilesDir(mContext).getPath() + "/record/" + new String(sessionid).trim() + ".wav";
        if (mHandler != null) {
            mHandler.sendEmptyMessage(CODE_RECORD_START);
        }
        recorder.start(path, new STRecorder.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFrameRecorded(byte[] frame, int length) {
                // Each captured frame goes straight to the engine through the handle that is
                // current when the frame arrives.
                SkEgn.skegn_feed(engine, frame, length);
            }

            @Override
            public void onStop(String filePath) {
                // stopRecord only stops the recorder. The engine session ends here, when the
                // recorder reports onStop.
                SkEgn.skegn_stop(engine);
            }

            @Override
            public void onError(String reason) {
                // A recorder error also calls skegn_stop here. The RecordSetting overload cancels
                // the session instead.
                SkEgn.skegn_stop(engine);
            }
        });
        return true;
    }

    /**
     * Same flow, driven by a RecordSetting that also gives the output folder and file name. A null
     * setting returns false before anything starts. The recorder is fetched from STRecorder again
     * on every call.
     */
    public boolean startRecord(RecordSetting recordSetting, OnRecordListener recordListener) {
        if (recordSetting == null) {
            Log.e(TAG, "RecordSetting instance is required!");
            return false;
        } else {
            recorder = STRecorder.getInstance();
            String recordFileFolder = recordSetting.getRecordFilePath();
            String recordName = recordSetting.getRecordName();
            this.mOnRecordListener = recordListener;

            initParams(recordSetting);
            byte[] sessionid = new byte[64];
            if (SkEgn.skegn_start(engine, params.toString(), sessionid, callback, mContext) == CODE_SKEGN_START_FAIL) {
                Log.e(TAG, "skegn_start failed");
                stopRecord();
                return false;
            }
            status = engine_status.RECORDING;

            String path;
            // The folder and name must be non-null, since isEmpty is called on them. For example,
            // folder "/x/rec" and name "a.wav" give "/x/rec/a.wav". An empty name uses the session
            // id plus ".wav".
            if (!recordFileFolder.isEmpty()) {
                path = recordFileFolder;
            } else {
                path = AiUtil.getFilesDir(mContext).getPath() + "/record/";
            }
            path += "/" + (recordName.isEmpty() ? new String(sessionid).trim() + ".wav" : recordName);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(CODE_RECORD_START);
            }
            recorder.start(path, new STRecorder.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFrameRecorded(byte[] frame, int length) {
                    SkEgn.skegn_feed(engine, frame, length);
                }

                @Override
                public void onStop(String filePath) {
                    SkEgn.skegn_stop(engine);
                }

                @Override
                public void onError(String reason) {
                    // An error cancels the session here instead of stopping it.
                    SkEgn.skegn_cancel(engine);
                }
            });
        }
        return true;
    }

    /**
     * Scores an existing audio file instead of live input. The file at getRecordFilePath is fed to
     * the engine in 1024-byte chunks, and then the session is stopped. Any exception, such as a
     * missing file, is logged and returns false. The stream is closed on every path.
     */
    public boolean existsAudioTrans(RecordSetting recordSetting, OnRecordListener recordListener) {
        try {
            if (recordSetting == null) {
                Log.e(TAG, "RecordSetting instance is required!");
                return false;
            } else {
                String audioFilePath = recordSetting.getRecordFilePath();
                this.mOnRecordListener = recordListener;
                // No recorder is used here, so a stopRecord after a failed start only resets the
                // status, unless a recorder is left from an earlier call.
                initParams(recordSetting);
                byte[] sessionid = new byte[64];
                // Any negative start result counts as failure here, not only -1.
                if (SkEgn.skegn_start(engine, params.toString(), sessionid, callback, mContext) < 0) {
                    Log.e(TAG, "skegn_start failed");
                    stopRecord();
                    return false;
                }
                status = engine_status.RECORDING;
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(CODE_RECORD_START);
                }
                // If the file cannot be opened, the exception reaches the outer catch after
                // skegn_start has already run.
                FileInputStream fileInputStream = new FileInputStream(audioFilePath);
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
                    // skip the 44-byte WAV header
                    bufferedInputStream.skip(44);
                    byte[] buffer = new byte[1024];
                    int read;
                    // A read can return fewer than 1024 bytes, so only the filled count is fed. A
                    // 3000-byte body after the header is fed as 1024, 1024 and 952 bytes.
                    while ((read = bufferedInputStream.read(buffer)) != -1) {
                        SkEgn.skegn_feed(engine, buffer, read);
                    }
                }
                // Called only after the whole file has been fed, so the engine has the complete
                // audio before the session ends.
                SkEgn.skegn_stop(engine);
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Only the recorder is stopped here; the engine gets skegn_stop through the recorder callback
     * registered in startRecord. The start paths also call this when skegn_start fails; if no
     * recorder exists yet, it only resets the status.
     */
    public void stopRecord() {
        if (recorder != null) {
            recorder.stop();
        }
        status = engine_status.STOP;
    }

    /**
     * Releases the engine handle and the recorder, so an init method must run again before the
     * next recording. A second call changes nothing more, because engine is 0 and recorder is null
     * after the first.
     */
    public void recycle() {
        mCurrentEngine = null;
        provisionFile = null;
        if (engine !=0) {
            SkEgn.skegn_delete(engine);
            engine = 0;
            status = engine_status.STOP;
        }

        if (recorder!=null) {
            recorder.stop();
            recorder.finalize();
            recorder=null;
        }
    }

    /**
     * Plays back through the recorder. Before the first recorder exists, or after recycle, it does
     * nothing.
     */
    public void playback(){
        if (recorder!=null) {
            recorder.playback();
        }
    }

    /**
     * Null or blank paths are ignored. The recorder is created on demand, so a file can be played
     * without any earlier recording.
     */
    public void playWithPath(String path){
        if (path!=null && !path.trim().isEmpty()) {
            if (recorder==null) {
                recorder = STRecorder.getInstance();
            }
            recorder.playBackFile(path);
        }
    }

    /**
     * Receives every engine message. It handles only JSON messages, and only while a handler
     * exists. Messages are sorted by substring: text with both vad_status and sound_intensity is a
     * progress update; text with only sound_intensity is a progress update with vad_status set to
     * 1; anything else is the final result, passed on as a string. It always returns 0.
     */
    private  SkEgn.skegn_callback callback=new SkEgn.skegn_callback() {
        @Override
        public int run(byte[] id, int type, byte[] data, int size) {
            if (type==SkEgn.SKEGN_MESSAGE_TYPE_JSON){
                // Only the first size bytes are decoded; trim drops trailing zero bytes and
                // whitespace.
                String jsonStr=new String(data,0,size).trim();
                if (mHandler != null) {
                    Message msg = new Message();
                    if (jsonStr.contains("vad_status") && jsonStr.contains("sound_intensity")) {
                        try {
                            vadObj = new JSONObject(jsonStr);
                            msg.what = CODE_RECORD_RECORDING;
                            Bundle bundle = new Bundle();
                            bundle.putInt("vad_status", vadObj.getInt("vad_status"));
                            bundle.putInt("sound_intensity", vadObj.getInt("sound_intensity"));
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                            Log.e(TAG, "vad_status===>" + vadObj.getInt("vad_status") + "; sound_intensity===>" + vadObj.getInt("sound_intensity"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (jsonStr.contains("sound_intensity")) {
                        try {
                            vadObj = new JSONObject(jsonStr);
                            msg.what = CODE_RECORD_RECORDING;
                            Bundle bundle = new Bundle();
                            bundle.putInt("vad_status", 1);
                            // Here sound_intensity is read as a double and truncated, so 37.8
                            // becomes 37.
                            bundle.putInt("sound_intensity", (int) vadObj.getDouble("sound_intensity"));
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                            Log.e(TAG, "sound_intensity===>" + (int) vadObj.getDouble("sound_intensity"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any JSON without sound_intensity ends up here and goes to onRecordEnd as
                        // raw text.
                        msg.what = CODE_RECORD_END;
                        msg.obj = jsonStr;
                        mHandler.sendMessage(msg);
                    }
                }
            }
            return 0;
        }
    };

    /**
     * Rejects a null or empty key with a log line. When this returns false, every init method
     * returns without changing anything.
     */
    private boolean checkAppKeyAndSecretKey(String appkey, String secretkey) {
        if (appkey == null || "".equals(appkey)) {
            Log.e(TAG, "appkey is required!");
            return false;
        }
        if (secretkey == null || "".equals(secretkey)) {
            Log.e(TAG, "secretkey is required!");
            return false;
        }
        return true;
    }

    /**
     * Picks the provision file in four cases. With updates on and isFirst still true, any stored
     * file is deleted and a new one is fetched. With updates on and isFirst false, the stored file
     * is reused, or fetched if none is found. With updates off after an earlier success, the
     * stored file is reused, or fetched if none is found. With updates off and no earlier success,
     * a stored file is deleted if MyUtil reports one, then a new one is fetched.
     */
    private void checkProvisionFile(String appKey, String secretKey, boolean isFirstConnect) {
        // The external files dir is listed once; each branch below searches this list for
        // MyUtil.PROVISION_FILE_NAME.
        File[] provisionFils = mContext.getExternalFilesDir(null).listFiles();
        if (isFirstConnect) {
            SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            boolean isFirst = preferences.getBoolean("isFirst", true);
            if (isFirst) {
                for (File p : provisionFils) {
                    if (MyUtil.PROVISION_FILE_NAME.equals(p.getName())) {
                        p.delete();
                    }
                }
                saveProvision(appKey, secretKey);
            } else {
                for (File p : provisionFils) {
                    if (MyUtil.PROVISION_FILE_NAME.equals(p.getName())) {
                        provisionFile = p;
                    }
                }
                // This test also sees a provisionFile left by an earlier init in this instance,
                // because the loop only assigns on a match; recycle clears it.
                if (provisionFile == null) {
                    isObtainProvisionSuccess = false;
                    saveProvision(appKey, secretKey);
                }
            }
        } else {
            if (isObtainProvisionSuccess) {
                for (File p : provisionFils) {
                    if (MyUtil.PROVISION_FILE_NAME.equals(p.getName())) {
                        provisionFile = p;
                    }
                }
                if (provisionFile == null) {
                    isObtainProvisionSuccess = false;
                    saveProvision(appKey, secretKey);
                }
            } else {
                boolean isExists = MyUtil.isExistsProvisionFileInDD(mContext);
                if (isExists) {
                    for (File p : provisionFils) {
                        if (MyUtil.PROVISION_FILE_NAME.equals(p.getName())) {
                            p.delete();
                        }
                    }
                }
                saveProvision(appKey, secretKey);
            }
        }
    }

    /**
     * Fetches a serial number and a provision through MyUtil.getSerialNumber, using a JSON body
     * with the app key and secret key. The serial number is saved in SharedPreferences, and the
     * Base64-decoded provision is written to the external files dir, where provisionFile then
     * points. If the result is not JSON or lacks a key, only the result is logged and
     * provisionFile is not assigned.
     */
    private void saveProvision(String appKey, String secretKey) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("appKey", appKey);
            obj.put("secretKey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "result===>" + MyUtil.getSerialNumber(mContext, obj.toString()));
        try {
            JSONObject resultObj = new JSONObject(MyUtil.getSerialNumber(mContext, obj.toString()));
            mSerialNumber = resultObj.getString("serialNumber");
            String provison = resultObj.getString("provision");
            SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            preferences.edit().putString("serialNumber", mSerialNumber).commit();
            // Assigned before the write, so provisionFile points at this path even if decoding or
            // writing fails.
            provisionFile = new File(mContext.getExternalFilesDir(null), MyUtil.PROVISION_FILE_NAME);
            try {
                byte[] bytes = Base64.decode(provison.getBytes(), Base64.DEFAULT);
                FileOutputStream outputStream = new FileOutputStream(provisionFile);
                outputStream.write(bytes);
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.e(TAG, "result===>" + MyUtil.getSerialNumber(mContext, obj.toString()));
        }
    }

    /**
     * Sends the same request as saveProvision but keeps only the serial number; no provision file
     * is written.
     */
    private void getSerialNumber(String appKey, String secretKey) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("appKey", appKey);
            obj.put("secretKey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "result===>" + MyUtil.getSerialNumber(mContext, obj.toString()));
        try {
            JSONObject resultObj = new JSONObject(MyUtil.getSerialNumber(mContext, obj.toString()));
            mSerialNumber = resultObj.getString("serialNumber");
            SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            preferences.edit().putString("serialNumber", mSerialNumber).commit();
        } catch (JSONException e) {
            Log.e(TAG, MyUtil.getSerialNumber(mContext, obj.toString()));
            e.printStackTrace();
        }
    }

    /**
     * Builds params from a core type, a reference text and a qType. open.eval adds qType,
     * align.eval sends refAudio instead of refText, and all other types send refText. If the core
     * type is missing, params stays an empty object, and skegn_start then receives that object.
     */
    public void initParams(String coreType, String refText, int qType) {
        params=new JSONObject();
        if (coreType == null || "".equals(coreType)) {
            Log.e(TAG, "coreType is required!");
            return;
        }
        if (refText == null) {
            refText = "";
        }
        RecordSetting setting;
        // The RecordSetting constructor is chosen by core type, and the setting supplies the audio
        // format and reference values used below.
        if ("open.eval".equals(coreType)) {
            setting = new RecordSetting(refText, qType);
        } else if ("align.eval".equals(coreType)) {
            setting = new RecordSetting(refText);
        } else {
            setting = new RecordSetting(coreType, refText);
        }

        try {
            params.put("coreProvideType", mCurrentEngine);
            JSONObject app = new JSONObject();
            app.put("userId", EngineSetting.getInstance(mContext).getUserId());
            params.put("app", app);
            JSONObject audio = new JSONObject();
            audio.put("audioType", setting.getAudioType());
            audio.put("sampleRate", setting.getSampleRate());
            audio.put("channel", setting.getChannel());
            // Every session declares 2 bytes per sample and speex compression.
            audio.put("sampleBytes", 2);
            audio.put("compress", "speex");
            params.put("audio", audio);
            JSONObject request = new JSONObject();
            request.put("coreType", coreType);
            if ("open.eval".equals(coreType)) {
                request.put("qType", qType);
            }
            if ("align.eval".equals(coreType)) {
                request.put("refAudio", setting.getRefAudio());
            } else {
                request.put("refText", setting.getRefText());
            }
            // Native sessions carry the serial number saved by getSerialNumber or saveProvision,
            // or an empty string if none was saved.
            if (SERVER_TYPE_NATIVE.equals(mCurrentEngine)) {
                SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                params.put("serialNumber", preferences.getString("serialNumber", ""));
            }

            params.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "上传参数params===>" + params.toString());
    }

    /**
     * RecordSetting variant. It also adds keywords for open.eval, the result options as 1 or 0
     * flags, the scoring options and soundIntensityEnable. The setting must be non-null, since
     * getCoreType is called on it first.
     */
    public void initParams(RecordSetting recordSetting) {
        params=new JSONObject();
        if (recordSetting.getCoreType() == null || "".equals(recordSetting.getCoreType())) {
            Log.e(TAG, "coreType is required!");
            return;
        }

        try {
            params.put("coreProvideType", mCurrentEngine);
            JSONObject app = new JSONObject();
            app.put("userId", EngineSetting.getInstance(mContext).getUserId());
            params.put("app", app);
            JSONObject audio = new JSONObject();
            audio.put("audioType", recordSetting.getAudioType());
            audio.put("sampleRate", recordSetting.getSampleRate());
            audio.put("channel", recordSetting.getChannel());
            audio.put("sampleBytes", 2);
            audio.put("compress", "speex");
            params.put("audio", audio);
            JSONObject request = new JSONObject();
            request.put("coreType", recordSetting.getCoreType());
            if ("open.eval".equals(recordSetting.getCoreType())) {
                request.put("qType", recordSetting.getqType());
                request.put("keywords", recordSetting.getKeywords());
            }
            if ("align.eval".equals(recordSetting.getCoreType())) {
                request.put("refAudio", recordSetting.getRefAudio());
            } else {
                request.put("refText", recordSetting.getRefText());
            }

            // Each boolean option is sent as 1 or 0, in the same way as the engine config.
            request.put("getParam", recordSetting.isNeedRequestParamsInResult() ? 1 : 0);
            request.put("paragraph_need_word_score", recordSetting.isNeedWordScoreInParagraph() ? 1 : 0);
            request.put("attachAudioUrl", recordSetting.isNeedAttachAudioUrlInResult() ? 1 : 0);
            request.put("phoneme_output", recordSetting.isNeedPhonemeOutputInWord() ? 1 : 0);
            request.put("dict_type", recordSetting.getDict_type());
            request.put("scale", recordSetting.getScale());
            request.put("precision", recordSetting.getPrecision());
            request.put("slack", recordSetting.getSlack());
            request.put("agegroup", recordSetting.getAgegroup());
            request.put("phoneme_diagnosis", recordSetting.getPhonemeDiagnosis());
            params.put("request", request);
            if (SERVER_TYPE_NATIVE.equals(mCurrentEngine)) {
                SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                params.put("serialNumber", preferences.getString("serialNumber", ""));
            }
            params.put("soundIntensityEnable", recordSetting.isNeedSoundIntensity() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG,"上传参数params===>"+params.toString());
    }

    /**
     * Lifecycle state written by the init, record and recycle methods.
     */
    public enum engine_status{
        IDLE,
        RECORDING,
        STOP
    }
}
