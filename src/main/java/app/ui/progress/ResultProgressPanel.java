/*
 * Shows a result summary: three circular progress rings for correct rate, finished count and time
 * spent, plus a RecyclerView of numbered dots, one per status string. bindProgress stores the
 * three rings, links each to its text view and starts their animations, so startAnimations depends
 * on it having run first. Each ring gets a listener that builds its label as the animation runs.
 * initDotList attaches a ResultAdapter that passes item clicks back as positions through
 * OnItemClickListener.
 */
package app.ui.progress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ImgRelation.CircleProgressView;

import lib.base.common.util.CommonUtils;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.IconIds;
import app.res.LayoutIds;
import app.res.ViewIds;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

/**
 * =================结果视图==================
 * 1. 三个圆形进度
 * 2. 结果圆点RV
 */
public class ResultProgressPanel {
    /**
     * Given to the adapter as its context, which it uses to load colors and drawables.
     */
    public Activity activity;
    /**
     * Used as the duration of all three ring animations; a change only affects later
     * startAnimations calls.
     */
    public int animationDuration = 2000; // 动画时长
    /**
     * These three are set by bindProgress and stay null until then.
     */
    public CircleProgressView firstProgress;
    public CircleProgressView secondProgress;
    public CircleProgressView thirdProgress;

    public ResultProgressPanel(Activity activity) {
        this.activity = activity;
    }

    public void hideView(ImageView view) {
        view.setVisibility(View.GONE);
    }

    /**
     * 初始化进度条
     * @param correctRate 正确率
     * @param finishCount 完成个数
     * @param costTimeMillis 耗时
     */
    public void bindProgress(float correctRate, int finishCount, long costTimeMillis,
                             CircleProgressView firstProgress, CircleProgressView secondProgress, CircleProgressView thirdProgress,
                             TextView tvCorrectRate, TextView tvFinishCount, TextView tvCostTime) {
        // The rings are kept in fields because startAnimations reads them from there, not from
        // arguments.
        this.firstProgress = firstProgress;
        this.secondProgress = secondProgress;
        this.thirdProgress = thirdProgress;
        firstProgress.setTextView(tvCorrectRate);
        secondProgress.setTextView(tvFinishCount);
        thirdProgress.setTextView(tvCostTime);
        startAnimations(correctRate, finishCount, costTimeMillis);
    }

    /**
     * Only the first ring animates to the given rate; the second and third always fill to 100, and
     * their labels carry the values instead.
     */
    public final void startAnimations(float correctRate, int finishCount, long costTimeMillis) {
        firstProgress.setProgressWithAnimation(correctRate, animationDuration);
        secondProgress.setProgressWithAnimation(100.0F,  animationDuration);
        thirdProgress.setProgressWithAnimation(100.0F,  animationDuration);
        firstProgress.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateTime, float totalTime) {
                // The label is the animated fraction times 100, truncated toward zero:
                // interpolatedTime 0.5, updateTime 80 and totalTime 100 give 0.5*80/100*100 = 40,
                // shown as 40%, and 40.9 would also show 40%.
                DecimalFormat df = new DecimalFormat("0");
                df.setRoundingMode(RoundingMode.DOWN);
                return df.format(interpolatedTime * updateTime / totalTime * 100.f) + "%";
            }

