// Stand-in for the app's backend, which this project does not have: a small HTTP server that
// answers every call the app makes (see ../shared/API.md), with its state in memory. The app
// reaches it through the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort), so it takes
// absolute-form request lines and routes by path alone. What only an AI service could do —
// writing questions and chat replies — it does plainly from the request.
package com.example.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each request through the synchronized handle, which parses the query and JSON body for
 * route. route tries method and path patterns in order, and is() leaves its matcher in field m for
 * id(), so id() is only valid right after a matching is(). A null answer becomes an empty 404; any
 * other answer, fail() results included, goes out as HTTP 200 with its own code in the JSON. All
 * state lives in memory, and users, goals, questions and reports take their ids from the one
 * counter nextId. Goal status, statistics and achievements are worked out from the stored answers
 * on each read, while each submitted answer rebuilds its goal's report.
 */
public class StubServer {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] WEEKDAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private static final String LETTERS = "ABCD";

    static class User { long id; String username, password, grade = ""; }
    static class Goal {
        long id, userId; String type, content, difficulty; int total; Integer estimatedTime;
        boolean started; LocalDateTime startTime;
    }
    static class Question {
        long id, goalId; String subject, type, content, answer, difficulty, knowledgePoint, explanation;
        List<String> options;
    }
    static class Answer { long userId, goalId, contentId; String userAnswer; boolean correct; int duration; LocalDateTime time; }
    static class Report { long id, goalId, userId; LocalDateTime time; double accuracy; int duration, quantity; String knowledge, difficulty; }
    static class Message { long userId; int type; String content; LocalDateTime time; }

    private final HttpServer server;
    private long nextId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Goal> goals = new LinkedHashMap<>();
    private final Map<Long, Question> questions = new LinkedHashMap<>();
    private final List<Answer> answers = new ArrayList<>();
    private final Map<Long, Report> reports = new LinkedHashMap<>();  // by goal
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, JSONObject> settings = new HashMap<>();
    private final Map<String, LocalDateTime> achieveDates = new HashMap<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public StubServer start() { server.start(); return this; }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Stand-in backend listening on 127.0.0.1:" + stub.port());
    }

    // ---- HTTP plumbing ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        Object answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException e) {
            answer = fail(400, "请求格式错误");
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (answer != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "成功").put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).put("data", JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Matcher m;

    private boolean is(String method, String actual, String pattern, String path) {
        if (!method.equals(actual)) return false;
        m = Pattern.compile(pattern).matcher(path);
        return m.matches();
    }

    private long id(int group) { return Long.parseLong(m.group(group)); }

    /** The answer to one call, or null for a path the API does not have. */
    private Object route(String method, String path, Map<String, String> q, JSONObject body) throws JSONException {
        if (is("POST", method, "/api/users/register", path)) return register(body);
        if (is("POST", method, "/api/users/login", path)) return login(body);
        if (is("GET", method, "/api/users/(\\d+)", path)) return user(id(1));
        if (is("PUT", method, "/api/users/(\\d+)", path)) return updateUser(id(1), body);
        if (is("POST", method, "/api/goals", path)) return createGoal(body);
        if (is("POST", method, "/api/coze/generate-questions", path)) return generate(body);
        if (is("GET", method, "/api/goals/(\\d+)", path)) return goals.containsKey(id(1)) ? ok(goalJson(goals.get(id(1)))) : fail(404, "目标不存在");
        if (is("DELETE", method, "/api/goals/(\\d+)", path)) return deleteGoal(id(1));
        if (is("POST", method, "/api/goals/(\\d+)/start", path)) return startGoal(id(1));
        if (is("GET", method, "/api/goals/user/(\\d+)/today", path)) return ok(goalsBetween(id(1), LocalDate.now(), LocalDate.now()));
        if (is("GET", method, "/api/goals/user/(\\d+)/week/(-?\\d+)", path)) {
            LocalDate monday = monday(LocalDate.now()).plusWeeks(Long.parseLong(m.group(2)));
            return ok(goalsBetween(id(1), monday, monday.plusDays(6)));
        }
        if (is("GET", method, "/api/goals/user/(\\d+)/daterange", path))
            return ok(goalsBetween(id(1), LocalDate.parse(q.get("startDate")), LocalDate.parse(q.get("endDate"))));
        if (is("GET", method, "/api/goals/user/(\\d+)/statistics", path)) return statistics(id(1));
        if (is("GET", method, "/api/ai/questions/(\\d+)", path)) return ok(questionsJson(id(1)));
        if (is("POST", method, "/api/user-answers/submit", path)) return submit(body);
        if (is("GET", method, "/api/user-answers/user/(\\d+)/goal/(\\d+)", path)) return ok(answerRecords(id(1), id(2)));
        if (is("GET", method, "/api/study-reports/latest", path)) return latestReport(Long.parseLong(q.getOrDefault("userId", "-1")));
        if (is("GET", method, "/api/study-reports/user/(\\d+)", path)) return ok(reportsJson(id(1)));
        if (is("POST", method, "/api/ai/chat", path)) return chat(body);
        if (is("GET", method, "/api/ai/chat/history/(\\d+)", path)) return ok(history(id(1), 0));
        if (is("GET", method, "/api/ai/chat/history/(\\d+)/date", path)) return chatByDay(id(1), q.getOrDefault("date", "today"));
        if (is("GET", method, "/api/settings/user/(\\d+)", path))
            return new JSONObject().put("success", true).put("data", settingsOf(id(1)));
        if (is("PUT", method, "/api/settings/user/(\\d+)", path)) return saveSettings(id(1), body);
        if (is("GET", method, "/api/study-stats/user/(\\d+)/current", path)) return stats(id(1), LocalDate.now(), false);
        if (is("GET", method, "/api/study-stats/user/(\\d+)/by-date", path)) return stats(id(1), LocalDate.parse(q.get("date")), true);
        if (is("GET", method, "/api/achievements/user/(\\d+)", path)) return achievements(id(1));
        return null;
    }

    // ---- users ----

    private User byName(String username) {
        return users.values().stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String username = body.optString("username", "").trim();
        if (username.isEmpty() || body.optString("password", "").isEmpty()) return fail(400, "用户名和密码不能为空");
        if (byName(username) != null) return fail(400, "用户名已存在");
        User user = new User();
        user.id = nextId++;
        user.username = username;
        user.password = body.getString("password");
        user.grade = body.optString("grade", "");
        users.put(user.id, user);
        return ok(userJson(user));
    }

    private JSONObject login(JSONObject body) throws JSONException {
        User user = byName(body.optString("username", "").trim());
        if (user == null || !user.password.equals(body.optString("password", ""))) return fail(401, "用户名或密码错误");
        return ok(new JSONObject().put("userId", user.id).put("username", user.username).put("grade", user.grade));
    }

    private JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("userId", user.id).put("username", user.username).put("grade", user.grade).put("avatarUrl", "");
    }

    private JSONObject user(long userId) throws JSONException {
        User user = users.get(userId);
        return user == null ? fail(404, "用户不存在") : ok(userJson(user));
    }

    private JSONObject updateUser(long userId, JSONObject body) throws JSONException {
        User user = users.get(userId);
        if (user == null) return fail(404, "用户不存在");
        String username = body.optString("username", user.username).trim();
        User other = byName(username);
        if (username.isEmpty() || (other != null && other != user)) return fail(400, "用户名已存在");
        user.username = username;
        user.grade = body.optString("grade", user.grade);
        return ok(userJson(user));
    }

    // ---- goals ----

    private static LocalDate monday(LocalDate day) {
        return day.minusDays(day.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue());
    }

    private static JSONArray timeArray(LocalDateTime t) {
        return new JSONArray().put(t.getYear()).put(t.getMonthValue()).put(t.getDayOfMonth())
                .put(t.getHour()).put(t.getMinute()).put(t.getSecond());
    }

    private List<Question> questionsOf(long goalId) {
        List<Question> list = new ArrayList<>();
        for (Question question : questions.values()) if (question.goalId == goalId) list.add(question);
        return list;
    }

    private int answeredCount(Goal goal) {
        return (int) answers.stream().filter(a -> a.goalId == goal.id).count();
    }

    /** 0 not started, 1 in progress, 2 every question answered, 3 an earlier day's goal left undone. */
    private int status(Goal goal) {
        List<Question> list = questionsOf(goal.id);
        int answered = answeredCount(goal);
        if (!list.isEmpty() && answered >= list.size()) return 2;
        if (goal.startTime.toLocalDate().isBefore(LocalDate.now())) return 3;
        return goal.started || answered > 0 ? 1 : 0;
    }

    private JSONObject goalJson(Goal goal) throws JSONException {
        return new JSONObject().put("goalId", goal.id).put("userId", goal.userId).put("goalType", goal.type)
                .put("goalContent", goal.content).put("difficulty", goal.difficulty).put("totalQuantity", goal.total)
                .put("completedQuantity", answeredCount(goal))
                .put("estimatedTime", goal.estimatedTime == null ? JSONObject.NULL : goal.estimatedTime)
                .put("status", status(goal)).put("startTime", timeArray(goal.startTime));
    }

    private JSONObject createGoal(JSONObject body) throws JSONException {
        if (!users.containsKey(body.optLong("userId"))) return fail(400, "用户不存在");
        Goal goal = new Goal();
        goal.id = nextId++;
        goal.userId = body.getLong("userId");
        goal.type = body.optString("goalType", "选择题");
        goal.content = body.optString("goalContent", "");
        goal.difficulty = body.optString("difficulty", "中等");
        goal.total = body.optInt("totalQuantity", 1);
        goal.estimatedTime = body.has("estimatedTime") && !body.isNull("estimatedTime") ? body.getInt("estimatedTime") : null;
        goal.startTime = body.has("startTime") ? LocalDateTime.parse(body.getString("startTime"), ISO) : LocalDateTime.now();
        goals.put(goal.id, goal);
        return ok(goalJson(goal));
    }

    private JSONObject deleteGoal(long goalId) throws JSONException {
        if (goals.remove(goalId) == null) return fail(404, "目标不存在");
        questions.values().removeIf(question -> question.goalId == goalId);
        answers.removeIf(a -> a.goalId == goalId);
        reports.remove(goalId);
        return ok(null);
    }

    private JSONObject startGoal(long goalId) throws JSONException {
        Goal goal = goals.get(goalId);
        if (goal == null) return fail(404, "目标不存在");
        goal.started = true;
        goal.startTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        return ok(goalJson(goal));
    }

    private JSONArray goalsBetween(long userId, LocalDate from, LocalDate to) throws JSONException {
        JSONArray list = new JSONArray();
        for (Goal goal : goals.values()) {
            LocalDate day = goal.startTime.toLocalDate();
            if (goal.userId == userId && !day.isBefore(from) && !day.isAfter(to)) list.put(goalJson(goal));
        }
        return list;
    }

    private JSONObject statistics(long userId) throws JSONException {
        int total = 0, completed = 0;
        for (Goal goal : goals.values()) {
            if (goal.userId != userId) continue;
            total++;
            if (status(goal) == 2) completed++;
        }
        double rate = total == 0 ? 0 : Math.round(completed * 1000.0 / total) / 10.0;
        return ok(new JSONObject().put("totalGoals", total).put("completedGoals", completed).put("completionRate", rate));
    }

    // ---- questions ----

    private JSONObject generate(JSONObject body) throws JSONException {
        Goal goal = goals.get(body.optLong("goalId"));
        String point = body.optString("knowledgePoint", "").trim();
        if (goal == null) return new JSONObject().put("success", false).put("message", "目标不存在");
        if (!point.codePoints().anyMatch(c -> Character.isLetter(c)
                || Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
            return new JSONObject().put("success", false).put("message", "知识点不合规");
        }
        questions.values().removeIf(question -> question.goalId == goal.id);
        String type = body.optString("type", goal.type);
        String difficulty = body.optString("difficulty", goal.difficulty);
        int[] chars = point.codePoints().toArray();
        JSONArray made = new JSONArray();
        for (int i = 1; i <= Math.max(1, body.optInt("totalQuantity", goal.total)); i++) {
            Question question = new Question();
            question.id = nextId++;
            question.goalId = goal.id;
            question.subject = point;
            question.type = type;
            question.difficulty = difficulty;
            question.knowledgePoint = point;
            if ("选择题".equals(type)) {
                int right = (i - 1) % LETTERS.length();
                question.options = new ArrayList<>();
                for (int j = 0; j < LETTERS.length(); j++) {
                    question.options.add(LETTERS.charAt(j) + ". " + (j == right
                            ? "关于" + point + "的正确说法" + i : "关于" + point + "的错误说法" + i + "-" + (j + 1)));
                }
                question.answer = String.valueOf(LETTERS.charAt(right));
                question.content = "第" + i + "题（" + difficulty + "）：下列关于「" + point + "」的说法中，哪一项是正确的？";
                question.explanation = "选项" + question.answer + "是关于" + point + "的正确说法" + i + "，其余选项都不正确。";
            } else {
                int position = (i - 1) % chars.length;
                question.answer = new String(chars, position, 1);
                question.content = "第" + i + "题（" + difficulty + "）：「" + point + "」中的第" + (position + 1) + "个字是____。";
                question.explanation = "「" + point + "」的第" + (position + 1) + "个字是「" + question.answer + "」。";
            }
            questions.put(question.id, question);
            made.put(questionJson(question));
        }
        return new JSONObject().put("success", true).put("questions", made);
    }

    private JSONObject questionJson(Question question) throws JSONException {
        return new JSONObject().put("detailId", question.id).put("goalId", question.goalId).put("subject", question.subject)
                .put("contentType", question.type).put("content", question.content).put("answer", question.answer)
                .put("difficulty", question.difficulty).put("knowledgePoint", question.knowledgePoint)
                .put("explanation", question.explanation)
                .put("options", question.options == null ? JSONObject.NULL : new JSONArray(question.options));
    }

    private JSONArray questionsJson(long goalId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Question question : questionsOf(goalId)) list.put(questionJson(question));
        return list;
    }

    // ---- answers and reports ----

    private JSONObject submit(JSONObject body) throws JSONException {
        Question question = questions.get(body.optLong("contentId"));
        Goal goal = goals.get(body.optLong("goalId"));
        if (question == null || goal == null || question.goalId != goal.id) return fail(404, "题目不存在");
        long userId = body.getLong("userId");
        answers.removeIf(a -> a.contentId == question.id && a.userId == userId);
        Answer answer = new Answer();
        answer.userId = userId;
        answer.goalId = goal.id;
        answer.contentId = question.id;
        answer.userAnswer = body.optString("userAnswer", "").trim();
        answer.correct = answer.userAnswer.equalsIgnoreCase(question.answer);
        answer.duration = Math.max(0, body.optInt("answerDuration", 0));
        answer.time = LocalDateTime.now();
        answers.add(answer);
        rebuildReport(goal, userId);
        return ok(new JSONObject().put("isCorrect", answer.correct ? 1 : 0));
    }

    private void rebuildReport(Goal goal, long userId) throws JSONException {
        Report report = reports.computeIfAbsent(goal.id, k -> new Report());
        if (report.id == 0) report.id = nextId++;
        report.goalId = goal.id;
        report.userId = userId;
        report.time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        JSONObject knowledge = new JSONObject(), difficulty = new JSONObject();
        int correct = 0, duration = 0, count = 0;
        for (Answer a : answers) {
            if (a.goalId != goal.id) continue;
            Question question = questions.get(a.contentId);
            count++;
            correct += a.correct ? 1 : 0;
            duration += a.duration;
            knowledge.put(question.knowledgePoint, knowledge.optInt(question.knowledgePoint) + 1);
            difficulty.put(question.difficulty, difficulty.optInt(question.difficulty) + 1);
        }
        report.quantity = count;
        report.duration = duration;
        report.accuracy = count == 0 ? 0 : Math.round(correct * 10000.0 / count) / 100.0;
        report.knowledge = knowledge.toString();
        report.difficulty = difficulty.toString();
    }

    private JSONArray answerRecords(long userId, long goalId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Answer a : answers) {
            if (a.userId != userId || a.goalId != goalId) continue;
            Question question = questions.get(a.contentId);
            list.put(new JSONObject().put("contentId", a.contentId).put("userAnswer", a.userAnswer)
                    .put("isCorrect", a.correct ? 1 : 0).put("questionContent", question.content)
                    .put("correctAnswer", question.answer)
                    .put("options", question.options == null ? JSONObject.NULL : new JSONArray(question.options).toString())
                    .put("difficulty", question.difficulty).put("explanation", question.explanation)
                    .put("answerDuration", a.duration));
        }
        return list;
    }

    private List<Report> reportsOf(long userId) {
        List<Report> list = new ArrayList<>();
        for (Report report : reports.values()) if (report.userId == userId) list.add(report);
        list.sort(Comparator.comparing((Report r) -> r.time).thenComparing(r -> r.id).reversed());
        return list;
    }

    private JSONObject reportJson(Report report) throws JSONException {
        return new JSONObject().put("reportId", report.id).put("goalId", report.goalId).put("userId", report.userId)
                .put("generateTime", timeArray(report.time)).put("accuracy", report.accuracy)
                .put("totalDuration", report.duration).put("totalQuantity", report.quantity)
                .put("knowledgeAnalysis", report.knowledge).put("difficultyAnalysis", report.difficulty);
    }

    private JSONObject latestReport(long userId) throws JSONException {
        List<Report> list = reportsOf(userId);
        return list.isEmpty() ? fail(404, "暂无学习报告") : ok(reportJson(list.get(0)));
    }

    private JSONArray reportsJson(long userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Report report : reportsOf(userId)) list.put(reportJson(report));
        return list;
    }

    // ---- chat ----

    private JSONObject chat(JSONObject body) throws JSONException {
        String content = body.optString("content", "").trim();
        if (content.isEmpty()) return fail(400, "消息内容不能为空");
        long userId = body.getLong("userId");
        if (!users.containsKey(userId)) return fail(404, "用户不存在");
        String reply = "关于「" + content + "」：先弄清它的基本概念，再做几道相关练习，把不会的地方记下来逐一复习。";
        for (String[] pair : new String[][]{{"0", content}, {"1", reply}}) {
            Message message = new Message();
            message.userId = userId;
            message.type = Integer.parseInt(pair[0]);
            message.content = pair[1];
            message.time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            messages.add(message);
        }
        return ok(new JSONObject().put("content", reply));
    }

    /** The messages of one day, newest first. */
    private JSONArray history(long userId, int daysAgo) throws JSONException {
        LocalDate day = LocalDate.now().minusDays(daysAgo);
        JSONArray list = new JSONArray();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (message.userId == userId && message.time.toLocalDate().equals(day)) {
                list.put(new JSONObject().put("type", message.type).put("content", message.content)
                        .put("timestamp", timeArray(message.time)));
            }
        }
        return list;
    }

    private JSONObject chatByDay(long userId, String date) throws JSONException {
        Matcher days = Pattern.compile("([1-7])daysAgo").matcher(date);
        int daysAgo = "today".equals(date) ? 0 : "yesterday".equals(date) ? 1 : "dayBefore".equals(date) ? 2
                : days.matches() ? Integer.parseInt(days.group(1)) : -1;
        return daysAgo < 0 ? fail(400, "日期参数错误") : ok(history(userId, daysAgo));
    }

    // ---- settings ----

    private JSONObject settingsOf(long userId) throws JSONException {
        JSONObject saved = settings.get(userId);
        return saved != null ? saved : new JSONObject().put("studyReminderEnabled", true).put("focusModeEnabled", true)
                .put("dataSyncEnabled", false).put("privacyProtectionEnabled", true)
                .put("nightModeEnabled", false).put("reminderTime", "09:00");
    }

    private JSONObject saveSettings(long userId, JSONObject body) throws JSONException {
        JSONObject saved = settingsOf(userId);
        for (String key : new String[]{"studyReminderEnabled", "focusModeEnabled", "dataSyncEnabled",
                "privacyProtectionEnabled", "nightModeEnabled", "reminderTime"}) {
            if (body.has(key)) saved.put(key, body.get(key));
        }
        settings.put(userId, saved);
        return new JSONObject().put("success", true);
    }

    // ---- study statistics and achievements ----

    private boolean studied(long userId, LocalDate day) {
        return answers.stream().anyMatch(a -> a.userId == userId && a.time.toLocalDate().equals(day));
    }

    /** Consecutive days with study, ending today (or yesterday when today has none yet). */
    private int streak(long userId) {
        LocalDate day = LocalDate.now();
        if (!studied(userId, day)) day = day.minusDays(1);
        int streak = 0;
        while (studied(userId, day)) {
            streak++;
            day = day.minusDays(1);
        }
        return streak;
    }

    private JSONObject stats(long userId, LocalDate date, boolean refuseEmptyWeek) throws JSONException {
        LocalDate monday = monday(date);
        double[] seconds = new double[7];
        Map<String, Integer> subjects = new LinkedHashMap<>();
        boolean any = false;
        for (Answer a : answers) {
            long offset = Duration.between(monday.atStartOfDay(), a.time).toDays();
            if (a.userId != userId || a.time.isBefore(monday.atStartOfDay()) || offset > 6) continue;
            any = true;
            seconds[(int) offset] += a.duration;
            subjects.merge(questions.get(a.contentId).subject, a.duration, Integer::sum);
        }
        if (refuseEmptyWeek && !any) return fail(500, "该周未进行学习");
        JSONObject hours = new JSONObject(), minutes = new JSONObject();
        for (int i = 0; i < 7; i++) hours.put(WEEKDAYS[i], Math.round(seconds[i] / 36.0) / 100.0);
        for (Map.Entry<String, Integer> entry : subjects.entrySet()) minutes.put(entry.getKey(), Math.round(entry.getValue() / 60.0));
        int completed = 0;
        for (Goal goal : goals.values()) {
            LocalDate day = goal.startTime.toLocalDate();
            if (goal.userId == userId && !day.isBefore(monday) && !day.isAfter(monday.plusDays(6)) && status(goal) == 2) completed++;
        }
        return ok(new JSONObject().put("dailyStudyHours", hours.toString()).put("subjectStudyDuration", minutes.toString())
                .put("completedGoals", completed).put("streakDays", streak(userId)));
    }

    private JSONObject achievements(long userId) throws JSONException {
        long goalCount = goals.values().stream().filter(g -> g.userId == userId).count();
        long completed = goals.values().stream().filter(g -> g.userId == userId && status(g) == 2).count();
        List<Answer> mine = new ArrayList<>();
        for (Answer a : answers) if (a.userId == userId) mine.add(a);
        int hours = mine.stream().mapToInt(a -> a.duration).sum() / 3600;
        int accuracy = mine.isEmpty() ? 0 : (int) (mine.stream().filter(a -> a.correct).count() * 100 / mine.size());
        Object[][] kinds = {
                {"FIRST_GOAL", "初出茅庐", "创建第一个学习目标", (int) goalCount, 1},
                {"STREAK_3_DAYS", "坚持不懈", "连续学习3天", streak(userId), 3},
                {"GOALS_10", "目标达人", "完成10个学习目标", (int) completed, 10},
                {"STUDY_TIME_10H", "勤学苦练", "累计学习10小时", hours, 10},
                {"ACCURACY_80", "精益求精", "答题正确率达到80%", accuracy, 80},
        };
        JSONArray achieved = new JSONArray(), unachieved = new JSONArray(), almost = new JSONArray();
        String now = LocalDateTime.now().format(ISO);
        for (int i = 0; i < kinds.length; i++) {
            String type = (String) kinds[i][0];
            int progress = (Integer) kinds[i][3], target = (Integer) kinds[i][4];
            boolean done = progress >= target;
            if (done) achieveDates.putIfAbsent(userId + type, LocalDateTime.now());
            JSONObject json = new JSONObject().put("achievementId", userId * 100 + i + 1).put("userId", userId)
                    .put("achievementType", type).put("achievementName", kinds[i][1]).put("description", kinds[i][2])
                    .put("iconResource", "ic_achievement_" + type.toLowerCase()).put("isAchieved", done ? 1 : 0)
                    .put("achieveDate", done ? achieveDates.get(userId + type).format(ISO) : JSONObject.NULL)
                    .put("currentProgress", progress).put("targetValue", target)
                    .put("createTime", now).put("updateTime", now);
            (done ? achieved : unachieved).put(json);
            if (!done && progress * 100 / target >= 80) almost.put(json);
        }
        return ok(new JSONObject().put("achieved", achieved).put("unachieved", unachieved).put("almostComplete", almost));
    }
}
