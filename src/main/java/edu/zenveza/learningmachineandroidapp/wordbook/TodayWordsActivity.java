/*
 * Shows one chapter's words as a plain text list. The words come from the string list "words"
 * inside the bundle extra that is also named "words", and the back label closes the screen.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.R;

/** 今日单词：知识图谱单词表里点开的一章单词（extra "words" 的 Bundle：words、grade、chapters）。 */
public class TodayWordsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_words);
        // The back label only finishes this activity, and nothing is returned to the caller.
        findViewById(R.id.tv_today_words_back).setOnClickListener(v -> finish());
        ((ListView) findViewById(R.id.lv_today_words)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, getIntent().getBundleExtra("words").getStringArrayList("words")));
    }
}