            // Left empty in all three listeners, so the ring paint is never altered.
            @Override
            public void howTiChangeProgressColor(Paint paint, float interpolatedTime, float updateTime, float totalTime) {
            }
        });
        secondProgress.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateTime, float totalTime) {
                // The count grows with interpolatedTime and uses DecimalFormat's default HALF_EVEN
                // rounding, unlike the first ring: finishCount 5 at 0.5 gives 2.5, shown as 2个,
                // while at 0.7 it gives 3.5, shown as 4个.
                DecimalFormat df = new DecimalFormat("0");
                return df.format(interpolatedTime * finishCount) + "个";
            }

            @Override
            public void howTiChangeProgressColor(Paint paint, float interpolatedTime, float updateTime, float totalTime) {
            }
        });
        thirdProgress.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateTime, float totalTime) {
                // The time label ignores animation progress and always shows the full formatted
                // duration.
                return CommonUtils.formatDuration(costTimeMillis);
            }

            @Override
            public void howTiChangeProgressColor(Paint paint, float interpolatedTime, float updateTime, float totalTime) {
            }
        });
    }

    /**
     * 初始化圆点RV
     */
    public void initDotList(RecyclerView rvCicles, List<String> dataList, OnItemClickListener onItemClickListener) {
        // A new adapter is made on each call; it keeps dataList itself, not a copy, so size and
        // entries are read from it at bind time.
        ResultAdapter resultAdapter = new ResultAdapter(activity, dataList, onItemClickListener);
        rvCicles.setAdapter(resultAdapter);
    }

    /**
     * =================RV==================
     */
    public static class ResultViewHolder extends RecyclerView.ViewHolder{
        public TextView numberText;
        public ImageView pendingIcon;
        public ImageView statusIcon;

        public ResultViewHolder(View itemView) {
            super(itemView);
            // The three views are looked up once per holder and reused on every bind.
            numberText = itemView.findViewById(ViewIds.numberText);
            pendingIcon = itemView.findViewById(ViewIds.pendingIcon);
            statusIcon = itemView.findViewById(ViewIds.statusIcon);
        }
    }    public static class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        /**
         * Each entry is a status string; a null or empty one gives a blank dot.
         */
        public final List<String> items;
        public final Context context;
        public final OnItemClickListener listener;

        public ResultAdapter(Context context, List<String> items, OnItemClickListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.resultItem, parent, false);
            return new ResultViewHolder(view);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(ResultViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Dots are numbered from 1, so position 0 shows 1.
            String item = items.get(position);
            // An empty or null entry shows no number, background, icon or click listener, and
            // clears anything a recycled holder kept from its last bind.
            if (!TextUtils.isEmpty(item)) {
                holder.numberText.setText(String.valueOf(position + 1));

                // OK and OKANDERROR get their own colors and icons, ERROR_NOANSWER shows the
                // pending icon with error colors, and any other non-empty string takes the default
                // error styling; where default sits in the switch does not change which case
                // matches.
                switch (item) {
                    case "OK":
                        holder.pendingIcon.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.numberText.setTextColor(context.getColor(ColorIds.ok));
                        holder.numberText.setBackground(context.getDrawable(DrawableIds.okBackground));
                        holder.statusIcon.setImageDrawable(context.getDrawable(IconIds.ok));
                        break;
                    case "OKANDERROR":
                        holder.pendingIcon.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.numberText.setTextColor(context.getColor(ColorIds.okAndError));
                        holder.numberText.setBackground(context.getDrawable(DrawableIds.okAndErrorBackground));
                        holder.statusIcon.setImageDrawable(context.getDrawable(IconIds.okAndError));
                        break;
                    default:
                        holder.pendingIcon.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.numberText.setTextColor(context.getColor(ColorIds.error));
                        holder.numberText.setBackground(context.getDrawable(DrawableIds.errorBackground));
                        holder.statusIcon.setImageDrawable(context.getDrawable(IconIds.error));
                        break;
                    // The status icon keeps its previous drawable here because it is hidden.
                    case "ERROR_NOANSWER":
                        holder.pendingIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.numberText.setTextColor(context.getColor(ColorIds.error));
                        holder.numberText.setBackground(context.getDrawable(DrawableIds.errorBackground));
                        break;
                    }

                // 点击事件
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onRvItemClick(position);
                    }
                });
            } else {
                holder.numberText.setText("");
                holder.numberText.setBackground(null);
                holder.pendingIcon.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // The count is the list size, blank entries included.
            return items.size();
        }
    }

    /**
     * Receives the 0-based adapter position of the tapped dot, not the number shown on it.
     */
    public interface OnItemClickListener {
        void onRvItemClick(int position);
    }
}
