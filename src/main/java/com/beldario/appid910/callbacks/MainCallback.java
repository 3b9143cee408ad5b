package com.beldario.appid910.callbacks;

/**
 * Repeats VoiceListener's and EventSink's signatures, so one class can implement all three.
 */
public interface MainCallback {
    void onNotify(String category);

    void setCount(int count);

    boolean isOnline();

    void onHelp();

    void onSave();

    void onHint(String message);

    void onJump(String category);

    void onSpeechResult(String result, String elat, String elng, boolean send);

    void onInfo(String result);

    void onMuteChanged(boolean mute, String message);

    void onStatus(boolean load, String error);

    void onAnnounce();

    void onAttach();

    void onRefresh();

    /**
     * Takes five strings in a fixed order, so swapped arguments still compile.
     */
    String buildUrl(String category, String jump, String select, String device, String active);

    void sendEvent(String category, String action, String label);

    String getToken();

    void onAgree();
}
