/*
 * Shows a grid of bitmaps taken from BitmapCache and lets the user trim it down to a chosen
 * subset. onCreate inflates the layout and initview wires the views, loads the list into bitmaps
 * and attaches PhotoAdapter, which shows that list four per row. Tapping the edit button enters
 * edit mode, where tapping a picture toggles it in selectedBitmaps. Tapping the button again
 * replaces bitmaps with the selected pictures. onPause writes bitmaps back to BitmapCache, so the
 * cache holds the trimmed list after this screen.
 */
package com.ralvirix.camera.customCamera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutIds;
import app.res.ViewIds;
import app.image.BitmapCache;
import lib.base.common.util.CommonUtils;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MulCorrectResult extends AppCompatActivity {
    /**
     * Shared by the adapter and the labels: it decides whether select boxes are shown and whether
     * tapping a picture does anything.
     */
    public Boolean editMode = false;
    public RelativeLayout backLayout;
    public RecyclerView recyclerView;
    public TextView titleView;
    public RelativeLayout toggleLayout;
    public TextView editButton;
    public MulCorrectResult.PhotoAdapter adapter;
    public int screenWidth;
    public List<Bitmap> bitmaps = new ArrayList();
    /**
     * Keyed by adapter position, so each entry names a slot in bitmaps; it is replaced with an
     * empty map each time edit mode is left.
     */
    public Map<Integer, Bitmap> selectedBitmaps = new HashMap();

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onClick(View view) {

            int viewId = view.getId();
            if (viewId == ViewIds.backLayout) {
                goBack();
            } else if (viewId == ViewIds.editButton) {
                // Leaving edit mode keeps only the selected pictures
                if (editMode) {
                    // The kept list is built in the order the map's keys iterate; if nothing was
                    // selected it becomes empty and the grid shows no pictures.
                    bitmaps = new ArrayList<>();
                    for (Integer key : selectedBitmaps.keySet()) {
                        bitmaps.add(selectedBitmaps.get(key));
                    }
                    selectedBitmaps = new HashMap<>();
                }
                editMode = !editMode;
                // Redraws every cell so that the select boxes appear or hide to match the new
                // mode.
                adapter.notifyDataSetChanged();
                updateLabels();

            }
        }
    };


    public final void goBack() {
        finish();
    }

    public final void initview() {
        bitmaps = BitmapCache.getBitmapList();
        this.editButton = findViewById(ViewIds.editButton);
        this.editButton.setOnClickListener(this.clickListener);
        this.toggleLayout = findViewById(ViewIds.toggleLayout);
        this.toggleLayout.setOnClickListener(this.clickListener);
        this.backLayout = findViewById(ViewIds.backLayout);
        this.backLayout.setOnClickListener(this.clickListener);
        this.titleView = findViewById(ViewIds.titleText);
        adapter = new MulCorrectResult.PhotoAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        this.recyclerView =findViewById(ViewIds.recyclerView);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        screenWidth = CommonUtils.getScreenWidth(getBaseContext());
        updateLabels();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMulCorrectResult);
        // initview looks up views by id, so it must run after setContentView.
        initview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event closes the screen; repeats from a held key fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so only the trim made when edit mode was last left is stored;
        // selections still pending in edit mode are not applied.
        BitmapCache.setBitmapList(bitmaps);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView selectBox;

        public PhotoViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(ViewIds.itemImage);
            this.selectBox = view.findViewById(ViewIds.selectBox);
        }
    }


    public class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {
        @Override
        public void onBindViewHolder(PhotoViewHolder holder, final int position) {
            Bitmap bitmap = bitmaps.get(position);
            RelativeLayout.LayoutParams relLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Margins scale with screen width: on a 1080 px wide screen both are 1080 / 30 = 36
            // px, and the picture below is 1080 / 3 = 360 px tall.
            relLp.topMargin = screenWidth / 30;
            relLp.rightMargin = screenWidth / 30;
            relLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.selectBox.setLayoutParams(relLp);
            if (editMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
            }
            // Cells are recycled, so each bind resets the selected state from the map rather than
            // keeping the state of an earlier item.
            if (selectedBitmaps.containsKey(position)) {
                holder.selectBox.setSelected(true);
            } else {
                holder.selectBox.setSelected(false);
            }
            holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth / 3));
            holder.imageView.setImageBitmap(bitmap);
            holder.imageView.setOnClickListener(v -> toggleSelection(holder, position, v));
        }

        private void toggleSelection(PhotoViewHolder holder, int position, View v) {
            if (!editMode) {
                return;
            }
            // The box's selected state and the map entry are flipped together, which keeps the box
            // in step with selectedBitmaps.
            if (holder.selectBox.isSelected()) {
                holder.selectBox.setSelected(false);
                selectedBitmaps.remove(position);
            } else {
                holder.selectBox.setSelected(true);
                selectedBitmaps.put(position, bitmaps.get(position));
            }
        }

        @Override
        public MulCorrectResult.PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item root's layout params are not applied;
            // onBindViewHolder sets the sizes explicitly instead.
            @SuppressLint("InflateParams") View itemView = View.inflate(MulCorrectResult.this, LayoutIds.itemPhoto, null);

            return new MulCorrectResult.PhotoViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return bitmaps.size();
        }
    }

    public final void updateLabels() {
        if (!editMode) {
            // The count is the current list size, which drops after edit mode is left with fewer
            // pictures selected.
            titleView.setText("显示所有批改内容 (" + bitmaps.size() + ")");
            editButton.setText("编辑");
        } else {
            titleView.setText("选中要批改的内容 (" + bitmaps.size() + ")");
            editButton.setText("完成");

        }
    }
}
