// Stand-in for the Baidu TTS SDK (com.baidu.tts.client): the synthesizer keeps the settings it is given; its
// licence check (auth) always refuses, so the engine is never initialised and initTts, loadEnglishModel and
// speak answer an error code.
package com.baidu.tts.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_TTS_LICENCE_FILE = "tts_licence_file";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_HIGH_SPEED_NETWORK = "high_speed_network";

    /** Answered by auth: the licence check refuses. */
    public static final int ERROR_LICENCE_REFUSED = -1;
    /** Answered by every call that needs an initialised engine. */
    public static final int ERROR_NOT_INITIALISED = -2;

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private Context context;
    private SpeechSynthesizerListener listener;
    private String appId;
    private String apiKey;
    private String secretKey;
    private int audioStreamType;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }

    /** The licence check: this stand-in holds no licence and makes none, so it always refuses. */
    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo(new SpeechError(ERROR_LICENCE_REFUSED, "licence check refused for " + mode + " (app id " + appId + ")"));
    }

    public int initTts(TtsMode mode) {
        return ERROR_NOT_INITIALISED;
    }

    public int loadEnglishModel(String textModelFile, String speechModelFile) {
        return ERROR_NOT_INITIALISED;
    }

    public int speak(String text) {
        return ERROR_NOT_INITIALISED;
    }
}
