/*
 * Checks that WorkspacePlan.parse turns one-line Chinese commands into an action, a source path,
 * an optional destination and optional content, and that it refuses bad commands with exact
 * user-facing messages. The two helpers at the end run a call, require an IllegalArgumentException
 * and return its message. Most assertions therefore compare message text, so any wording change in
 * WorkspacePlan breaks them.
 */
package com.alrelix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class WorkspacePlanTest {
    @Test public void parseSplitsLabelTargetAndContent() {
        WorkspacePlan list = WorkspacePlan.parse(" 列出 ");
        assertEquals(WorkspacePlan.Action.LIST, list.action);
        assertEquals(".", list.path);
        // Spaces after the label and around the arrow are trimmed from both paths.
        WorkspacePlan copy = WorkspacePlan.parse("复制 a.txt  ->  b/a.txt");
        assertEquals(WorkspacePlan.Action.COPY, copy.action);
        assertEquals("a.txt", copy.path);
        assertEquals("b/a.txt", copy.destination);
        // Content is kept exactly as written after the marker, including a leading space and line
        // breaks; the full-width colon and the ASCII colon both work.
        assertEquals(" 第一行\n第二行", WorkspacePlan.parse("新建 计划.txt 内容： 第一行\n第二行").content);
        assertEquals("x", WorkspacePlan.parse("编辑 a.md 内容:x").content);
        assertEquals("请用“源路径 -> 目标路径”填写目标", error("移动 a.txt b.txt"));
        assertEquals("路径后请写“ 内容：”和正文", error("新建 a.txt"));
        // Without a space after the label, the command is not recognised at all.
        assertEquals("未识别操作，请使用示例格式或手动选择操作", error("读取a.txt"));
    }

    @Test public void fileTypesFollowTheAction() {
        assertEquals(WorkspacePlan.Action.READ, WorkspacePlan.parse("读取 notes.MD").action);
        assertEquals("只能直接读写文本和表格文本，如 TXT、MD、CSV、JSON", error("读取 a.pdf"));
        assertEquals("演示文稿名称请以 .pptx 结尾", error("生成PPT a.txt 内容：x"));
        // 12,001 characters is one past the 12,000 limit named in the message.
        assertEquals("请输入 1–12000 字的幻灯片文字", error("生成PPT a.pptx 内容：" + "字".repeat(12_001)));
        assertEquals("只支持文档和图片，不处理可执行文件或整个目录", error("删除 setup.exe"));
        assertEquals("移动、复制和改名不能更改文件类型", error("复制 a.txt -> a.md"));
    }

    @Test public void targetsMustDifferAndRenameStaysInItsFolder() {
        // Names that differ only in letter case count as the same target.
        assertEquals("来源和目标不能相同", error("改名 A.txt -> a.txt"));
        assertEquals("跨目录请使用“移动”", error("改名 docs/a.txt -> b.txt"));
        assertEquals("b.txt", WorkspacePlan.parse("移动 docs/a.txt -> b.txt").destination);
        // of applies the same rules as parse, so an action that takes no destination or content
        // refuses them.
        assertEquals("该操作没有目标路径", message(() -> WorkspacePlan.of(WorkspacePlan.Action.READ, "a.txt", "b.txt", "")));
        assertEquals("该操作不需要正文", message(() -> WorkspacePlan.of(WorkspacePlan.Action.READ, "a.txt", "", "x")));
    }

    @Test public void protectedDeviceAndDottedNamesAreRefused() {
        // Each path hits the same generic refusal; passing the path as the assertion message makes
        // a failure name the offending case.
        for (String path : new String[] {"Secrets.json", "docs/API_KEYS.txt", "NUL.txt", "com3.txt", ".env.txt", "../a.txt",
                "a//b.txt", "a.txt.", "a:b.txt", "暂存_聚慧_1.txt", "回收_聚慧_0a1b2c3d_a.txt", "回收_聚慧_0a1b2c3d_a/b.txt"}) {
            assertEquals(path, "路径不在授权目录、文件名受保护或包含非法字符", error("删除 " + path));
        }
        // This path has eleven segments, which is refused as too deep.
        assertEquals("目录层级太深", error("删除 a/b/c/d/e/f/g/h/i/j/k.txt"));
    }

    @Test public void onlyRecycledNamesRestore() {
        // restoreName drops the folder and the recycle prefix with its eight-character tag.
        assertEquals("notes.txt", WorkspacePlan.parse("恢复 old/回收_聚慧_0a1b2c3d_notes.txt").restoreName());
        assertEquals("请选择由聚慧AI移到回收状态的文件", error("恢复 notes.txt"));
        // An upper-case tag is not accepted as recycled.
        assertEquals("请选择由聚慧AI移到回收状态的文件", error("恢复 回收_聚慧_0A1B2C3D_notes.txt"));
        assertEquals("不是可恢复文件", message(() -> WorkspacePlan.parse("读取 a.txt").restoreName()));
    }

    private static String error(String command) {
        return message(() -> WorkspacePlan.parse(command));
    }

    private static String message(org.junit.function.ThrowingRunnable call) {
        return assertThrows(IllegalArgumentException.class, call).getMessage();
    }
}
