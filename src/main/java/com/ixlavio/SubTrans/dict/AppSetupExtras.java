package com.ixlavio.SubTrans.dict;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Text to speech for words and sentences, in US English.
 */
public final class AppSetupExtras {

    private static TextToSpeech textToSpeech;

    public static void init(Context context) {
        // Must run before speak; textToSpeech is null until then.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // If the engine fails to start, no language is set.
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.US);
                }
            }
        });
    }

    /** Says the text, cutting off whatever was being said. */
    public static void speak(String text) {
        // The text also serves as the utterance id.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
    }
}
