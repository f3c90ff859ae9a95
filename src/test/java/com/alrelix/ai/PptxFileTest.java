package com.alrelix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class PptxFileTest {
    @Test public void slidesFollowBlankLinesWithTitleThenBody() throws Exception {
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                PptxFile.make("旅行计划.pptx", "行程\n第一天 & 第二天\n预算 < 5000\n\n\n总结\n回家")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                parts.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(parts.get("docProps/core.xml").contains("<dc:title>旅行计划</dc:title>"));
        String presentation = parts.get("ppt/presentation.xml");
        assertEquals(2, presentation.split("<p:sldId ").length - 1);
        assertTrue(parts.get("ppt/_rels/presentation.xml.rels").contains("Target=\"slides/slide2.xml\""));
        assertTrue(parts.get("ppt/slides/slide1.xml").matches("(?s).*<a:t>行程</a:t>.*<a:t>第一天 &amp; 第二天</a:t>.*<a:t>预算 &lt; 5000</a:t>.*"));
        assertTrue(parts.get("ppt/slides/slide2.xml").matches("(?s).*<a:t>总结</a:t>.*<a:t>回家</a:t>.*"));
        assertEquals(null, parts.get("ppt/slides/slide3.xml"));
        assertTrue(parts.get("[Content_Types].xml").contains("/ppt/slides/slide2.xml"));
    }
}
