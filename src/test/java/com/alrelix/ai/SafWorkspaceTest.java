package com.alrelix.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import host.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafWorkspaceTest {
    @Rule public TemporaryFolder disk = new TemporaryFolder();
    private File documents;
    private SafWorkspace workspace;

    @Before public void start() throws Exception {
        documents = disk.newFolder("Documents");
        ExternalStorageProvider.register(disk.getRoot());
        workspace = new SafWorkspace(RuntimeEnvironment.getApplication().getContentResolver(), tree("primary%3ADocuments"));
    }

    @Test public void neverOverwrites() throws Exception {
        write("a.txt", "甲");
        write("b.txt", "乙");
        assertEquals("文件已存在：a.txt。不会覆盖。", error("新建 a.txt 内容：丙"));
        assertEquals("文件已存在：b.txt。不会覆盖。", error("复制 a.txt -> b.txt"));
        assertEquals("目标已存在：b.txt。不会覆盖。", error("改名 a.txt -> b.txt"));
        assertEquals("已存在：a.txt。不会覆盖。", error("建文件夹 a.txt"));
        String[] left = documents.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, left);
        assertEquals("甲", new String(Files.readAllBytes(new File(documents, "a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test public void namesThatDifferOnlyInCaseClash() throws Exception {
        write("notes.txt", "x");
        assertEquals("文件名冲突，请选用不同名称：Notes.txt", error("读取 Notes.txt"));
        assertEquals("文件名冲突，请选用不同名称：NOTES.txt", error("新建 NOTES.txt 内容：y"));
    }

    @Test public void missingFilesAndFoldersAreNamed() throws Exception {
        new File(documents, "sub.txt").mkdir();
        assertEquals("找不到可处理的文件：x.txt", error("读取 x.txt"));
        assertEquals("找不到可处理的文件：sub.txt", error("读取 sub.txt"));
        assertEquals("找不到目录：无", error("新建 无/a.txt 内容：y"));
        assertEquals("暂无可操作的文件", workspace.apply(WorkspacePlan.parse("列出 sub.txt")).text());
    }

    @Test public void readsOnlyBoundedUtf8() throws Exception {
        Files.write(new File(documents, "big.log").toPath(), new byte[256 * 1024 + 1]);
        Files.write(new File(documents, "bad.txt").toPath(), new byte[] {(byte) 0xff});
        assertEquals("文件超过本次操作的大小限制", error("读取 big.log"));
        assertThrows(CharacterCodingException.class, () -> workspace.apply(WorkspacePlan.parse("读取 bad.txt")));
    }

    @Test public void onlyOrdinaryLocalFoldersAreValidTrees() {
        assertTrue(SafWorkspace.isValidTree(tree("primary%3ADocuments%2FNotes")));
        for (String id : new String[] {"primary%3A", "%3ADocuments", "Documents", "primary%3AAndroid", "primary%3AAndroid%2Fdata", "primary%3A.secret", "primary%3AWindows"}) {
            assertFalse(id, SafWorkspace.isValidTree(tree(id)));
        }
        assertFalse(SafWorkspace.isValidTree(null));
        assertFalse(SafWorkspace.isValidTree(Uri.parse("content://com.example.docs/tree/primary%3ADocuments")));
        assertFalse(SafWorkspace.isValidTree(Uri.parse("content://" + ExternalStorageProvider.AUTHORITY + "/document/primary%3ADocuments")));
    }

    private static Uri tree(String id) {
        return Uri.parse("content://" + ExternalStorageProvider.AUTHORITY + "/tree/" + id);
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(documents, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String error(String command) {
        return assertThrows(IOException.class, () -> workspace.apply(WorkspacePlan.parse(command))).getMessage();
    }
}
