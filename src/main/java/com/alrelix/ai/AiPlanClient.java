/*
 * Turns a free-text user instruction into a WorkspacePlan by asking a remote chat endpoint for a
 * single JSON plan and then checking that reply. suggest validates the instruction, posts the
 * fixed prompt plus the instruction, reads a size-capped JSON envelope and hands its message text
 * to parse. parse accepts only one flat JSON object whose keys come from FIELDS and whose values
 * are strings. It maps action onto WorkspacePlan.Action, refuses UPDATE, and then builds the plan
 * with WorkspacePlan.of. No state is shared between calls, and every failure surfaces as an
 * exception.
 */
package com.alrelix.ai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AiPlanClient {
    private static final String ENDPOINT = "https://assistant.example/api/chat.php";
    /**
     * Tells the model to reply with one JSON object limited to workspace-relative file actions,
     * and to answer with action unsupported when unsure; the user's text is appended after the
     * trailing newline.
     */
    private static final String PROMPT =
            "把用户指令翻译为一个本地文件操作计划，只返回一个 JSON 对象。字段 action"
                    + "（list/read/create/update/mkdir/rename/copy/move/trash/restore/pptx/open）、"
                    + "path（工作区相对路径，列根目录用 .）、destination（仅移动、复制、改名）、"
                    + "content（仅文本写入或 PPTX，每页标题和正文换行，页间空行）。"
                    + "删除用 trash，可恢复，不允许绝对路径、上级路径、搜索网络或命令执行。"
                    + "新建文字或 PPT 可根据用户主题填 content；更新现有文档时只能用用户提供的"
                    + "完整正文，不能假装读取了文件。如果不明确或不能安全计划就返回 "
                    + "{\"action\":\"unsupported\",\"path\":\"\"}。用户原话：\n";
    /**
     * Whitelist used by parse: any other key in the model's object rejects the whole plan.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "action", "path", "destination", "content"));

    static WorkspacePlan suggest(String instruction) throws Exception {
        String input = instruction == null ? "" : instruction.trim();
        // Length is measured after trimming, in UTF-16 chars, so whitespace-only input counts as
        // empty.
        if (input.isEmpty() || input.length() > 2400) {
            throw WorkspacePlan.invalid("请填写 1–2400 字的操作指令");
        }
        JSONObject request = new JSONObject()
                .put("messages", new JSONArray().put(new JSONObject()
                        .put("role", "user")
                        .put("content", PROMPT + input)))
                .put("model_key", "deepseek-v4-flash")
                .put("thinking_strength", "none")
                .put("thinking", false)
                .put("search_enabled", false)
                .put("response_length", "standard");
        HttpsURLConnection conn =
                (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx reply falls into the non-2xx check below and fails.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(45000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
        // Uses the UTF-8 byte count rather than the string length, since Chinese text takes
        // several bytes per char.
        conn.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("聚慧AI没有返回方案（HTTP " + status + "），可改用本地指令");
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Cap the response body size
                while ((n = in.read(buffer)) != -1) {
                    // The check runs before writing, so exactly 120,000 bytes is accepted; with
                    // 118,000 buffered, a 4,096-byte read gives 122,096 and aborts.
                    if (data.size() + n > 120_000) {
                        throw new IOException("模型方案过长");
                    }
                    data.write(buffer, 0, n);
                }
                JSONObject response = new JSONObject(
                        new String(data.toByteArray(), StandardCharsets.UTF_8));
                // The envelope must carry ok set to true and a non-empty message string that holds
                // the plan.
                if (!response.optBoolean("ok")
                        || response.optString("message").isEmpty()) {
                    throw new IOException("聚慧AI没有生成可用方案，可改用本地指令");
                }
                return parse(response.getString("message"));
            }
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect();
        }
    }

    static WorkspacePlan parse(String result) throws Exception {
        String text = result.trim();
        // Strip a surrounding ```json fenced block
        if (text.startsWith("```json\n") && text.endsWith("\n```")) {
            // Removes the 8-char opener and the 4-char closer; a fence in any other form is left
            // in place and then fails to parse as one object.
            text = text.substring(8, text.length() - 4).trim();
        }
        if (text.length() > 70_000) {
            throw WorkspacePlan.invalid("方案过长");
        }
        JSONTokener tokenizer = new JSONTokener(text);
        // Malformed JSON makes the tokenizer throw here.
        Object parsed = tokenizer.nextValue();
        // Exactly one JSON object with nothing after it
        if (!(parsed instanceof JSONObject) || tokenizer.nextClean() != 0) {
            throw WorkspacePlan.invalid("只接受一个 JSON 操作");
        }
        JSONObject plan = (JSONObject) parsed;
        Iterator<String> i = plan.keys();
        while (i.hasNext()) {
            String key = i.next();
            // Values must be strings, so {"action":"list","path":1} is rejected.
            if (!FIELDS.contains(key) || !(plan.get(key) instanceof String)) {
                throw WorkspacePlan.invalid("方案格式不安全，未执行");
            }
        }
        WorkspacePlan.Action action;
        try {
            // Locale.ROOT keeps upper-casing independent of the device locale; a missing action,
            // or a name that valueOf rejects, lands in the catch.
            action = WorkspacePlan.Action.valueOf(
                    plan.getString("action").toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            throw WorkspacePlan.invalid("模型没有建议一个可执行操作，可改用本地操作");
        }
        // Updates are never planned from model output.
        if (action == WorkspacePlan.Action.UPDATE) {
            throw WorkspacePlan.invalid("请先读取原文并在本机确认完整正文，再选择编辑");
        }
        // A missing path makes getString throw outside the catch above; an absent destination or
        // content becomes an empty string.
        return WorkspacePlan.of(action, plan.getString("path"),
                plan.optString("destination"), plan.optString("content"));
    }
}
