package com.milatro.common;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the audio of a call or a room through the platform AudioManager. start takes audio focus
 * for voice communication, switches to communication mode and selects the default device: the
 * speakerphone for video, the earpiece for voice. stop restores the mode, speakerphone and
 * microphone state found at start and gives the focus back.
 */
public final class CallAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    public interface AudioManagerEvents {
    }

    public final AudioManager audioManager;
    public final AudioDevice defaultAudioDevice;
    /**
     * The speakerphone state last chosen, applied again when audio focus comes back.
     */
    public boolean speakerphoneOn;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private CallAudioManager(Context context, boolean useSpeakerphone) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        defaultAudioDevice = useSpeakerphone ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
    }

    public static CallAudioManager create(Context context, boolean useSpeakerphone) {
        return new CallAudioManager(context, useSpeakerphone);
    }

    public void start(AudioManagerEvents events, AudioManager.OnAudioFocusChangeListener focusListener) {
        if (running) {
            return;
        }
        running = true;
        this.focusListener = focusListener;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        setAudioDevice(defaultAudioDevice);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
    }

    public void setAudioDevice(AudioDevice device) {
        setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    }

    public void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
        audioManager.setSpeakerphoneOn(on);
    }
}
