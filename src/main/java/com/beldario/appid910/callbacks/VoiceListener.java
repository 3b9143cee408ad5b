package com.beldario.appid910.callbacks;

/**
 * MainCallback declares these same signatures, so a class implementing both writes each method
 * once.
 */
public interface VoiceListener {
    void onSpeechResult(String result , String elat, String elng, boolean send) ;


    void onInfo(String result);

    void onMuteChanged(boolean mute, String message);

    void onAnnounce();

    void onAttach();

    void onHint(String message);

    void onRefresh();

    void onAgree();
}
