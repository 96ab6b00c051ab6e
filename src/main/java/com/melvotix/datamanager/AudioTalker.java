package com.melvotix.datamanager;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks text through the platform TextToSpeech engine, in Chinese.
 */
public class AudioTalker implements TextToSpeech.OnInitListener{

	final String TAG = AudioTalker.class.getSimpleName();
    private TextToSpeech tts = null;
    /**
     * Set only after onInit reports success.
     */
    private boolean ttsInit = false;
	private Context context;

	public AudioTalker(Context context) {
		this.context = context;
		ttsInit = false;
        tts = new TextToSpeech(context, this); // 参数Context,TextToSpeech.OnInitListener
	}
	
	public void disconnect() {
		ttsInit = false;
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
	}

	/**
     * implements TextToSpeech.OnInitListener
     */
    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            // Note that a language may not be available, and the result will indicate this.
            ttsInit = true;
            // The language is set here because the engine cannot take it before init.
            tts.setLanguage(Locale.CHINESE);
        }
    }
    
    public void talk(String str) {
    	// QUEUE_FLUSH drops anything still being spoken. Must not be called after disconnect.
    	tts.speak(str, TextToSpeech.QUEUE_FLUSH, null);
    }
}
