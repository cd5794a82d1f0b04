/*
 * Plain mutable holder handed over once per session; only the constructors contain logic. The
 * two-string constructor sets coreType and refText. The (refText, qType) one chooses open.eval,
 * and the one-argument one chooses align.eval with a reference audio. Every other field keeps its
 * default until a setter changes it.
 */
package com.tt.setting;

/**
 * What one scoring session asks of the engine. Audio defaults match what STRecorder records. For
 * startRecord the record file path is the folder of the recording (the name is the session id
 * unless recordName is set); for existsAudioTrans it is the WAV file to score.
 */
public class RecordSetting {
    private String coreType;
    /**
     * Empty by default, so an align.eval session has no reference text; SkEgnManagerTest expects
     * that session's request to carry no refText key.
     */
    private String refText = "";
    /**
     * Used by align.eval; the other constructors leave it empty.
     */
    private String refAudio = "";
    /**
     * 0 unless the open.eval constructor or setqType changes it.
     */
    private int qType = 0;
    /**
     * Empty by default; SkEgnManagerTest sets it on an open.eval session and reads it back from
     * the request.
     */
    private String keywords = "";
    /**
     * SkEgnManagerTest reads these three back from the request's audio block, along with
     * sampleBytes 2.
     */
    private String audioType = "wav";
    private int sampleRate = 16000;
    private int channel = 1;
    /**
     * When true, SkEgnManagerTest expects the result JSON to echo the request under params.
     */
    private boolean needRequestParamsInResult = false;
    private boolean needWordScoreInParagraph = false;
    private boolean needAttachAudioUrlInResult = false;
    private boolean needPhonemeOutputInWord = false;
    private String dict_type = "CMU";
    private int scale = 100;
    private double precision = 1;
    private double slack = 0;
    private int agegroup = 3;
    private int phonemeDiagnosis = 0;
    /**
     * With this set, SkEgnManagerTest sees onRecording updates even though the engine was started
     * without an EngineSetting.
     */
    private boolean needSoundIntensity = false;
    /**
     * A folder for startRecord or a WAV file for existsAudioTrans; empty by default.
     */
    private String recordFilePath = "";
    /**
     * Used exactly as given, extension included; SkEgnManagerTest names a take take1.wav and
     * expects that exact file.
     */
    private String recordName = "";

    /**
     * coreType is stored as given; SkEgnManagerTest expects existsAudioTrans to refuse an empty
     * one.
     */
    public RecordSetting(String coreType, String refText) {
        this.coreType = coreType;
        this.refText = refText;
    }

    /** An "open.eval" session. */
    public RecordSetting(String refText, int qType) {
        // Chaining sets refText the same way as the two-string constructor before qType is set.
        this("open.eval", refText);
        this.qType = qType;
    }

    /** An "align.eval" session against a reference audio. */
    public RecordSetting(String refAudio) {
        // Does not chain, so refText keeps its empty default.
        this.coreType = "align.eval";
        this.refAudio = refAudio;
    }

    public String getCoreType() {
        return coreType;
    }

    public void setCoreType(String coreType) {
        this.coreType = coreType;
    }

    public String getRefText() {
        return refText;
    }

    public void setRefText(String refText) {
        this.refText = refText;
    }

    public String getRefAudio() {
        return refAudio;
    }

    public void setRefAudio(String refAudio) {
        this.refAudio = refAudio;
    }

    public int getqType() {
        return qType;
    }

    public void setqType(int qType) {
        this.qType = qType;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getAudioType() {
        return audioType;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public boolean isNeedRequestParamsInResult() {
        return needRequestParamsInResult;
    }

    public void setNeedRequestParamsInResult(boolean needRequestParamsInResult) {
        this.needRequestParamsInResult = needRequestParamsInResult;
    }

    public boolean isNeedWordScoreInParagraph() {
        return needWordScoreInParagraph;
    }

    public void setNeedWordScoreInParagraph(boolean needWordScoreInParagraph) {
        this.needWordScoreInParagraph = needWordScoreInParagraph;
    }

    public boolean isNeedAttachAudioUrlInResult() {
        return needAttachAudioUrlInResult;
    }

    public void setNeedAttachAudioUrlInResult(boolean needAttachAudioUrlInResult) {
        this.needAttachAudioUrlInResult = needAttachAudioUrlInResult;
    }

    public boolean isNeedPhonemeOutputInWord() {
        return needPhonemeOutputInWord;
    }

    public void setNeedPhonemeOutputInWord(boolean needPhonemeOutputInWord) {
        this.needPhonemeOutputInWord = needPhonemeOutputInWord;
    }

    public String getDict_type() {
        return dict_type;
    }

    public void setDict_type(String dict_type) {
        this.dict_type = dict_type;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public double getPrecision() {
        return precision;
    }

    public void setPrecision(double precision) {
        this.precision = precision;
    }

    public double getSlack() {
        return slack;
    }

    public void setSlack(double slack) {
        this.slack = slack;
    }

    public int getAgegroup() {
        return agegroup;
    }

    public void setAgegroup(int agegroup) {
        this.agegroup = agegroup;
    }

    public int getPhonemeDiagnosis() {
        return phonemeDiagnosis;
    }

    public void setPhonemeDiagnosis(int phonemeDiagnosis) {
        this.phonemeDiagnosis = phonemeDiagnosis;
    }

    public boolean isNeedSoundIntensity() {
        return needSoundIntensity;
    }

    public void setNeedSoundIntensity(boolean needSoundIntensity) {
        this.needSoundIntensity = needSoundIntensity;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }
}
