package edu.zenveza.learningmachineandroidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ralvirix.common.CommonData.Discipline;

import app.wrongbook.ui.ErrorLabelDialog;
import app.wrongbook.ui.LabelStorage;
import edu.zenveza.learningmachineandroidapp.Bean.ErrorBookItemData;
import edu.zenveza.learningmachineandroidapp.R;
import lib.base.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 错题本: the signed-in user's wrong-book questions of the current subject, as ErrorLabelDialog
 * fetches them (its 筛选错题 dialog narrows them by label), each with its picture and labels. A row
 * opens its question in the correction screen's wrong-book mode, or is deleted; 添加 photographs new
 * ones (CropErrorBookActivity saves them, and its RefreshEvent reloads the list). The correction
 * review's 查看错题本 starts it for a result with the current question's id as "deleteId": deleting
 * that question answers "correctDelete".
 */
public class ErrorBookActivity extends AppCompatActivity implements ErrorLabelDialog.DataCallback {

    private final List<ErrorBookItemData> items = new ArrayList<>();
    private final ErrorLabelDialog labelDialog = new ErrorLabelDialog();
    private RecyclerView.Adapter<RowHolder> adapter;
    private String subject;
    private String deleteId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.initWindow(getWindow());
        setContentView(R.layout.activity_error_book);
        subject = Discipline.getSubject();
        deleteId = getIntent().getStringExtra("deleteId");
        RecyclerView list = findViewById(R.id.error_book_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RowAdapter();
        list.setAdapter(adapter);
        findViewById(R.id.error_book_back).setOnClickListener(v -> finish());
        // 筛选: the label dialog in its filter mode; its 完成 fetches again through the callback
        findViewById(R.id.error_book_screen).setOnClickListener(v -> labelDialog.showSimple(this, this, "screen", subject));
        // 添加 starts with no label picked: the filter's picks are dropped first
        findViewById(R.id.error_book_add).setOnClickListener(v -> {
            LabelStorage.clear();
            startActivity(new Intent(this, CameraActivity.class)
                    .putExtra("flag", CameraActivity.errorBookAddType).putExtra("errorSubject", subject));
        });
        // the dialog's fetch, before any dialog is shown
        labelDialog.activity = this;
        labelDialog.context = this;
        labelDialog.subject = subject;
        labelDialog.setCallback(this);
        EventBus.getDefault().register(this);
        labelDialog.fetchWrongBooks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /** A question was added (CropErrorBookActivity's save). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(ErrorLabelDialog.RefreshEvent event) {
        if (event.isRefresh()) {
            labelDialog.fetchWrongBooks();
        }
    }

    /** The fetched items ({"result": [...]}); null when the request failed. */
    @Override
    public void sendData(JSONObject data) {
        if (data == null) {
            return;
        }
        items.clear();
        if (data.optJSONArray("result") != null) {
            items.addAll(Arrays.asList(new Gson().fromJson(data.optJSONArray("result").toString(), ErrorBookItemData[].class)));
        }
        adapter.notifyDataSetChanged();
    }

    private void open(ErrorBookItemData item) {
        Intent intent = new Intent(this, FastCorrectActivity.class);
        intent.putExtra("mark", "errorbook");
        intent.putExtra("id", item.id);
        intent.putExtra("suitesessionid", item.suitesessionid);
        intent.putExtra("sectionindex", item.sectionindex);
        startActivity(intent);
    }

    private void delete(ErrorBookItemData item) {
        labelDialog.deleteWrongBook(item.id);
        items.remove(item);
        adapter.notifyDataSetChanged();
        // the review's own question: it offers 加入错题本 again
        if (TextUtils.equals(item.id, deleteId)) {
            setResult(RESULT_OK, new Intent().putExtra("correctDelete", true));
            finish();
        }
    }

    private static String labels(ErrorBookItemData item) {
        StringBuilder text = new StringBuilder();
        for (String label : new String[]{item.errorreason, item.errorsource, item.knowledgemodule, item.mastery}) {
            if (!TextUtils.isEmpty(label)) {
                text.append(text.length() > 0 ? "  " : "").append(label);
            }
        }
        return text.toString();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView labels;
        final View delete;

        RowHolder(View view) {
            super(view);
            image = view.findViewById(R.id.error_book_item_image);
            labels = view.findViewById(R.id.error_book_item_labels);
            delete = view.findViewById(R.id.error_book_item_delete);
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_error_book, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            ErrorBookItemData item = items.get(position);
            Glide.with(ErrorBookActivity.this).load(item.imgpath).into(holder.image);
            holder.labels.setText(labels(item));
            holder.itemView.setOnClickListener(v -> open(item));
            holder.delete.setOnClickListener(v -> delete(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
