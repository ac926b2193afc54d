/*
 * Holds one user's achievement record as parsed from a JSON object, plus the derived progress
 * values the list screen uses. fromJson fills every field, using defaults for missing keys, and
 * parses three timestamps. getCompletionPercentage feeds isAlmostComplete, which also relies on
 * isCompleted, to classify the record, and getProgressText gives the raw counts. Equality and
 * hashing use only achievementId, so two records with the same id compare equal whatever their
 * progress.
 */
package com.example.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成就实体类
 */
public class Achievement {
    /**
     * Sole field used by equals and hashCode; two records with null ids also compare equal.
     */
    private Long achievementId;
    private Long userId;
    private String achievementType;
    private String achievementName;
    private String description;
    private String iconResource;
    /**
     * Only 1 counts as achieved in isCompleted; any other value, including unexpected ones, reads
     * as not achieved.
     */
    private int isAchieved;
    private Date achieveDate;
    private int currentProgress;
    /**
     * Divisor for the completion percentage; fromJson defaults it to 1 when the key is absent.
     */
    private int targetValue;
    private Date createTime;
    private Date updateTime;

    // 默认构造函数
    public Achievement() {}

    // 全参构造函数
    public Achievement(Long achievementId, Long userId, String achievementType,
                      String achievementName, String description, String iconResource,
                      int isAchieved, Date achieveDate, int currentProgress,
                      int targetValue, Date createTime, Date updateTime) {
        this.achievementId = achievementId;
        this.userId = userId;
        this.achievementType = achievementType;
        this.achievementName = achievementName;
        this.description = description;
        this.iconResource = iconResource;
        this.isAchieved = isAchieved;
        this.achieveDate = achieveDate;
        this.currentProgress = currentProgress;
        this.targetValue = targetValue;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    // 从JSON创建Achievement对象
    public static Achievement fromJson(JSONObject json) throws JSONException {
        Achievement achievement = new Achievement();
        // Missing keys fall back to the given defaults instead of throwing, so a sparse object
        // still yields a record.
        achievement.achievementId = json.optLong("achievementId", 0L);
        achievement.userId = json.optLong("userId", 0L);
        achievement.achievementType = json.optString("achievementType", "");
        achievement.achievementName = json.optString("achievementName", "");
        achievement.description = json.optString("description", "");
        achievement.iconResource = json.optString("iconResource", "");
        achievement.isAchieved = json.optInt("isAchieved", 0);
        achievement.currentProgress = json.optInt("currentProgress", 0);
        // Defaulting to 1 keeps a missing target from giving a zero divisor; a progress of 0 then
        // shows as 0/1 and 0%.
        achievement.targetValue = json.optInt("targetValue", 1);

        // The pattern has no zone or fraction, so text is read in the device's default time zone,
        // and parse(String) need not consume the whole string, so trailing text such as fractional
        // seconds is ignored.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        // An absent key, the literal text null or an empty string all leave the field null;
        // unparseable text also leaves it null instead of failing the whole record.
        String achieveDateStr = json.optString("achieveDate", null);
        if (achieveDateStr != null && !achieveDateStr.equals("null") && !achieveDateStr.isEmpty()) {
            try {
                achievement.achieveDate = dateFormat.parse(achieveDateStr);
            } catch (ParseException e) {
                achievement.achieveDate = null;
            }
        }

        // Same rules as achieveDate: absent, null text, empty or unparseable all leave the field
        // null.
        String createTimeStr = json.optString("createTime", null);
        if (createTimeStr != null && !createTimeStr.equals("null") && !createTimeStr.isEmpty()) {
            try {
                achievement.createTime = dateFormat.parse(createTimeStr);
            } catch (ParseException e) {
                achievement.createTime = null;
            }
        }

        // Same rules as achieveDate apply to updateTime.
        String updateTimeStr = json.optString("updateTime", null);
        if (updateTimeStr != null && !updateTimeStr.equals("null") && !updateTimeStr.isEmpty()) {
            try {
                achievement.updateTime = dateFormat.parse(updateTimeStr);
            } catch (ParseException e) {
                achievement.updateTime = null;
            }
        }

        return achievement;
    }
    // 获取完成百分比
    public int getCompletionPercentage() {
        // Zero or negative targets report 0% rather than dividing by zero.
        if (targetValue <= 0) return 0;
        // Integer division truncates and the result is capped at 100: 7 of 9 gives 700/9 = 77,
        // while 12 of 10 gives 120 and is capped to 100.
        return Math.min(100, (currentProgress * 100) / targetValue);
    }

    // 是否已完成
    public boolean isCompleted() {
        return isAchieved == 1;
    }

    // 是否即将完成（未完成且进度达到80%）
    public boolean isAlmostComplete() {
        // Achieved records never qualify; 8 of 10 gives 80 and counts, 7 of 9 gives 77 and does
        // not.
        return !isCompleted() && getCompletionPercentage() >= 80;
    }

    // 获取显示格式的进度文本
    public String getProgressText() {
        return currentProgress + "/" + targetValue;
    }

    // Getter和Setter方法
    public Long getAchievementId() { return achievementId; }
    public void setAchievementId(Long achievementId) { this.achievementId = achievementId; }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }

    public String getAchievementType() { return achievementType; }
    public void setAchievementType(String achievementType) { this.achievementType = achievementType; }

    public String getAchievementName() { return achievementName; }
    public void setAchievementName(String achievementName) { this.achievementName = achievementName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getIconResource() { return iconResource; }
    public void setIconResource(String iconResource) { this.iconResource = iconResource; }

    public int getIsAchieved() { return isAchieved; }
    public void setIsAchieved(int isAchieved) { this.isAchieved = isAchieved; }

    public Date getAchieveDate() { return achieveDate; }
    public void setAchieveDate(Date achieveDate) { this.achieveDate = achieveDate; }

    public int getCurrentProgress() { return currentProgress; }
    public void setCurrentProgress(int currentProgress) { this.currentProgress = currentProgress; }

    public int getTargetValue() { return targetValue; }
    public void setTargetValue(int targetValue) { this.targetValue = targetValue; }

    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }

    public Date getUpdateTime() { return updateTime; }
    public void setUpdateTime(Date updateTime) { this.updateTime = updateTime; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Achievement that = (Achievement) obj;
        // Comparing ids only is what lets the activity's contains check drop duplicate entries by
        // id.
        return Objects.equals(achievementId, that.achievementId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent for
        // hash-based collections.
        return Objects.hash(achievementId);
    }

    @Override
    public String toString() {
        return "Achievement{" +
                "achievementId=" + achievementId +
                ", achievementName='" + achievementName + '\'' +
                ", isAchieved=" + isAchieved +
                ", currentProgress=" + currentProgress +
                ", targetValue=" + targetValue +
                '}';
    }
}
