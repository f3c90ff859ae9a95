/*
 * Runs workspace plan actions (list, read, open, create, edit, rename, copy, move, trash, restore)
 * inside a folder the user granted through the Storage Access Framework. Every path is resolved
 * from the tree's root document id, one name at a time, through child-document queries. Each child
 * the provider returns is checked against the id it should have before it is used. Writes never
 * overwrite anything: new bytes go into a staging document that is then renamed into place, and
 * actions that would destroy a file rename it to a recovery name instead. The resolver, tree URI
 * and root id are fixed at construction and shared by every helper.
 */
package com.alrelix.ai;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

final class SafWorkspace {
    /**
     * Only trees from the local external-storage documents provider are accepted, because verified
     * relies on its path-shaped document ids.
     */
    private static final String LOCAL = "com.android.externalstorage.documents";
    /**
     * Copy and move buffer the whole source in memory, so they are capped at 16 MiB.
     */
    private static final int COPY_LIMIT = 16 * 1024 * 1024;
    /**
     * The projection order is relied on: lookup and list read column 0 as the id, 1 as the display
     * name and 2 as the MIME type.
     */
    private static final String[] COLUMNS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
    };

    private final ContentResolver resolver;
    private final Uri tree;
    private final String rootId;

    /**
     * rootId is the document every directory walk starts from, so the tree must pass isValidTree
     * first.
     */
    SafWorkspace(ContentResolver resolver, Uri tree) {
        if (!isValidTree(tree)) throw WorkspacePlan.invalid("请选择本机“文档”等普通文件夹；不能选择磁盘根目录或其他 App 的私有目录");
        this.resolver = resolver;
        this.tree = tree;
        this.rootId = DocumentsContract.getTreeDocumentId(tree);
    }

    /**
     * A tree id has the form "volume:path", and both sides must be non-empty. "primary:" (a whole
     * volume) fails the separator check. "primary:Documents" gives "Documents", which must pass
     * path validation and must not start with "android/". Validation already refuses a segment
     * named "Android" in any case, so "primary:Android" and "primary:Android/data" are rejected.
     */
    static boolean isValidTree(Uri tree) {
        if (tree == null) return false;
        if (!"content".equals(tree.getScheme())) return false;
        if (!LOCAL.equals(tree.getAuthority())) return false;
        if (!DocumentsContract.isTreeUri(tree)) return false;
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            int separator = id.indexOf(':');
            if (separator <= 0 || separator == id.length() - 1) return false;
            String relative = id.substring(separator + 1);
            WorkspacePlan.validatePath(relative, false, false);
            return relative.toLowerCase(Locale.ROOT).indexOf("android/") != 0;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Returns everything after the first colon, e.g. "primary:Documents/Notes" gives
     * "Documents/Notes". With no colon, indexOf returns -1 and the whole id is returned.
     */
    static String folderLabel(Uri tree) {
        String id = DocumentsContract.getTreeDocumentId(tree);
        return id.substring(id.indexOf(':') + 1);
    }

    /**
     * Each case resolves its directories and files afresh through provider queries, so nothing is
     * cached between calls.
     */
    Result apply(WorkspacePlan plan) throws IOException {
        switch (plan.action) {
            case LIST:
                return text(list(directory(plan.path)));
            case READ:
                return text(readText(file(plan.path)));
            case OPEN: {
                Entry file = file(plan.path);
                // Only a tree-scoped URI and a MIME type guessed from the extension are returned
                // here, so an external app can open the file.
                return new Result("请选择支持此文件的应用。", doc(file), mime(file.name));
            }
            case MKDIR: {
                Entry parent = directory(WorkspacePlan.parent(plan.path));
                create(parent, WorkspacePlan.leaf(plan.path), DocumentsContract.Document.MIME_TYPE_DIR);
                return text("已创建文件夹：" + plan.path);
            }
            case CREATE:
            case PPTX: {
                // PPTX content is turned into a presentation built from the leaf name, while
                // CREATE stores the text as UTF-8. Only PPTX results carry a URI to open.
                byte[] bytes = plan.action == WorkspacePlan.Action.PPTX
                        ? PptxFile.make(WorkspacePlan.leaf(plan.path), plan.content)
                        : plan.content.getBytes(StandardCharsets.UTF_8);
                Entry parent = directory(WorkspacePlan.parent(plan.path));
                Entry saved = writeNew(parent, WorkspacePlan.leaf(plan.path), bytes);
                return new Result("已保存：" + plan.path,
                        plan.action == WorkspacePlan.Action.PPTX ? doc(saved) : null,
                        mime(saved.name));
            }
            // The new text is written to a staging file first. The original is then renamed to a
            // recovery name, and only after that is the staging file renamed to the original name.
            // The old content is never deleted and stays available under its recovery name.
            case UPDATE: {
                Entry parent = directory(WorkspacePlan.parent(plan.path));
                Entry original = file(plan.path);
                Entry staged = writeNew(parent, WorkspacePlan.TEMP_PREFIX + nonce() + ".txt",
                        plan.content.getBytes(StandardCharsets.UTF_8));
                Entry recovery = null;
                try {
                    recovery = changeName(parent, original, recoveryName(original.name));
                    changeName(parent, staged, original.name);
                } catch (IOException promotionFailure) {
                    removeStaging(parent, staged);
                    if (recovery != null) {
                        try {
                            changeName(parent, recovery, original.name);
                        } catch (IOException restoreFailure) {
                            throw new IOException("编辑未完成。原文仍保存在工作区内："
                                    + recovery.name, restoreFailure);
                        }
                    }
                    throw promotionFailure;
                }
                // recovery is non-null here because both renames succeeded.
                return text("已编辑：" + plan.path + "\n原文可恢复：" + recovery.name);
            }
            case RENAME: {
                Entry parent = directory(WorkspacePlan.parent(plan.path));
                Entry original = file(plan.path);
                // Only the leaf of the destination is used, so the file stays in its source
                // folder.
                changeName(parent, original, WorkspacePlan.leaf(plan.destination));
                return text("已改名：" + plan.destination);
            }
            case COPY: {
                Entry destinationParent = directory(WorkspacePlan.parent(plan.destination));
                Entry original = file(plan.path);
                // The size limit is enforced while reading, before anything is created, so an
                // oversized source leaves no partial copy.
                byte[] bytes = bytes(original, COPY_LIMIT);
                writeNew(destinationParent, WorkspacePlan.leaf(plan.destination), bytes);
                return text("已复制：" + plan.destination);
            }
            case MOVE: {
                Entry sourceParent = directory(WorkspacePlan.parent(plan.path));
                Entry destinationParent = directory(WorkspacePlan.parent(plan.destination));
                Entry original = file(plan.path);
                String destinationName = WorkspacePlan.leaf(plan.destination);
                // Within one folder a move is just a rename. Across folders the file is copied,
                // and the source is then renamed to a recovery name rather than deleted.
                if (sourceParent.id.equals(destinationParent.id)) {
                    changeName(sourceParent, original, destinationName);
                    return text("已移动：" + plan.destination);
                }
                Entry copy = writeNew(destinationParent, destinationName,
                        bytes(original, COPY_LIMIT));
                try {
                    Entry moved = changeName(sourceParent, original,
                            recoveryName(original.name));
                    return text("已移动：" + plan.destination
                            + "\n源文件保留为：" + moved.name);
                } catch (IOException sourceTransferFailed) {
                    return text("已复制到：" + copy.name
                            + "，但无法移动源文件，源文件未清除。");
                }
            }
            case TRASH: {
                Entry parent = directory(WorkspacePlan.parent(plan.path));
                Entry original = file(plan.path);
                Entry recovery = changeName(parent, original,
                        recoveryName(WorkspacePlan.leaf(plan.path)));
                return text("未永久删除，已移为可恢复名称：\n" + recovery.name
                        + "\n请选择「恢复」并填入该文件路径。");
            }
            case RESTORE: {
                Entry parent = directory(WorkspacePlan.parent(plan.path));
                Entry recovery = file(plan.path);
                // changeName refuses the restore if the target name is already taken.
                changeName(parent, recovery, plan.restoreName());
                return text("已恢复：" + plan.restoreName());
            }
            default:
                // Reached only for an action value this switch does not handle.
                throw new AssertionError(plan.action);
        }
    }

    /**
     * "." means the root. Otherwise each segment must resolve to a directory: "a/b" looks up "a"
     * in the root and then "b" inside "a".
     */
    private Entry directory(String relative) throws IOException {
        Entry current = new Entry(rootId, folderLabel(tree), DocumentsContract.Document.MIME_TYPE_DIR);
        if (relative.equals(".")) return current;
        for (String part : relative.split("/")) {
            Entry child = lookup(current, part);
            if (child == null || !child.isDirectory()) throw new IOException("找不到目录：" + part);
            current = child;
        }
        return current;
    }

    private Entry file(String relative) throws IOException {
        Entry parent = directory(WorkspacePlan.parent(relative));
        Entry child = lookup(parent, WorkspacePlan.leaf(relative));
        if (child == null || child.isDirectory()) throw new IOException("找不到可处理的文件：" + WorkspacePlan.leaf(relative));
        return child;
    }

    /**
     * Scans every child and compares names case-insensitively. A case-only difference or a second
     * match throws a conflict instead of picking one, so asking for "Notes.txt" when "notes.txt"
     * exists fails. Returns null when nothing matches.
     */
    private Entry lookup(Entry parent, String name) throws IOException {
        Entry match = null;
        try (Cursor cursor = cursor(parent)) {
            while (cursor.moveToNext()) {
                String childName = cursor.getString(1);
                if (!name.equalsIgnoreCase(childName)) continue;
                if (!name.equals(childName) || match != null) {
                    throw new IOException("文件名冲突，请选用不同名称：" + name);
                }
                match = verified(parent, cursor.getString(0), childName, cursor.getString(2));
            }
        }
        return match;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private Cursor cursor(Entry parent) throws IOException {
        if (!parent.isDirectory()) throw new IOException("选定位置不是文件夹");
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent.id);
        Cursor cursor = resolver.query(children, COLUMNS, null, null, null);
        if (cursor == null) throw new IOException("无法读取工作区，请重新授权");
        return cursor;
    }

    /**
     * Lists at most 150 entries. Names that fail validation and files of disallowed types are
     * skipped silently, but a listed entry whose id does not match its path throws and aborts the
     * whole listing.
     */
    private String list(Entry parent) throws IOException {
        StringBuilder output = new StringBuilder();
        int shown = 0;
        try (Cursor cursor = cursor(parent)) {
            while (cursor.moveToNext() && shown < 150) {
                String name = cursor.getString(1);
                boolean recovery = WorkspacePlan.isRecovery(name);
                if (name == null) continue;
                try {
                    WorkspacePlan.validatePath(name, false, recovery);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                String mime = cursor.getString(2);
                boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
                if (!directory && !WorkspacePlan.isAllowedDocument(name)) continue;
                verified(parent, cursor.getString(0), name, mime);
                output.append(directory ? "文件夹  " : (recovery ? "可恢复  " : "文件   "))
                        .append(name).append('\n');
                shown++;
            }
        }
        // The notice is added whenever the cap is reached.
        if (shown == 150) output.append("仅显示前 150 项");
        return output.length() == 0 ? "暂无可操作的文件" : output.toString();
    }

    // Rejects provider results whose id does not match the expected path inside the granted tree.
    private Entry verified(Entry parent, String id, String name, String mime) throws IOException {
        // For parent "primary:Docs" and name "a.txt", the only accepted id is
        // "primary:Docs/a.txt", and it must also lie under rootId followed by a slash.
        String expectedId = parent.id + '/' + name;
        if (!expectedId.equals(id) || name.contains("/") || !id.startsWith(rootId + '/')) {
            throw new IOException("系统返回的位置与授权路径不一致，操作已停止");
        }
        Entry result = new Entry(id, name, mime);
        // On API 29 and later, the provider is also asked to confirm that the child really belongs
        // to the parent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !DocumentsContract.isChildDocument(resolver, doc(parent), doc(result))) {
            throw new IOException("文件不在授权目录内");
        }
        return result;
    }

    /**
     * Because lookup also throws on case-only clashes, no name differing only in case can be
     * created either.
     */
    private Entry create(Entry parent, String name, String mime) throws IOException {
        if (lookup(parent, name) != null) throw new IOException("已存在：" + name + "。不会覆盖。");
        Uri created = DocumentsContract.createDocument(resolver, doc(parent), mime, name);
        if (created == null) throw new IOException("系统无法创建文件或目录");
        return verified(parent, DocumentsContract.getDocumentId(created), name, mime);
    }

    /**
     * Renaming may return a new URI, so the id is re-read and re-verified. The MIME type is
     * carried over from the old entry.
     */
    private Entry changeName(Entry parent, Entry entry, String name) throws IOException {
        if (lookup(parent, name) != null) throw new IOException("目标已存在：" + name + "。不会覆盖。");
        Uri renamed = DocumentsContract.renameDocument(resolver, doc(entry), name);
        if (renamed == null) throw new IOException("系统不允许改名；未执行永久删除");
        return verified(parent, DocumentsContract.getDocumentId(renamed), name, entry.mime);
    }

    // Writes under a temporary name first, then renames it, so a failed write never takes the final name.
    private Entry writeNew(Entry parent, String name, byte[] bytes) throws IOException {
        // A name that already has the staging prefix (as used by UPDATE) is written directly and
        // never renamed. For any other name, e.g. "report.csv", the bytes go to the staging prefix
        // plus an eight-character nonce plus ".csv", and that file is then renamed to the final
        // name.
        boolean alreadyStaging = name.startsWith(WorkspacePlan.TEMP_PREFIX);
        if (lookup(parent, name) != null) throw new IOException("文件已存在：" + name + "。不会覆盖。");
        String extension = WorkspacePlan.extension(name);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) mime = "application/octet-stream";
        String temporary = alreadyStaging ? name
                : WorkspacePlan.TEMP_PREFIX + nonce() + "." + extension;
        Entry created = create(parent, temporary, mime);
        // The committed flag makes the finally block delete the staging document after any failure
        // in the write or the rename, including runtime exceptions.
        boolean committed = false;
        try {
            try (OutputStream stream = resolver.openOutputStream(doc(created), "w")) {
                if (stream == null) throw new IOException("系统没有返回写入流");
                stream.write(bytes);
            }
            Entry result = alreadyStaging ? created : changeName(parent, created, name);
            committed = true;
            return result;
        } finally {
            if (!committed) removeStaging(parent, created);
        }
    }

    /**
     * Deletes only when the name has the staging prefix and a fresh lookup returns an equal record
     * (same id, name and MIME type), so a document that was since replaced or renamed is left
     * alone.
     */
    private void removeStaging(Entry parent, Entry entry) {
        try {
            if (entry.name.startsWith(WorkspacePlan.TEMP_PREFIX)
                    && entry.equals(lookup(parent, entry.name))) {
                DocumentsContract.deleteDocument(resolver, doc(entry));
            }
        } catch (IOException | RuntimeException ignored) {
            // Best-effort cleanup must not hide the original failure.
        }
    }

    /**
     * Reads at most 256 KiB. Malformed UTF-8 raises a CharacterCodingException, which is an
     * IOException, instead of being replaced.
     */
    private String readText(Entry entry) throws IOException {
        byte[] bytes = bytes(entry, 256 * 1024);
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * The limit is checked before each chunk is appended, so the output never exceeds it and
     * reading stops at the first chunk that would.
     */
    private byte[] bytes(Entry entry, int limit) throws IOException {
        try (InputStream stream = resolver.openInputStream(doc(entry))) {
            if (stream == null) throw new IOException("系统没有返回读取流");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException("文件超过本次操作的大小限制");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A tree-scoped URI is built so that access goes through the permission granted on the tree.
     */
    private Uri doc(Entry entry) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, entry.id);
    }

    private static Result text(String value) { return new Result(value, null, null); }

    /**
     * Takes the first eight hex characters of a random UUID. A collision is still caught by the
     * existence checks in create and changeName.
     */
    private static String nonce() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Keeps the original name at the end, e.g. the recovery prefix plus "1a2b3c4d_" plus
     * "notes.txt".
     */
    private static String recoveryName(String original) {
        return WorkspacePlan.TRASH_PREFIX + nonce() + "_" + original;
    }

    /**
     * Used only for opening and reporting results. Unknown extensions fall back to text/plain,
     * while writeNew uses MimeTypeMap with an octet-stream fallback.
     */
    private static String mime(String file) {
        switch (WorkspacePlan.extension(file)) {
            case "csv":
                return "text/csv";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "webp":
                return "image/webp";
            case "pdf":
                return "application/pdf";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default:
                return "text/plain";
        }
    }

    /**
     * open and mime are null for plain-text results.
     */
    static record Result(String text, Uri open, String mime) { }
    /**
     * removeStaging relies on record equality of all three fields to confirm a document is still
     * the one it created.
     */
    private static record Entry(String id, String name, String mime) {
        boolean isDirectory() { return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime); }
    }
}
