/*
 * Holds one study report's values as received and turns them into display forms. The two analysis
 * fields are stored as JSON object text and parsed on demand into name-to-count maps; duration and
 * accuracy get formatted string getters. Fields are nullable wrappers, and each helper returns a
 * default for null or empty input instead of throwing.
 */
package com.example.base;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyReport {
    private Long reportId;
    private Long goalId;
    private Long userId;
    private String generateTime;
    /**
     * Kept as BigDecimal; only getFormattedAccuracy reduces it to an integer.
     */
    private BigDecimal accuracy;
    private Integer totalDuration;
    private Integer totalQuantity;
    private String knowledgeAnalysis;
    private String difficultyAnalysis;

    // 构造函数
    public StudyReport() {}

    public StudyReport(Long reportId, Long goalId, Long userId, String generateTime,
                       BigDecimal accuracy, Integer totalDuration, Integer totalQuantity,
                       String knowledgeAnalysis, String difficultyAnalysis) {
        this.reportId = reportId;
        this.goalId = goalId;
        this.userId = userId;
        this.generateTime = generateTime;
        this.accuracy = accuracy;
        this.totalDuration = totalDuration;
        this.totalQuantity = totalQuantity;
        this.knowledgeAnalysis = knowledgeAnalysis;
        this.difficultyAnalysis = difficultyAnalysis;
    }

    // Getter和Setter方法
    public Long getReportId() { return reportId; }
    public void setReportId(Long reportId) { this.reportId = reportId; }

    public Long getGoalId() { return goalId; }
    public void setGoalId(Long goalId) { this.goalId = goalId; }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }

    public String getGenerateTime() { return generateTime; }
    public void setGenerateTime(String generateTime) { this.generateTime = generateTime; }

    public BigDecimal getAccuracy() { return accuracy; }
    public void setAccuracy(BigDecimal accuracy) { this.accuracy = accuracy; }

    public Integer getTotalDuration() { return totalDuration; }
    public void setTotalDuration(Integer totalDuration) { this.totalDuration = totalDuration; }

    public Integer getTotalQuantity() { return totalQuantity; }
    public void setTotalQuantity(Integer totalQuantity) { this.totalQuantity = totalQuantity; }

    public String getKnowledgeAnalysis() { return knowledgeAnalysis; }
    public void setKnowledgeAnalysis(String knowledgeAnalysis) { this.knowledgeAnalysis = knowledgeAnalysis; }

    public String getDifficultyAnalysis() { return difficultyAnalysis; }
    public void setDifficultyAnalysis(String difficultyAnalysis) { this.difficultyAnalysis = difficultyAnalysis; }

    // 解析知识点分析JSON
    public Map<String, Integer> parseKnowledgeAnalysis() {
        // Text such as {"a":3,"b":5} becomes a map a→3, b→5; null or blank text gives an empty
        // map, and HashMap keeps no key order.
        Map<String, Integer> knowledgeMap = new HashMap<>();
        if (knowledgeAnalysis == null || knowledgeAnalysis.trim().isEmpty()) {
            return knowledgeMap;
        }

        try {
            JSONObject jsonObject = new JSONObject(knowledgeAnalysis);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getInt throws on a value it cannot read as an int; the catch then returns the
                // entries already added, so the map can be partial.
                knowledgeMap.put(key, jsonObject.getInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return knowledgeMap;
    }

    // 解析难度分析JSON
    public Map<String, Integer> parseDifficultyAnalysis() {
        // Same rules as parseKnowledgeAnalysis, applied to the difficulty text: empty map for null
        // or blank, partial map if a value is not an int.
        Map<String, Integer> difficultyMap = new HashMap<>();
        if (difficultyAnalysis == null || difficultyAnalysis.trim().isEmpty()) {
            return difficultyMap;
        }

        try {
            JSONObject jsonObject = new JSONObject(difficultyAnalysis);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                difficultyMap.put(key, jsonObject.getInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return difficultyMap;
    }

    // 获取格式化的总时长
    public String getFormattedTotalDuration() {
        // Seconds are split into minutes and remainder: 125 gives "2分钟5秒", 120 gives "2分钟", 59
        // gives "59秒"; null, zero or negative gives "0分钟".
        if (totalDuration == null || totalDuration <= 0) {
            return "0分钟";
        }

        int minutes = totalDuration / 60;
        int seconds = totalDuration % 60;

        if (minutes > 0) {
            return minutes + "分钟" + (seconds > 0 ? seconds + "秒" : "");
        } else {
            return seconds + "秒";
        }
    }

    // 获取格式化的准确率
    public String getFormattedAccuracy() {
        if (accuracy == null) {
            return "0%";
        }
        // intValue truncates rather than rounds, so 87.9 shows as "87%".
        return accuracy.intValue() + "%";
    }
}
