/*
 * Runnable that initializes the speech player with the application context, which is read from
 * App.getInstance() when the task is constructed rather than when it runs.
 */
package androidnative.executor;

import android.content.Context;
import android.util.Log;

import androidnative.App;
import androidnative.utils.audio.SpeechPlayer;

public class BaiduSpeechInitTask implements Runnable {

    private static final String TAG = BaiduSpeechInitTask.class.getSimpleName();

    private Context context;

    public BaiduSpeechInitTask() {
        context = App.getInstance();
    }

    @Override
    public void run() {
        Log.i(TAG, "初始化百度语音.....");
        SpeechPlayer.init(context);
    }

}
