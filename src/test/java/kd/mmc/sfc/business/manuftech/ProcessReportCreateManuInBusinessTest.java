/*
 * Drives ProcessReportCreateManuInBusiness.createManuInBill against a fresh TestStore. With no
 * rows the push takes every product row of the report, and given rows set quantity, warehouse and
 * location per material. Input faults come back as coded results with nothing pushed. Faults found
 * after the push throw a KDBizException and still leave no inbound bill. A successful result
 * carries code 0 and has the new bill's number as its message.
 */
package kd.mmc.sfc.business.manuftech;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import static kd.mmc.sfc.business.manuftech.TestStore.assertQty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessReportCreateManuInBusinessTest {
    private static final String RULE = "sfc_processreport_manuin";
    private static final String INBOUND = "im_mdc_mftmanuinbill";
    private final ProcessReportCreateManuInBusiness business = new ProcessReportCreateManuInBusiness();

    @BeforeEach
    void open(@TempDir Path dir) throws IOException {
        TestStore.open(dir);
    }

    @Test
    void withoutAListTheWholeReportIsPutInStock() {
        // A null list stands for the whole report, so RPT-001's two product rows become two
        // inbound rows.
        Map<String, Object> result = business.createManuInBill("RPT-001", null, RULE);
        assertEquals("0", result.get("code"));
        DynamicObjectCollection rows = TestStore.bill(INBOUND, (String) result.get("message"))
                .getDynamicObjectCollection("billentry");
        assertEquals(2, rows.size());
        assertEquals("M-001", rows.get(0).getDynamicObject("material").getString("number"));
        assertQty("8", rows.get(0), "qty");
        assertEquals("M-002", rows.get(1).getDynamicObject("material").getString("number"));
        assertQty("5", rows.get(1), "baseqty");
    }

    @Test
    void aSmallerQuantityIsConvertedToTheBaseUnitAndStoredWhereNamed() {
        Map<String, Object> result = business.createManuInBill("RPT-002",
                List.of(Map.of("material", "M-001", "qty", 4, "warehouse", "WH01")), RULE);
        DynamicObject row = TestStore.bill(INBOUND, (String) result.get("message"))
                .getDynamicObjectCollection("billentry").get(0);
        assertQty("4", row, "qty");
        assertQty("48", row, "baseqty");
        assertQty("48", row, "receivalqty");
        assertEquals("WH01", row.getDynamicObject("warehouse").getString("number"));
        // With no location key the row gets no location at all.
        assertNull(row.get("location"));

        result = business.createManuInBill("RPT-002", List.of(Map.of("material", "M-001", "qty", 10, "location", "L01")),
                RULE);
        row = TestStore.bill(INBOUND, (String) result.get("message")).getDynamicObjectCollection("billentry").get(0);
        assertQty("120", row, "baseqty");
        assertEquals("L01", row.getDynamicObject("location").getString("number"));
    }

    @Test
    void inputChecksReturnTheirCodeAndPushNothing() {
        // Each bad input stops before the push with its own code. In order, the inputs are an
        // empty report number, an unknown report, a row without material, a zero quantity, one
        // material given twice, an unknown material, and M-002 on RPT-002.
        assertEquals("sfc.100001", code("", null));
        assertEquals("sfc.100002", code("RPT-404", null));
        assertEquals("sfc.100004", code("RPT-002", List.of(Map.of("qty", 1))));
        assertEquals("sfc.100005", code("RPT-002", List.of(Map.of("material", "M-001", "qty", 0))));
        assertEquals("sfc.100006", code("RPT-001",
                List.of(Map.of("material", "M-001", "qty", 1), Map.of("material", "M-001", "qty", 2))));
        assertEquals("sfc.100007", code("RPT-002", List.of(Map.of("material", "M-404", "qty", 1))));
        assertEquals("sfc.100008", code("RPT-002", List.of(Map.of("material", "M-002", "qty", 1))));
        // Saving a clone leaves two bills numbered RPT-002, which the number check answers with
        // sfc.100003.
        DynamicObject twin = (DynamicObject) OrmUtils.clone(TestStore.bill("sfc_processreportbill", "RPT-002"), false, true);
        SaveServiceHelper.save(new DynamicObject[] {twin});
        assertEquals("sfc.100003", code("RPT-002", null));
        // None of the calls above created an inbound bill.
        assertEquals(0, TestStore.count(INBOUND));
    }

    @Test
    void failuresAfterThePushThrowTheirMessage() {
        String message = assertThrows(KDBizException.class, () -> business.createManuInBill("RPT-002",
                List.of(Map.of("material", "M-001", "qty", 11)), RULE)).getMessage();
        assertTrue(message.contains("可入库数量（10）小于待入库数量（11）"), message);
        message = assertThrows(KDBizException.class,
                () -> business.createManuInBill("RPT-002", null, "sfc_manftech_processreport")).getMessage();
        assertTrue(message.contains("sfc_manftech_processreport"), message);
        // Neither failed push left an inbound bill behind.
        assertEquals(0, TestStore.count(INBOUND));
    }

    private Object code(String report, List<Map<String, Object>> params) {
        return business.createManuInBill(report, params, RULE).get("code");
    }
}
