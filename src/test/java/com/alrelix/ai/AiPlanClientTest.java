package com.alrelix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;

public class AiPlanClientTest {
    @Test public void parseTakesOneFlatPlanOfStrings() throws Exception {
        WorkspacePlan plan = AiPlanClient.parse("```json\n{\"action\":\"Move\",\"path\":\"a.txt\",\"destination\":\"b/a.txt\"}\n```");
        assertEquals(WorkspacePlan.Action.MOVE, plan.action);
        assertEquals("b/a.txt", plan.destination);
        assertEquals("方案格式不安全，未执行", error("{\"action\":\"list\",\"path\":\".\",\"reason\":\"x\"}"));
        assertEquals("方案格式不安全，未执行", error("{\"action\":\"list\",\"path\":1}"));
        assertEquals("只接受一个 JSON 操作", error("{\"action\":\"list\",\"path\":\".\"} {\"action\":\"trash\"}"));
        assertEquals("只接受一个 JSON 操作", error("[{\"action\":\"list\",\"path\":\".\"}]"));
        assertThrows(JSONException.class, () -> AiPlanClient.parse("{\"action\":\"list\"}"));
    }

    private static String error(String reply) {
        return assertThrows(IllegalArgumentException.class, () -> AiPlanClient.parse(reply)).getMessage();
    }
}
