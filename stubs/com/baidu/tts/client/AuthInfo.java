// Stand-in for the Baidu TTS SDK (com.baidu.tts.client): the result of the licence check, success or the
// error that refused it.
package com.baidu.tts.client;

public class AuthInfo {

    private final SpeechError error;

    public AuthInfo(SpeechError error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
