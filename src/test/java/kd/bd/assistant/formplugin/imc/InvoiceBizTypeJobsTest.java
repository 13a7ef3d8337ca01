package kd.bd.assistant.formplugin.imc;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Jobs IMC1 and IMC2: the invoice business type form and its save check. */
class InvoiceBizTypeJobsTest {
    @Test
    void newTypeTakesTheCurrentOrgAndMayNotShareInvoiceTypeAndBusinessWithAnother() {
        // The first save is refused because the invoice type is already used by another business
        // type in the same domain.
        assertLog("imc/biztype.txt", "value createorg = 100",
                "op save: failed: 同一个领域内，同一种发票类型只能被一个发票业务类别引用。",
                "op save: success", "op save: success");
    }
}
