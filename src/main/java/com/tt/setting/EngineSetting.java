/*
 * Holds what an engine start reads: VAD, SDK logging, server and timeouts, provision source and
 * the init listener. getInstance keeps one static instance, built with the first Context passed
 * in; later Contexts are ignored. getDefaultCloudInstance and getDefaultNativeInstance each build
 * a new instance that carries over only that Context, so their values start from the field
 * defaults, not from the shared instance.
 */
package com.tt.setting;

import android.content.Context;

import com.tt.listener.OnInitEngineListener;
import com.tt.util.MyUtil;

import java.io.File;

/** How the engine starts. getInstance gives the one per process, which also holds the userId. */
public class EngineSetting {
    /**
     * Server that every instance starts with until setServerAddress changes it.
     */
    public static final String DEFAULT_SERVER_ADDRESS = "ws://api.17kouyu.com:8080";

    private static EngineSetting mEngineSetting;

    /**
     * Used only to find the external files folder.
     */
    private final Context mContext;
    /**
     * Empty until setUserId is called; the default instances also start empty.
     */
    private String userId = "";
    private boolean VADEnabled = false;
    private int vadSeek = 60;
    private boolean SDKLogEnabled = false;
    private String serverAddress = DEFAULT_SERVER_ADDRESS;
    private int connectTimeout = 20;
    private int serverTimeout = 60;
    /**
     * Null unless set; SkEgnManagerTest expects it to hear start and then success or failed once
     * the main looper has run.
     */
    private OnInitEngineListener onInitEngineListener;
    private boolean useOnlineProvision = false;
    private boolean needUpdateOnlineProvision = false;
    private String nativeResourcePath = "";

    private EngineSetting(Context context) {
        this.mContext = context;
    }

    /**
     * Because the instance is static, the Context it holds stays reachable for the whole process.
     */
    public static synchronized EngineSetting getInstance(Context context) {
        if (mEngineSetting == null) {
            mEngineSetting = new EngineSetting(context);
        }
        return mEngineSetting;
    }

    /**
     * Returns a separate instance, so changes made to it never reach the shared one or its userId.
     */
    public EngineSetting getDefaultCloudInstance() {
        return new EngineSetting(mContext);
    }

    /**
     * Same body as getDefaultCloudInstance; the two return equal, separate instances.
     */
    public EngineSetting getDefaultNativeInstance() {
        return new EngineSetting(mContext);
    }

    /** The provision file in the external files folder, or null when there is none. */
    public File getDefaultProvisionFile() {
        // Looks in the app's external files folder for the file name that MyUtil defines.
        File file = new File(mContext.getExternalFilesDir(null), MyUtil.PROVISION_FILE_NAME);
        // Returns null rather than a File that does not exist, so callers test for null.
        return file.exists() ? file : null;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isVADEnabled() {
        return VADEnabled;
    }

    public void setVADEnabled(boolean VADEnabled) {
        this.VADEnabled = VADEnabled;
    }

    public int getVadSeek() {
        return vadSeek;
    }

    public void setVadSeek(int vadSeek) {
        this.vadSeek = vadSeek;
    }

    public boolean isSDKLogEnabled() {
        return SDKLogEnabled;
    }

    public void setSDKLogEnabled(boolean SDKLogEnabled) {
        this.SDKLogEnabled = SDKLogEnabled;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getServerTimeout() {
        return serverTimeout;
    }

    public void setServerTimeout(int serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    public OnInitEngineListener getOnInitEngineListener() {
        return onInitEngineListener;
    }

    public void setOnInitEngineListener(OnInitEngineListener onInitEngineListener) {
        this.onInitEngineListener = onInitEngineListener;
    }

    public boolean isUseOnlineProvision() {
        return useOnlineProvision;
    }

    public void setUseOnlineProvision(boolean useOnlineProvision) {
        this.useOnlineProvision = useOnlineProvision;
    }

    public boolean isNeedUpdateOnlineProvision() {
        return needUpdateOnlineProvision;
    }

    public void setNeedUpdateOnlineProvision(boolean needUpdateOnlineProvision) {
        this.needUpdateOnlineProvision = needUpdateOnlineProvision;
    }

    public String getNativeResourcePath() {
        return nativeResourcePath;
    }

    public void setNativeResourcePath(String nativeResourcePath) {
        this.nativeResourcePath = nativeResourcePath;
    }
}
