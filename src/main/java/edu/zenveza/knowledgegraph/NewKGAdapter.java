/*
 * Shows a list of words in a RecyclerView, one TextView row per WordInfo. Tapping any row launches
 * TodayWordsActivity in the same app package and passes it the whole word list. The constructor or
 * setData supplies the list, a chapter label and a grade. onBindViewHolder fills each row and
 * attaches the click handler that builds the launch Bundle.
 */
package edu.zenveza.knowledgegraph;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.bean.WordInfo;

import java.util.ArrayList;
import java.util.List;

public class NewKGAdapter extends RecyclerView.Adapter<NewKGAdapter.NewKGViewHolder> {

    /**
     * Held by reference, not copied; a null list would make getItemCount fail.
     */
    private List<WordInfo> mData;
    private String selected;
    private Context mContext;
    private final LayoutInflater layoutInflater;
    private int grade;

    public NewKGAdapter(Context context, List<WordInfo> mData, String selected, int grade) {
        this.mContext = context;
        this.mData = mData;
        this.grade = grade;
        this.layoutInflater = LayoutInflater.from(context);
        this.selected = selected;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Replaces all three values together and rebinds every visible row through
     * notifyDataSetChanged.
     */
    public void setData(List<WordInfo> wordInfo,String selected,int grade) {
        this.mData = wordInfo;
        this.selected = selected;
        this.grade = grade;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(NewKGViewHolder holder, int position) {
        holder.mTvWord.setText(mData.get(position).word);
        // The handler reads mData, selected and grade when clicked, not when bound, so after
        // setData a tap sends the new values.
        holder.itemView.setOnClickListener(view -> {
            // Every word is sent, not just the tapped one.
            ArrayList<String> oriWordList = new ArrayList<>();
            for (WordInfo word : mData) {
                oriWordList.add(word.word);
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(mContext.getPackageName(), "edu.zenveza.learningmachineandroidapp.wordbook.TodayWordsActivity"));
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("words", oriWordList);
            // Only 1 through 8 are passed: grade 3 is added, while 0 or 9 leaves the key out.
            if (grade > 0 && grade < 9) {
                bundle.putInt("grade", grade);
            }
            ArrayList<String> chapters = new ArrayList<>();
            chapters.add(selected);
            bundle.putStringArrayList("chapters", chapters);
            // The Bundle goes out as one extra under "words", the same key as its word list.
            intent.putExtra("words", bundle);
            mContext.startActivity(intent);
        });
    }

    @Override
    public NewKGViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself.
        View view = layoutInflater.inflate(R.layout.new_kg_adapter_item, parent, false);
        NewKGViewHolder holder = new NewKGViewHolder(view);

        return holder;
    }

    public class NewKGViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvWord;

        public NewKGViewHolder(View itemView) {
            super(itemView);
            mTvWord = (TextView) itemView.findViewById(R.id.word);

        }
    }

}
