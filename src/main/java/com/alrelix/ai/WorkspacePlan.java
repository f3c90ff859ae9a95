/*
 * Turns a one-line command, or an action chosen with explicit fields, into a validated
 * WorkspacePlan for one file operation on a workspace-relative path. parse finds the leading
 * action label and splits the rest into path, destination or content, then hands off to of. of
 * trims the path, checks its syntax through validatePath, limits file types per action and rejects
 * fields the action does not use. Every broken rule surfaces as an IllegalArgumentException
 * carrying a user-facing message. Recycled files are recognised by TRASH_PREFIX plus an 8-hex
 * marker, which restoreOriginal strips to recover the original name.
 */
package com.alrelix.ai;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class WorkspacePlan {

  static final String TEMP_PREFIX = "暂存_聚慧_";
  static final String TRASH_PREFIX = "回收_聚慧_";

  /**
   * Each constant carries the command word users type, and toString returns that label so messages
   * show it instead of the enum name.
   */
  enum Action {
    LIST("列出"), READ("读取"), CREATE("新建"), UPDATE("编辑"), MKDIR("建文件夹"),
    RENAME("改名"), COPY("复制"), MOVE("移动"), TRASH("删除"), RESTORE("恢复"),
    PPTX("生成PPT"), OPEN("打开");

    final String label;

    Action(String label) { this.label = label; }

    @Override
    public String toString() { return label; }
  }

  /**
   * The path is trimmed. The destination is empty unless the action is COPY, MOVE or RENAME. The
   * content is kept untrimmed and is empty unless the action is CREATE, UPDATE or PPTX.
   */
  final Action action;
  final String path;
  final String destination;
  final String content;

  private WorkspacePlan(Action action, String path, String destination, String content) {
    this.action = action;
    this.path = path;
    this.destination = destination;
    this.content = content;
  }

  /**
   * A label must be followed by a space, so a bare label other than LIST reaches the final error.
   * For example, "复制 a.txt -> b/a.txt" gives COPY with path "a.txt" and destination "b/a.txt".
   */
  static WorkspacePlan parse(String value) {
    String command = value == null ? "" : value.trim();
    if (command.length() > 66_000) throw invalid("指令太长");
    for (Action action : Action.values()) {
      // A bare LIST label lists the workspace root, written as ".".
      if (command.equals(action.label) && action == Action.LIST) return of(action, ".", "", "");
      if (!command.startsWith(action.label + " ")) continue;
      String payload = command.substring(action.label.length() + 1).trim();
      if (needsDestination(action)) {
        // The limit of 2 keeps any later "->" inside the destination, where its '>' is then
        // rejected by validatePath.
        String[] parts = payload.split("\\s*->\\s*", 2);
        if (parts.length != 2) throw invalid("请用“源路径 -> 目标路径”填写目标");
        return of(action, parts[0], parts[1], "");
      }
      if (needsContent(action)) {
        // The content starts after whitespace, the word 内容 and an ASCII or full-width colon, and
        // the text after the colon is kept as is.
        String[] parts = payload.split("\\s+内容[:：]", 2);
        if (parts.length != 2) throw invalid("路径后请写“ 内容：”和正文");
        return of(action, parts[0], "", parts[1]);
      }
      return of(action, payload, "", "");
    }
    throw invalid("未识别操作，请使用示例格式或手动选择操作");
  }

  static WorkspacePlan of(Action action, String path, String destination, String content) {
    if (action == null || path == null || destination == null || content == null) throw invalid("输入不完整");
    String cleanPath = path.trim();
    // Only LIST may target the root. An empty path becomes "." so that validatePath's allowRoot
    // shortcut accepts it.
    boolean listRoot = action == Action.LIST && cleanPath.isEmpty();
    if (listRoot) cleanPath = ".";
    validatePath(cleanPath, action == Action.LIST, action == Action.RESTORE);
    String cleanDestination = destination.trim();
    switch (action) {
      case READ:
      case UPDATE:
      case CREATE:
        // extension lowercases, so "notes.MD" passes.
        if (!TEXT.contains(extension(cleanPath))) throw invalid("只能直接读写文本和表格文本，如 TXT、MD、CSV、JSON");
        break;
      case PPTX:
        if (!extension(cleanPath).equals("pptx")) throw invalid("演示文稿名称请以 .pptx 结尾");
        if (content.trim().isEmpty() || content.length() > 12_000) throw invalid("请输入 1–12000 字的幻灯片文字");
        break;
      case LIST:
      case MKDIR:
        break;
      default:
        if (!DOCS.contains(extension(cleanPath))) throw invalid("只支持文档和图片，不处理可执行文件或整个目录");
    }
    // This cap applies to every action and is checked after the tighter PPTX limit of 12000.
    if (content.length() > 64_000) throw invalid("本次正文太长");
    if (needsDestination(action)) {
      validatePath(cleanDestination, false, false);
      // The comparison ignores case, so "A.txt -> a.txt" is rejected.
      if (cleanPath.equalsIgnoreCase(cleanDestination)) throw invalid("来源和目标不能相同");
      if (!extension(cleanPath).equals(extension(cleanDestination))) throw invalid("移动、复制和改名不能更改文件类型");
      // "docs/a.txt -> docs/b.txt" passes, but "docs/a.txt -> b.txt" changes the parent and must
      // use MOVE.
      if (action == Action.RENAME && !parent(cleanPath).equals(parent(cleanDestination))) throw invalid("跨目录请使用“移动”");
    } else if (!cleanDestination.isEmpty()) throw invalid("该操作没有目标路径");
    // The name left after stripping the marker must itself be a valid leaf with the recycled
    // file's extension.
    String restoredName = action == Action.RESTORE ? restoreOriginal(cleanPath) : null;
    if (restoredName != null) {
      validatePath(restoredName, false, false);
      if (!extension(cleanPath).equals(extension(restoredName))) throw invalid("回收文件类型不匹配");
    }
    if (!needsContent(action) && !content.isEmpty()) throw invalid("该操作不需要正文");
    return new WorkspacePlan(action, cleanPath, cleanDestination, content);
  }

  static boolean needsDestination(Action action) {
    return action == Action.COPY || action == Action.MOVE || action == Action.RENAME;
  }

  static boolean needsContent(Action action) {
    return action == Action.CREATE || action == Action.UPDATE || action == Action.PPTX;
  }

  static void validatePath(String value, boolean allowRoot, boolean restoring) {
    if (allowRoot && value.equals(".")) return;
    if (value.isEmpty() || value.length() > 650) throw invalid("请输入简短的工作区相对路径");
    // The limit of -1 keeps empty segments, so "a/", "/a" and "a//b" all fail the empty-part test.
    String[] parts = value.split("/", -1);
    if (parts.length > 10) throw invalid("目录层级太深");
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      boolean last = i == parts.length - 1;
      // Rejecting leading dots rules out "." and "..". Protected names match in any case, with or
      // without an extension, such as "Secrets.json". The trash prefix is allowed only on the last
      // segment of a restore, which may reach 175 UTF-8 bytes instead of 140.
      if (!part.equals(part.trim()) || part.isEmpty()
          || part.getBytes(StandardCharsets.UTF_8).length > (restoring && last ? 175 : 140)
          || part.endsWith(".") || part.startsWith(".")
          || part.matches("(?i)" + NAMES)
          || DEVICE.matcher(part).matches() || part.indexOf('"') >= 0 || part.indexOf('\\') >= 0
          || part.matches("(?s).*[\\p{Cc}\\p{Cf}:<>|*?].*") || part.startsWith(TEMP_PREFIX)
          || (part.startsWith(TRASH_PREFIX) && (!last || !restoring))) throw invalid("路径不在授权目录、文件名受保护或包含非法字符");
    }
    // For example, "old/回收_聚慧_0a1b2c3d_notes.txt" passes because only its leaf is matched.
    if (restoring && !RECYCLED.matcher(leaf(value)).matches()) throw invalid("请选择由聚慧AI移到回收状态的文件");
  }

  static String parent(String value) {
    int index = value.lastIndexOf('/');
    // A path without a slash gets ".", the same form LIST uses for the root.
    return index < 0 ? "." : value.substring(0, index);
  }

  static String leaf(String value) {
    return value.substring(value.lastIndexOf('/') + 1);
  }

  /**
   * Only RESTORE plans hold a matching leaf; for any other path this throws.
   */
  String restoreName() {
    return restoreOriginal(path);
  }

  /**
   * The prefix is six characters, so the substring starts at index 15, and
   * "回收_聚慧_0a1b2c3d_notes.txt" yields "notes.txt".
   */
  private static String restoreOriginal(String value) {
    if (!RECYCLED.matcher(leaf(value)).matches()) throw invalid("不是可恢复文件");
    // Skip the prefix plus the 8 hex digits and the following underscore.
    return leaf(value).substring(TRASH_PREFIX.length() + 9);
  }

  static String extension(String value) {
    String name = leaf(value);
    int dot = name.lastIndexOf('.');
    // A name without a dot gives "", which is in neither TEXT nor DOCS. "a/Report.PDF" gives
    // "pdf".
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  static boolean isAllowedDocument(String value) { return value.contains(".") && DOCS.contains(extension(value)); }
  /**
   * The whole value must match, so only a bare recycled leaf passes. Null and paths with folders
   * return false.
   */
  static boolean isRecovery(String value) { return value != null && RECYCLED.matcher(value).matches(); }
  static IllegalArgumentException invalid(String message) { return new IllegalArgumentException(message); }

  private static final String NAMES = "^(Android|AppData|Windows|Program Files|System Volume Information|id_rsa|id_ed25519|login data|credentials|secrets?|passwords?|token|tokens|api[-_]?keys?)(?:\\..*)?$";
  /**
   * Used with matches(), so a whole segment such as "NUL.txt" or "com3" matches in any case.
   */
  private static final Pattern DEVICE = Pattern.compile("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])(?:\\..*)?");
  /**
   * The marker must be lowercase hex, and at least one character must follow its underscore.
   */
  private static final Pattern RECYCLED = Pattern.compile("^" + TRASH_PREFIX + "[a-f0-9]{8}_.+$");
  private static final Set<String> TEXT = new HashSet<>(Arrays.asList("txt", "md", "csv", "json", "yaml", "yml", "log"));
  private static final Set<String> DOCS = new HashSet<>(Arrays.asList("txt", "md", "csv", "json", "yaml", "yml", "log", "pptx", "docx", "xlsx", "pdf", "png", "jpg", "jpeg", "webp"));
}
