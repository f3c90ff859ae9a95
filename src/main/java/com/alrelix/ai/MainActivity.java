/*
 * Builds the whole interface in code: a header with two tabs that switch between an embedded web
 * chat held to one HTTPS site and a scrolling workspace that runs file actions inside a folder
 * tree the user granted. Workspace actions arrive as WorkspacePlan values from local parsing, from
 * AiPlanClient on a single background worker, or from the manual fields. Every plan passes a
 * confirmation dialog before SafWorkspace applies it on the worker against the granted tree. The
 * tree URI is kept in private preferences and is checked against the persisted URI grants at
 * startup and before each action, while a busy flag disables the action buttons so only one job
 * runs at a time.
 */
package com.alrelix.ai;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * HOME is loaded on a fresh start and on retry; PREF_TREE is the preference key for the
     * granted tree URI, stored as a string and parsed again in onCreate.
     */
    private static final String HOME = "https://assistant.example/", PREF_TREE = "workspace_tree";
    /**
     * Request code that onActivityResult checks so that only the folder picker's answer is
     * handled.
     */
    private static final int PICK_TREE = 42;
    /**
     * One thread, so AI requests and file actions run one after another; onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WebView chat;
    private FrameLayout chatPane;
    private ScrollView workspace;
    private TextView scope, webIssue, destinationLabel, bodyLabel, summary;
    private Spinner mode;
    private EditText command, path, destination, body;
    private Button tabChat, tabFiles, choose, release, parse, ai, apply, openResult;
    /**
     * Null means no folder is granted; it is set only after the URI passes
     * SafWorkspace.isValidTree and a read+write permission check.
     */
    private Uri tree;
    /**
     * Last finished SafWorkspace result, used by openResult; report clears it, so the open button
     * only acts on the result that was just shown.
     */
    private SafWorkspace.Result result;
    private boolean busy, filesActive;
    /**
     * Filled once by initColors from the night-mode setting at creation; every view helper reads
     * these, so they must be set before any view is built.
     */
    private int background, panel, border, ink, muted, accent, accentInk, accentBack;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must run before any view is created, because label, button, section and round read the
        // color fields.
        initColors();
        SharedPreferences store = getPreferences(MODE_PRIVATE);
        String stored = store.getString(PREF_TREE, "");
        // A stored grant is reused only if it is still a valid tree and still carries persisted
        // read and write permission; otherwise the key is removed so a stale URI is not tried
        // again on later starts.
        if (stored != null && !stored.isEmpty()) {
            Uri savedTree = Uri.parse(stored);
            if (SafWorkspace.isValidTree(savedTree) && permission(savedTree)) tree = savedTree;
            else store.edit().remove(PREF_TREE).apply();
        }
        LinearLayout root = column();
        root.setBackgroundColor(background);
        // Insets are wired before setContentView so the first layout pass already gets system-bar
        // padding.
        configureInsets(root);
        setContentView(root);
        LinearLayout header = column();
        header.setBackgroundColor(panel);
        header.setPadding(dp(16), dp(7), dp(16), dp(9));
        LinearLayout identity = row();
        identity.setGravity(Gravity.CENTER_VERTICAL);
        TextView mark = label("聚", 18, true, Color.WHITE);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(round(night() ? 0xFF305CAA : 0xFF1E4790, 11, 0));
        identity.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = label("聚慧AI", 21, true, ink);
        // Width 0 with weight 1 lets the title take all the row space left after the 36dp mark.
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleLayout.setMarginStart(dp(10));
        identity.addView(title, titleLayout);
        header.addView(identity);
        LinearLayout nav = row();
        tabChat = button("对话", () -> showFiles(false), false);
        tabFiles = button("文件工作区", () -> showFiles(true), false);
        weighted(nav, tabChat, tabFiles);
        LinearLayout.LayoutParams navLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        navLayout.topMargin = dp(9);
        header.addView(nav, navLayout);
        root.addView(header);
        View line = new View(this);
        line.setBackgroundColor(border);
        root.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        FrameLayout content = new FrameLayout(this);
        // Height 0 with weight 1 makes the content area fill everything below the header and
        // divider.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Chat and workspace share one FrameLayout; showFiles only toggles which one is visible,
        // so neither is rebuilt when switching tabs.
        makeChat(content, saved);
        makeWorkspace(content);
        // Form fields are restored after both panes exist; a missing "mode" key yields position 0
        // and a missing "path" falls back to ".".
        if (saved != null) {
            mode.setSelection(saved.getInt("mode"));
            command.setText(saved.getString("command", ""));
            path.setText(saved.getString("path", "."));
            destination.setText(saved.getString("destination", ""));
            body.setText(saved.getString("body", ""));
        }
        updateState();
        // updateState runs first so the scope text and button states are correct before the
        // restored tab is shown.
        showFiles(saved != null && saved.getBoolean("files"));
        // From API 33 back gestures go through this callback; older versions reach the same back()
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    /**
     * Pads the root so content clears the status bar, navigation bar, display cutout and keyboard.
     */
    private void configureInsets(View root) {
        getWindow().setStatusBarColor(panel);
        getWindow().setNavigationBarColor(background);
        // Light-bar flags are set only in day mode, when the status bar uses the white panel color
        // and needs dark icons.
        root.setSystemUiVisibility(night() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root.setOnApplyWindowInsetsListener((view, value) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = value.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = value.getInsets(WindowInsets.Type.ime());
                // Bottom padding is the larger of the bar inset and the keyboard inset, e.g. 48px
                // of bars and 900px of keyboard give 900px, so the input fields stay above the
                // keyboard.
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            } else view.setPadding(value.getSystemWindowInsetLeft(), value.getSystemWindowInsetTop(), value.getSystemWindowInsetRight(), value.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so child views can still see them.
            return value;
        });
    }

    private void makeChat(FrameLayout content, Bundle saved) {
        chatPane = new FrameLayout(this);
        chat = new WebView(this);
        chat.setBackgroundColor(background);
        WebSettings settings = chat.getSettings();
        // JavaScript and DOM storage are on for the chat page, while file and content access,
        // pop-up windows and mixed HTTP content are all off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Third-party cookies are refused for this WebView, so only the page's own site keeps
        // cookies here.
        CookieManager.getInstance().setAcceptThirdPartyCookies(chat, false);
        chat.setWebChromeClient(new WebChromeClient() {
            // Every page request for device resources such as camera or microphone is denied
            // without asking the user.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        chat.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads go ahead only for the home site; returning true cancels any other
                // subframe load.
                if (!request.isForMainFrame()) return !site(request.getUrl());
                Uri value = request.getUrl();
                // Top-level navigation within the home site stays in the WebView; every other
                // main-frame URL is cancelled in the view below.
                if (site(value)) return false;
                // Foreign HTTPS links open externally only when the user tapped them.
                if ("https".equals(value.getScheme()) && request.hasGesture())
                    try { startActivity(new Intent(Intent.ACTION_VIEW, value)); } catch (ActivityNotFoundException ignored) { }
                return true;
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load; the retry banner appears only when the
                // failing URL belongs to the home site.
                handler.cancel();
                if (site(Uri.parse(error.getUrl()))) webIssue.setVisibility(View.VISIBLE);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the banner, so a broken image or script on the
                // page does not.
                if (request.isForMainFrame()) webIssue.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                String current = view.getUrl();
                // If the WebView ends up on a URL outside the site by any route, the banner is
                // shown so the user can return to HOME.
                if (current != null && !site(Uri.parse(current))) webIssue.setVisibility(View.VISIBLE);
            }
        });
        chatPane.addView(chat, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        webIssue = label("未能连接聚慧AI。点此重试，也可以离线使用文件工作区。", 14, true, accentInk);
        webIssue.setBackground(round(accentBack, 12, border));
        webIssue.setPadding(dp(15), dp(12), dp(15), dp(12));
        webIssue.setMinHeight(dp(48));
        // Tapping the banner hides it and loads HOME again.
        webIssue.setOnClickListener(view -> { webIssue.setVisibility(View.GONE); chat.loadUrl(HOME); });
        webIssue.setVisibility(View.GONE);
        FrameLayout.LayoutParams notice = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        notice.setMargins(dp(12), dp(12), dp(12), dp(12));
        chatPane.addView(webIssue, notice);
        content.addView(chatPane, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A missing "web" bundle is replaced by an empty one so restoreState always gets an
        // argument; when restoring gives back null, the home page is loaded instead.
        if (saved == null || chat.restoreState(saved.getBundle("web") == null ? new Bundle() : saved.getBundle("web")) == null) chat.loadUrl(HOME);
    }

    // Only the home site over plain HTTPS on the default port, without user info, counts as in-app.
    private static boolean site(Uri value) {
        // getPort returns -1 when the URL names no port, so both the implicit and an explicit 443
        // pass, while 8443 or any user-info part fails.
        return "https".equals(value.getScheme()) && "assistant.example".equals(value.getHost()) && value.getUserInfo() == null &&
                (value.getPort() == -1 || value.getPort() == 443);
    }

    /**
     * Builds the workspace pane: folder access, command entry, manual action form and result area,
     * stacked in a scroll view.
     */
    private void makeWorkspace(FrameLayout content) {
        workspace = new ScrollView(this);
        workspace.setFillViewport(true);
        workspace.setClipToPadding(false);
        FrameLayout outer = new FrameLayout(this);
        LinearLayout page = column();
        // Side padding keeps the content near 760dp wide on large screens: a 1000dp screen gives
        // (1000-760)/2 = 120dp per side, and a 400dp screen gives a negative value, so 16dp is
        // used.
        int side = Math.max(16, (getResources().getConfiguration().screenWidthDp - 760) / 2);
        page.setPadding(dp(side), dp(17), dp(side), dp(24));
        outer.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        workspace.addView(outer, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(workspace, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page.addView(label("工作区", 29, true, ink));
        spaced(page, label("在你选定的文件夹内预览、确认并处理文件。网页对话无法访问这里。", 14, false, muted), 4);
        LinearLayout access = section();
        access.addView(label("当前目录", 15, true, ink));
        scope = label("", 14, false, muted);
        spaced(access, scope, 5);
        LinearLayout accessButtons = row();
        choose = button("选择目录", this::chooseDirectory, true);
        release = button("解除授权", this::confirmRelease, false);
        weighted(accessButtons, choose, release);
        spaced(access, accessButtons, 10);
        spaced(page, access, 14);
        LinearLayout askSection = section();
        askSection.addView(label("交给工作区", 16, true, ink));
        spaced(askSection, label("可以写「新建 计划.txt 内容：第一版」，或让聚慧AI理解自然语言。", 13, false, muted), 5);
        // Two visible lines and at most 2400 characters; the length filter in entry enforces the
        // cap.
        command = entry("例如：帮我生成一份旅行计划 PPT", 2, 2400);
        spaced(askSection, command, 9);
        LinearLayout askButtons = row();
        parse = button("解析本地指令", this::parseLocal, false);
        ai = button("用 AI 拟方案", this::confirmAi, true);
        weighted(askButtons, parse, ai);
        spaced(askSection, askButtons, 9);
        spaced(askSection, label("线上拟方案只发送你输入的指令，不会读取文件内容。", 12, false, muted), 7);
        spaced(page, askSection, 13);
        LinearLayout manualSection = section();
        manualSection.addView(label("手动操作", 16, true, ink));
        mode = new Spinner(this, Spinner.MODE_DROPDOWN);
        // The spinner lists Action values in enum order, so a position equals the ordinal; suggest
        // and the listener below rely on this.
        ArrayAdapter<WorkspacePlan.Action> actions = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, WorkspacePlan.Action.values());
        actions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mode.setAdapter(actions);
        mode.setMinimumHeight(dp(49));
        mode.setTooltipText("文件操作类型");
        spaced(manualSection, mode, 5);
        spaced(manualSection, label("相对路径", 13, true, ink), 8);
        path = entry("例：资料/计划.txt；根目录填 .", 1, 650);
        path.setText(".");
        spaced(manualSection, path, 4);
        destinationLabel = label("目标相对路径", 13, true, ink);
        spaced(manualSection, destinationLabel, 9);
        destination = entry("例：归档/计划.txt", 1, 650);
        spaced(manualSection, destination, 4);
        bodyLabel = label("文件正文", 13, true, ink);
        spaced(manualSection, bodyLabel, 9);
        body = entry("输入正文", 4, 64000);
        spaced(manualSection, body, 4);
        apply = button("预览并执行", this::previewManual, true);
        spaced(manualSection, apply, 10);
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                // Converts the selected position back to an Action through the same enum order the
                // adapter uses.
                WorkspacePlan.Action value = WorkspacePlan.Action.values()[selected];
                // Destination and body fields, with their labels, are shown only for actions that
                // use them; hidden fields keep their text.
                int needsTarget = WorkspacePlan.needsDestination(value) ? View.VISIBLE : View.GONE;
                int needsBody = WorkspacePlan.needsContent(value) ? View.VISIBLE : View.GONE;
                destination.setVisibility(needsTarget); destinationLabel.setVisibility(needsTarget);
                body.setVisibility(needsBody); bodyLabel.setVisibility(needsBody);
                body.setHint(value == WorkspacePlan.Action.PPTX ? "每页首行为标题；页与页之间空一行" : "输入完整正文");
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        spaced(page, manualSection, 13);
        LinearLayout resultSection = section();
        resultSection.addView(label("操作结果", 16, true, ink));
        summary = label("暂无操作。", 14, false, muted);
        // The summary can be selected and copied, and as a polite live region its changes are
        // announced by screen readers.
        summary.setTextIsSelectable(true);
        summary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        spaced(resultSection, summary, 6);
        openResult = button("用 WPS 或其他应用打开", this::openResult, false);
        // Hidden until a finished action returns a URI that can be opened.
        openResult.setVisibility(View.GONE);
        spaced(resultSection, openResult, 8);
        spaced(page, resultSection, 13);
    }

    private void chooseDirectory() {
        // Ignored while a job runs, so the grant cannot change under an ongoing action.
        if (busy) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks the picker for read, write, persistable and prefix grants, so access can outlive
        // this session and cover the whole subtree.
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try { startActivityForResult(picker, PICK_TREE); }
        catch (ActivityNotFoundException notFound) { report("此设备没有提供系统目录选择器。"); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful picker answer with a URI is handled; cancelling leaves the current
        // grant unchanged.
        if (request != PICK_TREE || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri selected = data.getData();
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both read and write must be in the returned flags: a read-only grant gives (flags &
        // both) != both and is rejected with guidance.
        if (!SafWorkspace.isValidTree(selected) || (data.getFlags() & flags) != flags) {
            report("请选择带读取和修改权限的本机普通文件夹，例如“文档”下的新建文件夹。"); return;
        }
        try {
            // Throws SecurityException if the grant cannot be persisted, in which case the
            // previous tree stays in place.
            getContentResolver().takePersistableUriPermission(selected, flags);
            // The old grant is released only when a different folder was picked, so choosing the
            // same folder again keeps its permission.
            if (tree != null && !tree.equals(selected)) revoke(tree);
            tree = selected;
            getPreferences(MODE_PRIVATE).edit().putString(PREF_TREE, selected.toString()).apply();
            report("工作区已授权。所选位置之外的文件不会被访问。");
            updateState();
        } catch (SecurityException denied) {
            report("系统没有授予可持续访问权限，请先在文件选择器中确认。");
        }
    }

    /**
     * True only when a persisted grant matches this exact URI with both read and write; a grant
     * for a parent or a read-only grant does not count.
     */
    private boolean permission(Uri value) {
        return getContentResolver().getPersistedUriPermissions().stream().anyMatch(item ->
                item.getUri().equals(value) && item.isReadPermission() && item.isWritePermission());
    }

    /**
     * Asks for confirmation, then releases the grant and forgets the stored URI; the folder and
     * its files are left untouched.
     */
    private void confirmRelease() {
        if (tree == null || busy) return;
        new AlertDialog.Builder(this).setTitle("解除当前文件夹授权")
                .setMessage("只移除聚慧AI对这个目录的访问，不会删除目录或文件。")
                .setNegativeButton("取消", null)
                .setPositiveButton("解除授权", (dialog, button) -> {
                    revoke(tree); tree = null;
                    getPreferences(MODE_PRIVATE).edit().remove(PREF_TREE).apply();
                    report("授权已解除。"); updateState();
                }).show();
    }

    private void revoke(Uri value) {
        // A SecurityException, for example when the grant is already gone, is ignored so clearing
        // the state still goes ahead.
        if (value != null) try { getContentResolver().releasePersistableUriPermission(value, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (SecurityException ignored) { }
    }

    private void parseLocal() {
        // Parses the command text offline; an IllegalArgumentException's message is shown as the
        // result text.
        try { suggest(WorkspacePlan.parse(input(command))); }
        catch (IllegalArgumentException invalid) { report(invalid.getMessage()); }
    }

    private void previewManual() {
        try {
            // The selected item is an Action because the adapter holds Action values.
            WorkspacePlan.Action action = (WorkspacePlan.Action) mode.getSelectedItem();
            // Destination and content are passed as empty strings when the action does not use
            // them, so text left in hidden fields never reaches the plan.
            showPreview(WorkspacePlan.of(action, input(path),
                    WorkspacePlan.needsDestination(action) ? input(destination) : "",
                    WorkspacePlan.needsContent(action) ? input(body) : ""));
        } catch (IllegalArgumentException invalid) { report(invalid.getMessage()); }
    }

    /**
     * Sends only the typed command to AiPlanClient after the user confirms; the resulting plan
     * still goes through suggest and the preview dialog.
     */
    private void confirmAi() {
        String prompt = input(command).trim();
        if (busy) return;
        if (prompt.isEmpty()) { report("请先输入你要做的事情。"); return; }
        new AlertDialog.Builder(this).setTitle("用聚慧AI拟操作方案")
                .setMessage("这次只把你输入的指令发给聚慧AI，可能计入站点模型用量。不上传文件、目录清单或密码；请勿在指令中填写秘密。模型答案只作为待确认方案。")
                .setNegativeButton("取消", null)
                .setPositiveButton("只发送指令", (dialog, button) -> {
                    // busy is set before the task is queued, so the buttons are disabled at once
                    // and a second tap cannot start another job.
                    busy(true, "正在拟方案…");
                    worker.execute(() -> {
                        try {
                            WorkspacePlan plan = AiPlanClient.suggest(prompt);
                            // The plan is handed to the UI thread through finishJob; any exception
                            // is turned into a message by error with the given fallback.
                            finishJob(() -> suggest(plan));
                        } catch (Exception failed) {
                            finishJob(() -> report(error(failed, "未能生成方案，可改用本地指令。")));
                        }
                    });
                }).show();
    }

    /**
     * Fills the manual form with the plan so the user can see and edit it; setting the spinner
     * also triggers the listener that shows or hides fields.
     */
    private void suggest(WorkspacePlan plan) {
        mode.setSelection(plan.action.ordinal());
        path.setText(plan.path); destination.setText(plan.destination); body.setText(plan.content);
        // Without a granted folder nothing runs; the user is told to choose one and then preview.
        if (tree == null) report("方案已填入下方。先选择目录，再点「预览并执行」；目前没有文件被操作。");
        else showPreview(plan);
    }

    /**
     * Shows every detail of a plan in a dialog and applies it on the worker only after
     * confirmation.
     */
    private void showPreview(WorkspacePlan plan) {
        if (busy) return;
        // The tree is captured when the preview opens, so the dialog can detect a grant that
        // changed or was released while it was open.
        Uri expected = tree;
        if (expected == null || !permission(expected)) { report("先用系统选择器授权一个文件夹。"); return; }
        String message = "授权目录：" + SafWorkspace.folderLabel(expected) + "\n操作：" + plan.action + "\n路径：" + plan.path + (plan.destination.isEmpty() ? "" : "\n目标：" + plan.destination);
        if (plan.action == WorkspacePlan.Action.TRASH) message += "\n只改名为可恢复文件，不永久删除。";
        if (plan.action == WorkspacePlan.Action.UPDATE) message += "\n原内容会保留为可恢复文件。";
        // The full body and its character count are shown for content actions, so the user
        // confirms exactly what will be written.
        if (WorkspacePlan.needsContent(plan.action)) message += "\n\n正文（" + plan.content.length() + " 字符）\n" + plan.content;
        new AlertDialog.Builder(this).setTitle("确认工作区操作").setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认执行", (dialog, button) -> {
                    // The grant may have changed while the dialog was open.
                    if (!expected.equals(tree) || !permission(expected)) { report("目录授权已变化，请重新预览。"); return; }
                    busy(true, "正在执行选定操作…");
                    worker.execute(() -> {
                        try {
                            // Works on the captured URI rather than the current field, matching
                            // the folder named in the dialog.
                            SafWorkspace.Result completed = new SafWorkspace(getContentResolver(), expected).apply(plan);
                            // report runs before result is assigned, because report clears result;
                            // the other order would leave the open button with nothing to open.
                            finishJob(() -> { report(completed.text()); result = completed;
                                // For READ, the returned text is also copied into the body field
                                // where it can be edited.
                                if (plan.action == WorkspacePlan.Action.READ) body.setText(completed.text());
                                openResult.setVisibility(completed.open() == null ? View.GONE : View.VISIBLE);
                                // For OPEN, the chooser is launched right away instead of waiting
                                // for a tap on the button.
                                if (plan.action == WorkspacePlan.Action.OPEN) openResult(); });
                        } catch (Exception failed) { finishJob(() -> report(error(failed, "操作失败；请检查路径和目录授权。"))); }
                    });
                }).show();
    }

    private void openResult() {
        // Does nothing unless a result with a URI exists and the folder grant is still held.
        if (result == null || result.open() == null || tree == null || !permission(tree)) return;
        // Grants the chosen app read access to the single result URI and shows a chooser, so the
        // user picks the app each time.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(result.open(), result.mime()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(Intent.createChooser(open, "选择要打开文件的应用")); }
        catch (ActivityNotFoundException none) { report("未找到支持此文件的 App，文件仍在工作区中。"); }
    }

    /**
     * Runs on the UI thread and skips the work once the activity is finishing or destroyed, so
     * dead views are not touched; busy is cleared before the work, so a follow-up such as suggest
     * calling showPreview is not blocked.
     */
    private void finishJob(Runnable work) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) { busy = false; updateState(); work.run(); } }); }
    private void busy(boolean value, String message) { busy = value; updateState(); report(message); }
    /**
     * A SecurityException always gets the fixed re-grant message; IllegalArgumentException and
     * IOException messages are shown only when non-empty, under 260 characters and free of "://",
     * so a 300-character message or one containing a URI gives the fallback.
     */
    private static String error(Exception failed, String fallback) {
        if (failed instanceof SecurityException) return "系统已拒绝访问，请重新选择目录。";
        if (failed instanceof IllegalArgumentException || failed instanceof IOException) {
            String message = failed.getMessage();
            if (message != null && !message.isEmpty() && message.length() < 260 && !message.contains("://")) return message;
        }
        return fallback;
    }
    /**
     * Shows the granted folder or a prompt, and enables each action only when no job runs; release
     * also needs a granted folder.
     */
    private void updateState() {
        scope.setText(tree == null ? "尚未授权。请先选择本机文件夹。" : SafWorkspace.folderLabel(tree));
        choose.setEnabled(!busy); release.setEnabled(!busy && tree != null);
        apply.setEnabled(!busy); parse.setEnabled(!busy); ai.setEnabled(!busy);
    }
    /**
     * Every new message also drops the previous result and hides its open button.
     */
    private void report(String message) { result = null; summary.setText(message); openResult.setVisibility(View.GONE); }
    /**
     * Shows one pane and hides the other; the selected tab gets the primary style.
     */
    private void showFiles(boolean value) {
        filesActive = value; workspace.setVisibility(value ? View.VISIBLE : View.GONE);
        chatPane.setVisibility(value ? View.GONE : View.VISIBLE);
        styleButton(tabChat, !value); styleButton(tabFiles, value); tabChat.setSelected(!value); tabFiles.setSelected(value);
    }
    @Override protected void onSaveInstanceState(Bundle value) {
        // Keys match the ones onCreate reads back; the WebView's history is saved as a nested
        // bundle under "web".
        value.putBoolean("files", filesActive); value.putInt("mode", mode.getSelectedItemPosition());
        value.putString("command", input(command)); value.putString("path", input(path));
        value.putString("destination", input(destination)); value.putString("body", input(body));
        Bundle web = new Bundle(); chat.saveState(web); value.putBundle("web", web); super.onSaveInstanceState(value);
    }
    @Override public void onBackPressed() { back(); }
    /**
     * Back first leaves the workspace, then walks back through chat history, and only then closes
     * the activity.
     */
    private void back() { if (filesActive) showFiles(false); else if (chat.canGoBack()) chat.goBack(); else finish(); }
    /**
     * shutdownNow interrupts a running job, and finishJob's check keeps its late callback away
     * from views; the WebView is detached before it is destroyed.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); chatPane.removeView(chat); chat.destroy(); super.onDestroy(); }

    private boolean night() { return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES; }
    private void initColors() {
        boolean night = night();
        background = night ? 0xFF141B28 : 0xFFF5F7FA;
        panel = night ? 0xFF1D2738 : Color.WHITE;
        border = night ? 0xFF3D4B64 : 0xFFD7E0ED;
        ink = night ? 0xFFF2F6FF : 0xFF1D2B44;
        muted = night ? 0xFFC0CEE5 : 0xFF485E7A;
        accent = night ? 0xFFACC7FF : 0xFF2854A6;
        accentInk = night ? 0xFFCCE0FF : 0xFF15396F;
        accentBack = night ? 0xFF233B66 : 0xFFE4EDFF;
    }
    private LinearLayout row() { return new LinearLayout(this); }
    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private LinearLayout section() { LinearLayout value = column(); value.setPadding(dp(14), dp(13), dp(14), dp(13)); value.setBackground(round(panel, 15, border)); return value; }
    private TextView label(String text, int size, boolean bold, int color) { TextView value = new TextView(this); value.setText(text); value.setTextSize(size); value.setTextColor(color); if (bold) value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return value; }
    /**
     * Builds a text field; the length filter caps its input, and max lines is twice the minimum
     * but never below 1.
     */
    private EditText entry(String hint, int lines, int max) { EditText value = new EditText(this); value.setHint(hint); value.setTextSize(15); value.setTextColor(ink); value.setHintTextColor(muted); value.setBackground(round(background, 11, border)); value.setPadding(dp(12), dp(9), dp(12), dp(9)); value.setInputType(InputType.TYPE_CLASS_TEXT | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)); value.setMinHeight(dp(48)); value.setMinLines(lines); value.setGravity(Gravity.TOP | Gravity.START); value.setMaxLines(Math.max(1, lines * 2)); value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); return value; }
    private Button button(String text, Runnable action, boolean primary) { Button value = new Button(this); value.setText(text); value.setTextSize(14); value.setAllCaps(false); value.setMinHeight(dp(48)); value.setPadding(dp(8), dp(8), dp(8), dp(8)); value.setOnClickListener(view -> action.run()); styleButton(value, primary); return value; }
    private void styleButton(Button value, boolean primary) {
        // The disabled state is listed first so it matches before the empty default state, which
        // otherwise would match every button.
        value.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[]{}}, new int[]{muted, primary ? accentInk : ink}));
        ColorStateList ripple = ColorStateList.valueOf(night() ? 0x338CAFFF : 0x224677C0);
        // Primary buttons get the accent fill and outline, others the panel fill with the border
        // color; the ripple is drawn over this rounded surface.
        GradientDrawable surface = round(primary ? accentBack : panel, 11, primary ? accent : border);
        value.setBackground(new RippleDrawable(ripple, surface, null));
    }
    /**
     * A stroke color of 0 means no outline is drawn.
     */
    private GradientDrawable round(int color, int radius, int strokeColor) { GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius)); if (strokeColor != 0) value.setStroke(dp(1), strokeColor); return value; }
    /**
     * Splits a row into two equal halves, with an 8dp gap before the second view.
     */
    private void weighted(LinearLayout parent, View first, View second) { parent.addView(first, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); LinearLayout.LayoutParams secondLayout = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); secondLayout.setMarginStart(dp(8)); parent.addView(second, secondLayout); }
    private void spaced(LinearLayout parent, View child, int margin) { LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); layout.topMargin = dp(margin); parent.addView(child, layout); }
    /**
     * Converts dp to pixels with rounding, e.g. 16dp at density 2.75 gives 44px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static String input(EditText value) { return value.getText().toString(); }
}
