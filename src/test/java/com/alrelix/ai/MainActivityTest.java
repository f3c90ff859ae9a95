package com.alrelix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import host.ChatServer;
import host.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder disk = new TemporaryFolder();
    private File documents;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        ChatServer.start();
        documents = disk.newFolder("Documents");
        ExternalStorageProvider.register(disk.getRoot());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test public void startsOnTheChatAndSwitchesTabs() {
        assertNotNull(find("聚慧AI"));
        assertNotNull(find("对话"));
        View chatPane = (View) web().getParent();
        assertEquals(View.VISIBLE, chatPane.getVisibility());
        assertEquals("https://assistant.example/", shadowOf(web()).getLastLoadedUrl());
        tap("文件工作区");
        assertEquals(View.GONE, chatPane.getVisibility());
        assertTrue(find("工作区").isShown());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, chatPane.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test public void chatStaysOnItsSite() {
        WebViewClient client = shadowOf(web()).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://assistant.example/chat", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("http://assistant.example/", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://other.example/", true, true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/", view.getDataString());
        client.onReceivedError(web(), request("https://assistant.example/", true, false), null);
        TextView banner = find("未能连接聚慧AI。点此重试，也可以离线使用文件工作区。");
        assertEquals(View.VISIBLE, banner.getVisibility());
        web().loadUrl("about:blank");
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("https://assistant.example/", shadowOf(web()).getLastLoadedUrl());
    }

    @Test public void grantPersistsAndBadAnswersAreRefused() {
        assertEquals("尚未授权。请先选择本机文件夹。", text(after("当前目录")));
        grant("primary%3ADocuments", WRITE);
        assertEquals("Documents", text(after("当前目录")));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Documents", text(after("当前目录")));
        String refused = "请选择带读取和修改权限的本机普通文件夹，例如“文档”下的新建文件夹。";
        for (String tree : new String[] {"primary%3ADocuments%2FPhotos", "primary%3A", "primary%3AAndroid%2Fdata"}) {
            grant(tree, tree.endsWith("Photos") ? Intent.FLAG_GRANT_READ_URI_PERMISSION : WRITE);
            assertEquals(tree, refused, summary());
            assertEquals("Documents", text(after("当前目录")));
        }
    }

    @Test public void releaseForgetsTheFolder() throws Exception {
        grant("primary%3ADocuments", WRITE);
        tap("解除授权");
        confirm();
        assertEquals("尚未授权。请先选择本机文件夹。", text(after("当前目录")));
        assertEquals("授权已解除。", summary());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test public void createsAFileFromATypedCommand() throws Exception {
        grant("primary%3ADocuments", WRITE);
        assertEquals("已保存：计划.txt", run("新建 计划.txt 内容：第一版"));
        assertEquals("第一版", read("计划.txt"));
    }

    @Test public void manualFormMakesAFolder() throws Exception {
        grant("primary%3ADocuments", WRITE);
        choose(WorkspacePlan.Action.MKDIR);
        after("相对路径").setText("资料");
        tap("预览并执行");
        confirm();
        assertEquals("已创建文件夹：资料", summary());
        assertTrue(new File(documents, "资料").isDirectory());
    }

    @Test public void commandsAreParsedBeforeAnythingRuns() {
        tap("文件工作区");
        type("例如：帮我生成一份旅行计划 PPT", "清空 全部");
        tap("解析本地指令");
        assertEquals("未识别操作，请使用示例格式或手动选择操作", summary());
        type("例如：帮我生成一份旅行计划 PPT", "复制 a.txt -> b/a.txt");
        tap("解析本地指令");
        assertEquals("方案已填入下方。先选择目录，再点「预览并执行」；目前没有文件被操作。", summary());
        assertEquals(WorkspacePlan.Action.COPY, spinner().getSelectedItem());
        assertEquals("b/a.txt", text(after("目标相对路径")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void listsAndReadsFiles() throws Exception {
        write("a.txt", "你好");
        write("run.exe", "x");
        new File(documents, "sub").mkdir();
        grant("primary%3ADocuments", WRITE);
        assertEquals("文件   a.txt\n文件夹  sub\n", run("列出"));
        assertEquals("你好", run("读取 a.txt"));
        assertEquals("你好", text(after("文件正文")));
    }

    @Test public void editKeepsTheOldTextForRecovery() throws Exception {
        write("a.md", "旧");
        grant("primary%3ADocuments", WRITE);
        String kept = run("编辑 a.md 内容：新").split("原文可恢复：")[1];
        assertEquals("新", read("a.md"));
        assertTrue(kept, kept.matches("回收_聚慧_[0-9a-f]{8}_a\\.md"));
        assertEquals("旧", read(kept));
    }

    @Test public void renamesCopiesAndMoves() throws Exception {
        write("a.txt", "甲");
        new File(documents, "归档").mkdir();
        grant("primary%3ADocuments", WRITE);
        assertEquals("已改名：b.txt", run("改名 a.txt -> b.txt"));
        assertEquals("已复制：归档/c.txt", run("复制 b.txt -> 归档/c.txt"));
        assertEquals("已移动：d.txt", run("移动 b.txt -> d.txt"));
        String moved = run("移动 d.txt -> 归档/d.txt");
        assertTrue(moved, moved.startsWith("已移动：归档/d.txt\n源文件保留为：回收_聚慧_"));
        assertEquals("甲", read("归档/c.txt"));
        assertEquals("甲", read("归档/d.txt"));
        assertFalse(new File(documents, "d.txt").exists());
        assertEquals("甲", read(moved.split("源文件保留为：")[1]));
    }

    @Test public void trashesAndRestores() throws Exception {
        write("a.csv", "1,2");
        grant("primary%3ADocuments", WRITE);
        String recovery = run("删除 a.csv").split("\n")[1];
        assertFalse(new File(documents, "a.csv").exists());
        assertEquals("已恢复：a.csv", run("恢复 " + recovery));
        assertEquals("1,2", read("a.csv"));
    }

    @Test public void generatesAPresentationAndOpensFiles() throws Exception {
        write("a.pdf", "%PDF");
        grant("primary%3ADocuments", WRITE);
        assertEquals("已保存：计划.pptx", run("生成PPT 计划.pptx 内容：行程\n第一天"));
        assertTrue(read("计划.pptx").startsWith("PK"));
        tap("用 WPS 或其他应用打开");
        assertOpened("计划.pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        assertEquals("请选择支持此文件的应用。", run("打开 a.pdf"));
        assertOpened("a.pdf", "application/pdf");
    }

    @Test public void recreateKeepsTheFormAndTab() {
        tap("文件工作区");
        choose(WorkspacePlan.Action.COPY);
        type("例如：帮我生成一份旅行计划 PPT", "列出");
        after("相对路径").setText("a.txt");
        after("目标相对路径").setText("b/a.txt");
        activity = controller.recreate().get();
        assertTrue(find("文件工作区").isSelected());
        assertTrue(find("工作区").isShown());
        assertEquals(WorkspacePlan.Action.COPY, spinner().getSelectedItem());
        assertEquals("列出", text(find("例如：帮我生成一份旅行计划 PPT")));
        assertEquals("a.txt", text(after("相对路径")));
        assertEquals("b/a.txt", text(after("目标相对路径")));
    }

    @Test public void aiPlanRunsAfterPreview() throws Exception {
        grant("primary%3ADocuments", WRITE);
        assertEquals("已保存：ai.md", ask("{\"action\":\"create\",\"path\":\"ai.md\",\"content\":\"# 标题\"}"));
        assertEquals("# 标题", read("ai.md"));
    }

    @Test public void aiPlanWithoutAFolderFillsTheForm() throws Exception {
        tap("文件工作区");
        type("例如：帮我生成一份旅行计划 PPT", "```json\n{\"action\":\"mkdir\",\"path\":\"资料\"}\n```");
        tap("用 AI 拟方案");
        confirm();
        assertEquals("方案已填入下方。先选择目录，再点「预览并执行」；目前没有文件被操作。", summary());
        assertEquals("资料", text(after("相对路径")));
        assertFalse(new File(documents, "资料").exists());
    }

    @Test public void aiErrorsAreReported() throws Exception {
        grant("primary%3ADocuments", WRITE);
        tap("文件工作区");
        tap("用 AI 拟方案");
        assertEquals("请先输入你要做的事情。", summary());
        type("例如：帮我生成一份旅行计划 PPT", "帮我整理一下");
        tap("用 AI 拟方案");
        confirm();
        assertEquals("模型没有建议一个可执行操作，可改用本地操作", summary());
        type("例如：帮我生成一份旅行计划 PPT", "{\"action\":\"update\",\"path\":\"a.txt\",\"content\":\"x\"}");
        tap("用 AI 拟方案");
        confirm();
        assertEquals("请先读取原文并在本机确认完整正文，再选择编辑", summary());
    }

    private static final int WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    // The system picker's answer for a tree, with the given grants and a persistable one.
    private void grant(String tree, int flags) {
        tap("文件工作区");
        tap("选择目录");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Intent answer = new Intent().setData(Uri.parse("content://" + ExternalStorageProvider.AUTHORITY + "/tree/" + tree))
                .addFlags(flags | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, answer);
    }

    // A typed local command, confirmed in its preview; gives the result text.
    private String run(String command) throws InterruptedException {
        type("例如：帮我生成一份旅行计划 PPT", command);
        tap("解析本地指令");
        confirm();
        return summary();
    }

    // An instruction sent to the chat endpoint, and its plan confirmed in the preview.
    private String ask(String instruction) throws InterruptedException {
        type("例如：帮我生成一份旅行计划 PPT", instruction);
        tap("用 AI 拟方案");
        confirm();
        confirm();
        return summary();
    }

    private void assertOpened(String name, String mime) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(mime, view.getType());
        assertEquals("primary:Documents/" + name, android.provider.DocumentsContract.getDocumentId(view.getData()));
    }

    private void choose(WorkspacePlan.Action action) {
        spinner().setSelection(action.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(documents, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(documents, name).toPath()), StandardCharsets.UTF_8);
    }

    // Confirms the open dialog, then waits for the worker's job to finish on the main looper.
    private void confirm() throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button apply = find("预览并执行");
        for (int i = 0; i < 6000 && !apply.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String summary() {
        return text(after("操作结果"));
    }

    // The view just after a label in its section: the field or text that the label names.
    private TextView after(String label) {
        TextView named = find(label);
        ViewGroup section = (ViewGroup) named.getParent();
        return (TextView) section.getChildAt(section.indexOfChild(named) + 1);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void tap(String text) {
        assertTrue(text, find(text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String hint, String text) {
        find(hint).setText(text);
    }

    private WebView web() {
        return (WebView) first(activity.getWindow().getDecorView(), WebView.class, null);
    }

    private Spinner spinner() {
        return (Spinner) first(activity.getWindow().getDecorView(), Spinner.class, null);
    }

    @SuppressWarnings("unchecked")
    private <T extends TextView> T find(String text) {
        T found = (T) first(activity.getWindow().getDecorView(), TextView.class, text);
        assertNotNull(text, found);
        return found;
    }

    // Depth-first: the first view of the type whose text or hint is the given one.
    private static View first(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url, boolean main, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
