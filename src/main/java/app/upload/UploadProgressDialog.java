/*
 * An upload progress dialog with a progress bar and a close icon, shown near the left edge or
 * centred, with no dimming behind it. Its views are built in onCreate, which Android runs on the
 * first show(). progressBar and closeButton stay null until then, so the setters and
 * showUploadingHint must be called only after the dialog has been shown. show() hides the close
 * icon each time, and showUploadingHint reveals it so the user can dismiss the dialog.
 */
package app.upload;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import edu.zenveza.shared.AttendanceProgressBar;

import lib.base.common.util.CommonUtils;

import app.res.LayoutIds;
import app.res.ViewIds;

public class UploadProgressDialog extends Dialog implements View.OnClickListener {

    public View contentView;
    public AttendanceProgressBar progressBar;
    public ImageView closeButton;
    /**
     * Read only in applyWindowLayout during onCreate, so setCentered takes effect only before the
     * first show().
     */
    public boolean centered = false;
    public Context context;

    public UploadProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    //显示失败提示，并允许关闭
    public void showUploadingHint() {
        closeButton.setVisibility(View.VISIBLE);
        progressBar.setTxt1("网络不稳定,努力上传中");
    }

    @SuppressLint("InflateParams")
    public final void initViews() {
        contentView = View.inflate(getContext(), LayoutIds.dialog_upload_progress, null);
        progressBar = contentView.findViewById(ViewIds.progress_bar);
        closeButton = contentView.findViewById(ViewIds.iv_close);
        // The dialog handles the close click itself; onClick matches the id and dismisses.
        closeButton.setOnClickListener(this);

    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    public final void applyWindowLayout() {
        Window window = getWindow();
        if (window != null) {
            if (centered) {
                window.setGravity(Gravity.CENTER);
            } else {
                window.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                // 左边留一些边距
                WindowManager.LayoutParams params = window.getAttributes();

                // Example: a 1080 px wide screen gives params.x = 54, a 5% gap from the left edge.
                int currentWidth = CommonUtils.getScreenWidth(context);
                int leftMargin = (int) (currentWidth * 0.05);
                params.x = leftMargin;
                window.setAttributes(params);

            }

            // No dimming and a transparent window background, so only the inflated layout shows
            // over the screen.
            window.setDimAmount(0.0f);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        setCanceledOnTouchOutside(false);
    }

    public void setHintText(String text) {
        progressBar.setTxt1(text);
        progressBar.invalidate();
    }

    public void setCentered(Boolean centered) {
        this.centered = centered;
    }

    public void setProgress(int i) {
        progressBar.setProgress(i);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.iv_close) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before setContentView because it creates contentView.
        applyWindowLayout();
        initViews();
        // Size is taken from the screen: on a 1080x2340 screen the content is 324x936 px.
        setContentView(contentView, new ViewGroup.LayoutParams((int) (CommonUtils.getScreenWidth(context) * 0.3), (int) (CommonUtils.getScreenHeight(context) * 0.4)));


    }

    @Override
    public void show() {
        super.show();
        // Hidden on every show, so a close icon revealed by showUploadingHint does not carry over
        // to the next showing.
        closeButton.setVisibility(View.INVISIBLE);
    }

}
