package kd.bd.assistant.plugin.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.Scripts.run;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Jobs BOM1-BOM32 (BOM version rules and versions, production groups), CFG1-CFG3 (configured code), UT1 (LogUtils). */
class BomJobsTest {
    @Test
    void logEntryNamesUserAppEntityAndOrgFallingBackToTheContextOrg() {
        List<String> log = run("bom/logutils.txt").stream().map(l -> l.replaceAll(", time [^)]*\\)$", ")"))
                .collect(Collectors.toList());
        String tail = ", entity bd_bomversionrule_new, client web, ip 127.0.0.1)";
        assertEquals(List.of("result: 修改: 已修改 (user 1, org 100, app 1LOG0SX0KW+S" + tail,
                "result: 修改: 已修改 (user 1, org 100, app 1LOG0SX0KW+S" + tail,
                "result: 删除: 已删除 (user 1, org 101, app 1LOG0SX0KW+S" + tail,
                "result: 修改: 已修改 (user 1, org 101, app  " + tail), log);
    }
}
