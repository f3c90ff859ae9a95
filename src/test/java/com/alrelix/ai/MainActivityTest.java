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
        View chatPane = web().getParent() instanceof View ? (View) web().getParent() : null;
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

    @Test public void createsAFileFromATypedCommand() throws Exception {
        grant();
        assertEquals("Documents", scopeText());
        tap("文件工作区");
        type("例如：帮我生成一份旅行计划 PPT", "新建 计划.txt 内容：第一版");
        tap("解析本地指令");
        confirm();
        assertEquals("第一版", new String(Files.readAllBytes(new File(documents, "计划.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("已保存：计划.txt", summary());
    }

    @Test public void aiPlansAFileThatRunsAfterPreview() throws Exception {
        grant();
        tap("文件工作区");
        type("例如：帮我生成一份旅行计划 PPT", "{\"action\":\"create\",\"path\":\"ai.md\",\"content\":\"# 标题\"}");
        tap("用 AI 拟方案");
        confirm();
        confirm();
        assertEquals("# 标题", new String(Files.readAllBytes(new File(documents, "ai.md").toPath()), StandardCharsets.UTF_8));
    }

    // The system picker's answer for Documents, with read, write and persistable grants.
    private void grant() {
        tap("选择目录");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Intent answer = new Intent().setData(Uri.parse("content://" + ExternalStorageProvider.AUTHORITY + "/tree/primary%3ADocuments"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, answer);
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

    private String scopeText() {
        ViewGroup section = (ViewGroup) find("当前目录").getParent();
        return ((TextView) section.getChildAt(1)).getText().toString();
    }

    private String summary() {
        ViewGroup section = (ViewGroup) find("操作结果").getParent();
        return ((TextView) section.getChildAt(1)).getText().toString();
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
