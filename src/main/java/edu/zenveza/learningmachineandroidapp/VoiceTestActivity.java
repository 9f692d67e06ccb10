/*
 * Test screen that reads text from an input field and drives speech playback through static
 * UnisoundSpeechUtil calls. onCreate inflates the layout, applies window setup, looks up the views
 * and makes this Activity the click listener of all four buttons. onClick then dispatches by view
 * id to play, pause, resume or stop.
 */
package edu.zenveza.learningmachineandroidapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.voice.UnisoundSpeechUtil;

import lib.base.common.util.CommonUtils;

public class VoiceTestActivity extends AppCompatActivity
        implements View.OnClickListener {

    public EditText inputText;
    public Button playButton;
    public Button pauseButton;
    public Button continueButton;
    public Button stopButton;

    /**
     * Needs initView to have run first, since it dereferences the button fields.
     */
    public final void initListener() {
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * Must run after setContentView; before the layout is set, findViewById returns null for every
     * field.
     */
    public final void initView() {
        inputText = (EditText) findViewById(R.id.test_voice_editText);
        playButton = (Button) findViewById(R.id.test_voice_play);
        pauseButton = (Button) findViewById(R.id.test_voice_pause);
        continueButton = (Button) findViewById(R.id.test_voice_continue);
        stopButton = (Button) findViewById(R.id.test_voice_stop);
    }


    @Override
    public void onClick(View view) {
        // Clicks from any other view id match no case and do nothing.
        switch (view.getId()) {
            case R.id.test_voice_continue:
                UnisoundSpeechUtil.resume();
                break;

            case R.id.test_voice_pause:
                UnisoundSpeechUtil.pause();
                break;

            case R.id.test_voice_play:
                // Reads the current text at click time and passes true as the second argument.
                UnisoundSpeechUtil.playTTS(inputText.getText().toString(),true);
                break;

            case R.id.test_voice_stop:
                UnisoundSpeechUtil.stop();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        CommonUtils.initWindow(getWindow());
        initView();
        initListener();
    }
}
