/*
 * Binds a list of image sources to the rows of a RecyclerView, one page per row. Each string is
 * either an http address or base64 image data decoded in place by ImageCodec. An http address is
 * downloaded on the shared executor and the result is posted back to the row's image view. The
 * row's image view tag holds the path being shown, so a late download only lands on a row still
 * bound to that path. selectedIndex marks one row as selected, and the optional click listener
 * receives the position the row was bound with.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import base.app.util.ExecutorHolder;
import app.image.ImageCodec;
import app.res.ColorIds;
import app.res.LayoutIds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder>{
    public List<String> paths = new ArrayList<>();
    /**
     * Position drawn as selected; setSelectedIndex only stores it, so rows change only when they
     * are bound again.
     */
    public int selectedIndex = 0;

    public PhotoAdapter(Context context, List<String> paths) {
        this.paths = paths;
        this.context = context;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public Context context;
    /**
     * These three fields are shared by the whole adapter and overwritten on each bind or download,
     * so they describe the most recent one, not any particular row.
     */
    public String currentUrl = null;
    public Bitmap currentBitmap;
    public Boolean loadSucceeded = false;

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder,@SuppressLint("RecyclerView") int position) {
        currentUrl = paths.get(position);
        // The tag lets the download callback below tell whether this recycled holder was rebound
        // to another path before the download finished.
        holder.imageView.setTag(currentUrl);
        if (currentUrl.startsWith("http")) {
            // Downloaded off the UI thread; the picture is shown if the row still shows this path.
            String url = currentUrl;
            // Cleared so the setImageBitmap after the branch empties a recycled view until the
            // download arrives.
            currentBitmap = null;
            ExecutorHolder.getExecutor().submit(() -> {
                Bitmap bitmap = downloadBitmap(url);
                // post runs the result on the UI thread, so loadSucceeded is written there and
                // reflects whichever download finished last.
                holder.imageView.post(() -> {
                    loadSucceeded = bitmap != null;
                    if (url.equals(holder.imageView.getTag())) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                });
            });
        } else {
            // Any path not starting with "http" is treated as base64 image text.
            currentBitmap = ImageCodec.base64ToBitmap(currentUrl);
        }
        holder.imageView.setImageBitmap(currentBitmap);
        // The label is 1-based: position 0 yields "第1页".
        holder.pageLabel.setText("第" + (position + 1) + "页");
        // Both branches set every piece of selection state, so a recycled holder never keeps the
        // look of its previous row.
        if (selectedIndex == position) {
            holder.checkView.setSelected(true);
            holder.pageLabel.setTextColor(ColorIds.colorSelected);
            holder.container.setSelected(true);

        } else {
            holder.checkView.setSelected(false);
            holder.pageLabel.setTextColor(ColorIds.colorUnselected);
            holder.container.setSelected(false);
        }
        // The click handler captures the position at bind time. Rows bound before a listener is
        // set get no handler until they are bound again.
        if (itemClickListener != null) {
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the RecyclerView does not take part in its
        // layout parameters.
        View view = View.inflate(context, LayoutIds.itemLayout, null);
        return new PhotoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Runs on the executor thread. Any exception, including the IOException getInputStream throws
     * for an HTTP error status, gives null. decodeStream also gives null for bytes it cannot
     * decode. The finally block closes the stream and disconnects in every case.
     */
    private Bitmap downloadBitmap(String path) {
        Bitmap bitmap;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            Log.e("StudyPad", "exception", e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

}
