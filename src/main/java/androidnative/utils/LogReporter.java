/*
 * Appends report records as single lines to a local file in the app's files folder; sendPlayError
 * turns its two arguments into a map and passes it through sendLog. Because all callers share one
 * instance and sendLog is synchronized, concurrent records are written one whole line at a time.
 */
package androidnative.utils;

import android.util.Log;

import androidnative.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 日志上报：每条记录以一行 "时间 JSON" 追加到应用 files 目录下的 {@link #LOG_FILE_NAME}，
 * 可从该文件读回。
 */
public class LogReporter {

    public static final String LOG_FILE_NAME = "report.log";

    private static LogReporter instance;

    public static synchronized LogReporter getInstance() {
        if (instance == null) {
            instance = new LogReporter();
        }
        return instance;
    }

    /**
     * 上报一条自定义日志
     */
    public synchronized void sendLog(Map<String, String> values) {
        // A line is the time in the device's default zone, a space, the map as one-line JSON, and
        // a newline; the US locale keeps the digits ASCII.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " " + new JSONObject(values) + "\n";
        // The file is opened in append mode and closed after every line. It is found through
        // App.getInstance, so App.onCreate must already have run.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(App.getInstance().getFilesDir(), LOG_FILE_NAME), true), "UTF-8")) {
            writer.write(line);
        } catch (IOException e) {
            // A failed write is only logged: the record is lost and the caller is not told.
            Log.e("LogReporter", "sendLog: " + e.getMessage());
        }
    }

    /**
     * 上报语音播放错误，type：1 语音合成，2 音频播放
     */
    public void sendPlayError(int type, String message) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("play_error_type", String.valueOf(type));
        // String.valueOf turns a null message into the text "null", so the key is still written.
        values.put("play_error", String.valueOf(message));
        sendLog(values);
    }
}
