package edu.zenveza.learningmachineandroidapp.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import edu.zenveza.learningmachineandroidapp.App;

import java.util.Locale;

/**
 * The app's speech output (语音播报), over the system's TextToSpeech engine: play a text, pause
 * it, go on from where it paused, stop it. The engine is bound on first use with the
 * application context; a text asked for before the engine is ready is spoken once it is.
 */
public final class UnisoundSpeechUtil {

    private static final String TAG = "UnisoundSpeechUtil";
    private static final String UTTERANCE_ID = "unisound_tts";

    private static TextToSpeech tts;
    private static boolean ready;
    /** The text being spoken, null when nothing is. */
    private static String currentText;
    /** How far into currentText the engine has come (from its range reports). */
    private static int spokenOffset;
    /** What is left of a paused text, null when nothing is paused. */
    private static String pausedText;
    /** A text asked for before the engine was ready. */
    private static String pendingText;
    /** Id of the utterance that currentText was sent with. */
    private static String currentId;
    private static int utteranceSeq;

    private UnisoundSpeechUtil() {
    }

    /**
     * Speaks text. interrupt true drops what is being spoken or queued first; false queues the
     * text behind it. An empty text is ignored.
     */
    public static synchronized void playTTS(String text, boolean interrupt) {
        if (text == null || text.trim().isEmpty()) return;
        TextToSpeech engine = engine();
        if (engine == null) return;
        pausedText = null;
        speak(engine, text, interrupt ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD);
    }

    /** Stops speaking and keeps the part not yet spoken for resume(). */
    public static synchronized void pause() {
        if (tts == null || currentText == null) return;
        pausedText = currentText.substring(Math.min(spokenOffset, currentText.length()));
        currentText = null;
        tts.stop();
    }

    /** Goes on with the text that pause() interrupted; nothing happens when none was paused. */
    public static synchronized void resume() {
        if (tts == null || pausedText == null) return;
        String rest = pausedText;
        pausedText = null;
        if (!rest.isEmpty()) {
            speak(tts, rest, TextToSpeech.QUEUE_FLUSH);
        }
    }

    /** Stops speaking and forgets what was paused or pending. */
    public static synchronized void stop() {
        currentText = null;
        pausedText = null;
        pendingText = null;
        if (tts != null) {
            tts.stop();
        }
    }

    private static void speak(TextToSpeech engine, String text, int queueMode) {
        currentText = text;
        spokenOffset = 0;
        currentId = UTTERANCE_ID + (++utteranceSeq);
        int result = engine.speak(text, queueMode, null, currentId);
        if (result != TextToSpeech.SUCCESS && !ready) {
            // Not bound yet: spoken from onInit.
            pendingText = text;
        }
    }

    private static TextToSpeech engine() {
        if (tts != null) return tts;
        Context context = App.getApp();
        if (context == null) {
            Log.w(TAG, "no application context, nothing spoken");
            return null;
        }
        tts = new TextToSpeech(context.getApplicationContext(), UnisoundSpeechUtil::onInit);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                synchronized (UnisoundSpeechUtil.class) {
                    if (utteranceId.equals(currentId)) spokenOffset = start;
                }
            }

            @Override
            public void onDone(String utteranceId) {
                synchronized (UnisoundSpeechUtil.class) {
                    if (utteranceId.equals(currentId)) currentText = null;
                }
            }

            @Override
            public void onError(String utteranceId) {
                synchronized (UnisoundSpeechUtil.class) {
                    if (utteranceId.equals(currentId)) currentText = null;
                }
            }
        });
        return tts;
    }

    private static synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS || tts == null) {
            Log.w(TAG, "TextToSpeech init failed: " + status);
            return;
        }
        ready = true;
        tts.setLanguage(Locale.CHINA);
        if (pendingText != null) {
            String text = pendingText;
            pendingText = null;
            speak(tts, text, TextToSpeech.QUEUE_FLUSH);
        }
    }
}
