/*
 * Looks up the four child views of a photo row by id once, when the holder is created, so
 * PhotoAdapter can bind them without searching the row again.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.res.ViewIds;

public class PhotoViewHolder extends RecyclerView.ViewHolder {
    public RoundedImageView imageView;
    public ImageView checkView;
    public RelativeLayout container;
    public TextView pageLabel;

    public PhotoViewHolder(@NonNull View itemView) {
        super(itemView);
        // The image view is cast to the rounded image type, so a row layout whose image id names
        // another view type fails here with ClassCastException.
        imageView = (RoundedImageView)itemView.findViewById(ViewIds.image);
        checkView = itemView.findViewById(ViewIds.check);
        container = itemView.findViewById(ViewIds.container);
        pageLabel = itemView.findViewById(ViewIds.pageLabel);
    }
}
