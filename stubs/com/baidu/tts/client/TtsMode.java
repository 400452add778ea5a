// Stand-in for the Baidu TTS SDK (com.baidu.tts.client): how synthesis runs (mixed online and offline).
package com.baidu.tts.client;

public enum TtsMode {
    MIX
}
