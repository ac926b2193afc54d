/*
 * Plain holder for one question: its ids, subject, type, text, right answer, difficulty, knowledge
 * point, explanation, options and the user's answer. Two derived readers, isAnswered and
 * getContentTypeText, sit on top of the fields.
 */
package com.example.base;

import java.util.List;

/**
 * 题目实体类
 */
public class Question {
    private long detailId;
    private long goalId;
    private String subject;
    private String contentType;
    private String content;
    private String answer;
    private String difficulty;
    private String knowledgePoint;
    private String explanation;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show here.
     */
    private List<String> options;
    /**
     * Null until set. isAnswered treats null and whitespace alike.
     */
    private String userAnswer;

    // 是否已作答（答案不为空白）
    public boolean isAnswered() {
        // For example, null or "  " gives false, and " A " gives true.
        return userAnswer != null && !userAnswer.trim().isEmpty();
    }

    // 获取题型显示文本
    public String getContentTypeText() {
        // For example, null or "" gives "其他题型". " " is not empty, so it is returned as it is.
        return contentType == null || contentType.isEmpty() ? "其他题型" : contentType;
    }

    public long getDetailId() { return detailId; }
    public void setDetailId(long detailId) { this.detailId = detailId; }

    public void setGoalId(long goalId) { this.goalId = goalId; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public void setAnswer(String answer) { this.answer = answer; }

    public String getDifficulty() { return difficulty; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }

    public String getKnowledgePoint() { return knowledgePoint; }
    public void setKnowledgePoint(String knowledgePoint) { this.knowledgePoint = knowledgePoint; }

    public void setExplanation(String explanation) { this.explanation = explanation; }

    public List<String> getOptions() { return options; }
    public void setOptions(List<String> options) { this.options = options; }

    public String getUserAnswer() { return userAnswer; }
    public void setUserAnswer(String userAnswer) { this.userAnswer = userAnswer; }
}
