/*
 * Speaks text aloud through the Baidu TTS SpeechSynthesizer singleton and handles its setup and
 * recovery. init stores the context and copies the offline model and license files from the app's
 * assets into a baiduTTS folder on external storage. It then points the synthesizer at those
 * files, sets credentials, speaker, volume and mix mode, and initializes it once auth succeeds.
 * speak takes audio focus before each utterance; the listener gives focus back when speech
 * finishes or fails and reports the outcome to EventStats. An error with code -400 makes
 * scheduleReinit run init again on the main thread ten seconds later, and init must run before
 * speak because both use the static context.
 */
package androidnative.utils.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidnative.App;
import androidnative.AppConfig;
import androidnative.utils.EventStats;
import androidnative.utils.LogReporter;
import androidnative.utils.ToastUtil;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.ionicframework.lifecirclemerchantfront573168.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpeechPlayer {

    /**
     * This is set by whichever of copyVoiceAssets or configureSynthesizer runs first. Both build
     * the same path, so the copied files are the ones the synthesizer is pointed at.
     */
    private static String storageDir ;


    /**
     * speak and the listener callbacks use this for audio focus, the error toast and the string
     * lookup; it stays null until init runs.
     */
    private static Context appContext = null;

    /**
     * Files are copied before configureSynthesizer because its model, license and English model
     * paths point at the copies.
     */
    public static void init(Context context) {

        appContext = context;
        copyVoiceAssets(context);
        configureSynthesizer(context);
    }

    /**
     * Null or empty text is ignored. A negative return from speak counts as a failure. Otherwise
     * onSpeechFinish sends "success" when playback ends.
     */
    public static void speak(String text) {

        if (text != null && text.length() > 0) {
            // Focus taken here is given back by the failure branch below, or otherwise by
            // onSpeechFinish or onError.
            AudioSoundHelper.requestAudioFocus(appContext);
            AudioSoundHelper.adjustStreamMusic(appContext);
            int result = SpeechSynthesizer.getInstance().speak(text);
            if (result < 0) {

                EventStats.sendSpeakTextEvent("fail");
                // Nothing will play, so focus is released now; otherwise onSpeechFinish or
                // onError releases it once the speech is over.
                AudioSoundHelper.releaseAudioFocus(appContext);
            }
        }
    }

    /**
     * Every copy uses overwrite false, so files already on storage are kept. The English files are
     * read from an english/ asset folder but written flat into storageDir, which is where
     * loadEnglishModel is pointed.
     */
    private static void copyVoiceAssets(Context context) {
        if(storageDir==null){
            storageDir = Environment.getExternalStorageDirectory().toString() + "/baiduTTS";
        }
        ensureDirectory(storageDir);
        copyAsset(context, false, "bd_etts_speech_female.dat", storageDir + "/bd_etts_speech_female.dat");
        copyAsset(context, false, "bd_etts_speech_male.dat", storageDir + "/bd_etts_speech_male.dat");
        copyAsset(context, false, "bd_etts_text.dat", storageDir + "/bd_etts_text.dat");
        copyAsset(context, false, "temp_license.txt", storageDir + "/temp_license.txt");

        copyAsset(context, false, "english/bd_etts_speech_female_en.dat", storageDir + "/bd_etts_speech_female_en.dat");
        copyAsset(context, false, "english/bd_etts_speech_male_en.dat", storageDir + "/bd_etts_speech_male_en.dat");
        copyAsset(context, false, "english/bd_etts_text_en.dat", storageDir + "/bd_etts_text_en.dat");
    }


    /**
     * This method is public and can run without init; it then still sets storageDir but copies
     * nothing, so the model paths depend on files from an earlier copy.
     */
    public static void configureSynthesizer(Context context) {
        if(storageDir==null){
            storageDir = Environment.getExternalStorageDirectory().toString() + "/baiduTTS";
        }
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(context);
        // 设置语音合成状态监听器
        synthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {

            /**
             * 播放开始
             * @param utteranceId
             */
            @Override
            public void onSpeechStart(String utteranceId) {
                Log.e("SpeechPlayer", "onSpeechStart: " + utteranceId);
            }

            /**
             * 播放进度变化
             * @param utteranceId
             * @param progress 播放进度
             */
            @Override
            public void onSpeechProgressChanged(String utteranceId, int progress) {
                Log.e("SpeechPlayer", "onSpeechProgressChanged: " + utteranceId);
            }


            /**
             * 播放结束
             * @param utteranceId
             */
            @Override
            public void onSpeechFinish(String utteranceId) {
                // When playback ends normally it is counted as success, and the focus taken in
                // speak is released.
                Log.e("SpeechPlayer", "onSpeechFinish: " + utteranceId);
                EventStats.sendSpeakTextEvent("success");
                AudioSoundHelper.releaseAudioFocus(appContext);
            }

            /**
             * 合成或播放出错；错误码 -400 时延迟重新初始化
             * @param utteranceId
             * @param error 包含错误码和错误信息
             */
            @Override
            public void onError(String utteranceId, SpeechError error) {
                // The toast, the play-error report and the focus release happen for every error.
                // Only codes other than -400 send a fail event; -400 schedules a full init in ten
                // seconds instead.
                ToastUtil.showOnUiThread(appContext.getString(R.string.audio_play_error, error.code));
                LogReporter.getInstance().sendPlayError(1, error.description);
                AudioSoundHelper.releaseAudioFocus(appContext);
                if (error.code == -400) {
                    scheduleReinit();
                } else {
                    EventStats.sendSpeakTextEvent("fail");
                    Log.e("SpeechPlayer", "onError: " + utteranceId);
                    Log.e("SpeechPlayer", "onError: " + error.description);
                    Log.e("SpeechPlayer", "onError: " + error.toString());

                }

            }

            /**
             * 合成结束
             * @param utteranceId
             */
            @Override
            public void onSynthesizeFinish(String utteranceId) {
                Log.e("SpeechPlayer", "onSynthesizeFinish: " + utteranceId);
            }

            /**
             * 合成开始
             * @param utteranceId
             */
            @Override
            public void onSynthesizeStart(String utteranceId) {
                Log.e("SpeechPlayer", "onSynthesizeStart: " + utteranceId);
            }

            /**
             * 合成数据到达
             * @param utteranceId
             * @param data
             * @param progress
             */
            @Override
            public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
                Log.e("SpeechPlayer", "onSynthesizeDataArrived: " + utteranceId);
            }

        });

        // These three files must already exist in storageDir before auth and initTts below.
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, storageDir + "/bd_etts_text.dat");
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, storageDir + "/bd_etts_speech_female.dat");
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_LICENCE_FILE, storageDir + "/temp_license.txt");
        // App ID
        synthesizer.setAppId(AppConfig.TTS_APP_ID);
        // API Key 与 Secret Key
        synthesizer.setApiKey(AppConfig.TTS_API_KEY, AppConfig.TTS_SECRET_KEY);
        // 设置发音人
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        synthesizer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // 设置合成的音量
        synthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");
        synthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK);

        // 鉴权成功后初始化
        if (synthesizer.auth(TtsMode.MIX).isSuccess()) {

            // initTts and the English model load run only when auth in MIX mode succeeds; on
            // failure neither runs and nothing is reported here.
            synthesizer.initTts(TtsMode.MIX);

            // 加载离线英文资源（提供离线英文合成功能）
            synthesizer.loadEnglishModel(storageDir + "/bd_etts_text_en.dat",
                    storageDir + "/bd_etts_speech_female_en.dat");
        }
    }
    /**
     * mkdirs also creates any missing parent folders, and an existing directory is left as it is.
     */
    private static void ensureDirectory(String dirName) {
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 从 assets 复制单个文件
     *
     * @param context     Context
     * @param overwrite   为 true 时总是复制，否则仅在目标文件不存在时复制
     * @param oldFileName String  assets 中的文件名
     * @param newFileName String  复制后的路径
     */
    private static void copyAsset(Context context, boolean overwrite, String oldFileName, String newFileName) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File newFile = new File(newFileName);
        // With overwrite false, a file that already exists is neither checked nor replaced.
        if (overwrite || !newFile.exists()) {
            try {
                inputStream = context.getAssets().open(oldFileName);
                fileOutputStream = new FileOutputStream(newFileName);
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                // read returns -1 at the end of the stream; a read of 0 writes nothing and the
                // loop goes on.
                while ((byteCount = inputStream.read(buffer, 0, 1024)) >= 0) {//循环从输入流读取 buffer字节
                    fileOutputStream.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A copy stopped midway is removed, so a later call with overwrite false copies it
                // again instead of skipping it as already present.
                newFile.delete();
            } finally {
                // Each stream is closed in its own try, so a failure while closing one still lets
                // the other close.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The handler is bound to the main looper, so the delayed init runs on the main thread;
     * message what 1 re-runs init with the App instance.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    init(App.getInstance());
                    break;

            }
        }
    };


    public static void scheduleReinit() {
        // Removing any pending message first keeps at most one reinit queued. Repeated -400 errors
        // therefore restart the 10 * 1000 ms wait instead of stacking inits.
        mainHandler.removeMessages(1);
        mainHandler.sendEmptyMessageDelayed(1, 10 * 1000);
    }

    public static void cancelReinit() {
        // This drops a reinit that is still queued; one that is already running is not affected.
        mainHandler.removeMessages(1);
    }


}
