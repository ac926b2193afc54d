/*
 * Binds achievement records into card rows for a RecyclerView. onBindViewHolder derives the card
 * colour, icon tint, status label, date line and progress tint from the record's completion state
 * and percentage, and setAchievementIcon picks a drawable from the type string. updateData swaps
 * in a copy of a caller's list and redraws every row, while each holder looks up its row's views
 * once when the row is inflated.
 */
package com.example.base;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.AchievementViewHolder> {
    /**
     * Replaced wholesale by updateData; getItemCount and onBindViewHolder always read whichever
     * list is current.
     */
    private List<Achievement> achievements;
    private Context context;
    /**
     * Display pattern for the achieve date, shown to the minute in the default time zone; it
     * differs from the pattern Achievement uses to parse dates.
     */
    private SimpleDateFormat dateFormat;

    public AchievementAdapter(Context context, List<Achievement> achievements) {
        this.context = context;
        this.achievements = achievements;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    }

    @NonNull
    @Override
    public AchievementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_achievement, parent, false);
        return new AchievementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AchievementViewHolder holder, int position) {
        // Every view property below is set in both branches because holders are recycled and would
        // otherwise keep a previous row's state.
        Achievement achievement = achievements.get(position);

        // 设置基本信息
        holder.tvName.setText(achievement.getAchievementName());
        holder.tvDescription.setText(achievement.getDescription());
        holder.tvProgress.setText(achievement.getProgressText());

        // 设置进度条
        int progress = achievement.getCompletionPercentage();
        holder.progressBar.setProgress(progress);

        // 设置成就状态
        if (achievement.isCompleted()) {
            // 已完成的成就
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.achievement_completed_bg));
            // A null filter removes any gray filter a recycled holder still carries from an
            // unachieved row.
            holder.ivIcon.setColorFilter(null); // 彩色显示
            holder.tvStatus.setText("已获得");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.achievement_completed_text));
            holder.tvStatus.setVisibility(View.VISIBLE);

            // 显示获得时间
            if (achievement.getAchieveDate() != null) {
                holder.tvAchieveDate.setText("获得时间: " + dateFormat.format(achievement.getAchieveDate()));
                holder.tvAchieveDate.setVisibility(View.VISIBLE);
            } else {
                holder.tvAchieveDate.setVisibility(View.GONE);
            }
        } else {
            // 未完成的成就
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.achievement_uncompleted_bg));

            // 设置图标为灰色
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 makes the icon grayscale for unachieved records.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.ivIcon.setColorFilter(filter);

            // 根据进度设置状态
            if (achievement.isAlmostComplete()) {
                // The label is computed from the record's own progress, so it does not depend on
                // which server array the record came from.
                holder.tvStatus.setText("即将完成");
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.achievement_almost_text));
            } else {
                holder.tvStatus.setText("未获得");
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.achievement_uncompleted_text));
            }
            holder.tvStatus.setVisibility(View.VISIBLE);
            // Hides any date left over from a recycled completed row.
            holder.tvAchieveDate.setVisibility(View.GONE);
        }

        // 根据成就类型设置不同图标
        setAchievementIcon(holder.ivIcon, achievement.getAchievementType());

        // 设置进度条颜色
        if (achievement.isCompleted()) {
            // Same three-way split as the status label: completed first, then almost complete (at
            // least 80%), else uncompleted.
            holder.progressBar.setProgressTintList(ContextCompat.getColorStateList(context, R.color.achievement_completed_progress));
        } else if (achievement.isAlmostComplete()) {
            holder.progressBar.setProgressTintList(ContextCompat.getColorStateList(context, R.color.achievement_almost_progress));
        } else {
            holder.progressBar.setProgressTintList(ContextCompat.getColorStateList(context, R.color.achievement_uncompleted_progress));
        }
    }

    /**
     * Called after the colour filter is set; setImageResource keeps the ImageView's filter, so the
     * gray or full-colour state survives the icon change.
     */
    private void setAchievementIcon(ImageView imageView, String achievementType) {
        int iconResId;

        // Switching on a null string throws, so the type must be non-null; fromJson supplies an
        // empty string for a missing key, which falls to the default icon like any unknown type.
        switch (achievementType) {
            case "FIRST_GOAL":
                iconResId = R.drawable.ic_achievement_first_goal;
                break;
            case "STREAK_3_DAYS":
            case "STREAK_7_DAYS":
            case "STREAK_30_DAYS":
            case "STREAK_100_DAYS":
                iconResId = R.drawable.ic_achievement_streak;
                break;
            case "GOALS_10":
            case "GOALS_50":
            case "GOALS_100":
            case "GOALS_500":
                iconResId = R.drawable.ic_achievement_goals;
                break;
            case "STUDY_TIME_10H":
            case "STUDY_TIME_50H":
            case "STUDY_TIME_100H":
            case "STUDY_TIME_500H":
                iconResId = R.drawable.ic_achievement_time;
                break;
            case "ACCURACY_80":
            case "ACCURACY_90":
            case "ACCURACY_95":
            case "ACCURACY_100":
                iconResId = R.drawable.ic_achievement_accuracy;
                break;
            case "SPEED_RUNNER":
                iconResId = R.drawable.ic_achievement_speed;
                break;
            case "NIGHT_OWL":
                iconResId = R.drawable.ic_achievement_night_owl;
                break;
            case "EARLY_BIRD":
                iconResId = R.drawable.ic_achievement_early_bird;
                break;
            case "PERFECTIONIST":
                iconResId = R.drawable.ic_achievement_perfect;
                break;
            case "MATH_EXPERT":
            case "CHINESE_EXPERT":
            case "ENGLISH_EXPERT":
            case "PHYSICS_EXPERT":
            case "CHEMISTRY_EXPERT":
            case "BIOLOGY_EXPERT":
            case "HISTORY_EXPERT":
            case "GEOGRAPHY_EXPERT":
                iconResId = R.drawable.ic_achievement_expert;
                break;
            default:
                iconResId = R.drawable.ic_achievement_default;
                break;
        }

        imageView.setImageResource(iconResId);
    }

    @Override
    public int getItemCount() {
        return achievements.size();
    }

    public void updateData(List<Achievement> newAchievements) {
        // Holds a copy, since the caller refills its lists on another thread.
        this.achievements = new ArrayList<>(newAchievements);
        // Redraws every row since no per-item difference is computed.
        notifyDataSetChanged();
    }

    static class AchievementViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView ivIcon;
        TextView tvName, tvDescription, tvProgress, tvStatus, tvAchieveDate;
        ProgressBar progressBar;

        public AchievementViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated layout's root view must be a CardView or this cast fails.
            cardView = (CardView) itemView;
            ivIcon = itemView.findViewById(R.id.iv_achievement_icon);
            tvName = itemView.findViewById(R.id.tv_achievement_name);
            tvDescription = itemView.findViewById(R.id.tv_achievement_description);
            tvProgress = itemView.findViewById(R.id.tv_achievement_progress);
            tvStatus = itemView.findViewById(R.id.tv_achievement_status);
            tvAchieveDate = itemView.findViewById(R.id.tv_achieve_date);
            progressBar = itemView.findViewById(R.id.progress_achievement);
        }
    }
}
