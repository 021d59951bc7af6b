/*
 * Drives report-bill creation for an order, sequence and operation number against a fresh copy of
 * the example data. getSfcMap is checked for finding the plan and plan-row ids of an order.
 * createReportBill is checked for the saved report, its capped quantities and its person and
 * activity rows. Input errors come back as a code in the result map, and later failures are thrown
 * as KDBizException. Each failing case also checks that the count of report bills is unchanged, so
 * nothing is saved on error.
 */
package kd.mmc.sfc.business.manuftech;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import static kd.mmc.sfc.business.manuftech.TestStore.assertQty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SfcCreateProcessReportBusinessTest {
    /**
     * The conversion rule passed to createReportBill; any other rule fails with that rule's name
     * in the message.
     */
    private static final String RULE = "sfc_manftech_processreport";
    /**
     * The entity of the report bills that createReportBill saves and that the tests count.
     */
    private static final String REPORT = "sfc_processreportbill";
    private final SfcCreateProcessReportBusiness business = new SfcCreateProcessReportBusiness();

    @BeforeEach
    void open(@TempDir Path dir) throws IOException {
        TestStore.open(dir);
    }

    @Test
    void getSfcMapFindsThePlanRowsOfAnOrder() {
        // Operation 0020 of MO-001, sequence 1, is row 10013 of plan 1001; a set of operation
        // numbers gives the ids of all their rows.
        Map<String, Object> single = QuerySfcUtils.getSfcMap("MO-001", "1", "0020");
        assertEquals(Set.of(1001L), single.get("sfcIdSet"));
        assertEquals(Set.of(10013L), single.get("sfcEntryIdSet"));
        assertEquals("M-001", single.get("materialnumber"));
        assertEquals(Set.of(10012L, 10013L),
                QuerySfcUtils.getSfcMap("5001", "1", Set.of("0010", "0020")).get("sfcEntryIdSet"));
        // With no match, the id sets are empty and materialnumber is absent rather than null.
        Map<String, Object> none = QuerySfcUtils.getSfcMap("MO-001", "2", "0010");
        assertEquals(Set.of(), none.get("sfcIdSet"));
        assertFalse(none.containsKey("materialnumber"));
    }

    @Test
    void createReportBillSavesTheReportWithTheQuantitiesCapped() {
        // Reported by quantity, the summary asks for 9 qualified against 6 complete and the saved
        // row holds 6, so qualified is capped at the complete quantity, while scrap 4 is kept.
        Map<String, Object> result = business.createReportBill("MO-001", "1", "0010", "qty",
                List.of(Map.of("completqty", 6, "qualifyqty", 9, "scrapqty", 4, "workwasteqty", 3)),
                List.of(Map.of("userno", "P001", "qtyfield", 6, "proportion", 50)),
                List.of(Map.of("repactivity", "ACT01", "represources", "RES01", "actstandardformula", "F01",
                        "repbaseqty", 0.5, "repactualqty", 3, "repactualbegintime", "2026-12-01 08:00:00")), RULE);
        assertEquals("0", result.get("code"));
        assertEquals(true, result.get("success"));
        DynamicObject report = TestStore.bill(REPORT, (String) result.get("message"));
        // The bill number is built from the new bill's own id.
        assertEquals("autoapi-" + report.getPkValue(), report.getString("billno"));
        DynamicObject row = report.getDynamicObjectCollection("sumentry").get(0);
        // The summary row is tied to plan row 10012, which is operation 0010 of the order.
        assertEquals(10012L, row.getLong("oprentryid"));
        assertEquals("MO-001", row.getString("manufacturenun"));
        assertQty("6", row, "completqty");
        assertQty("6", row, "qualifyqty");
        assertQty("4", row, "scrapqty");
        assertQty("6", row, "junkqty");
        DynamicObject person = row.getDynamicObjectCollection("childreportentity").get(0);
        assertEquals("P001", person.getDynamicObject("userno").getString("number"));
        assertQty("6", person, "qtyfield");
        // In quantity mode a person row keeps qtyfield and drops the proportion.
        assertNull(person.get("proportion"));
        DynamicObject activity = row.getDynamicObjectCollection("repsubentryentity").get(0);
        assertEquals("RES01", activity.getDynamicObject("represources").getString("number"));
        assertEquals("F01", activity.getDynamicObject("actstandardformula").getString("number"));
        assertQty("3", activity, "repactualqty");
        // The begin time, given as text, is stored as a date.
        assertTrue(activity.getDate("repactualbegintime") != null);
        assertEquals("M-001", report.getDynamicObjectCollection("treeentryentity").get(0)
                .getDynamicObject("material").getString("number"));
    }

    @Test
    void personRowsTakeTheProportionUnlessReportedByQuantity() {
        // In ratio mode with no summary rows, the complete quantity comes out as 10, the same
        // figure the over-report message below gives as available. The person row keeps its
        // proportion but not qtyfield.
        Map<String, Object> result = business.createReportBill("MO-001", "1", "0020", "ratio", null,
                List.of(Map.of("userno", "P002", "qtyfield", 6, "proportion", 100)), null, RULE);
        DynamicObject row = TestStore.bill(REPORT, (String) result.get("message"))
                .getDynamicObjectCollection("sumentry").get(0);
        assertQty("10", row, "completqty");
        DynamicObject person = row.getDynamicObjectCollection("childreportentity").get(0);
        assertQty("100", person, "proportion");
        assertNull(person.get("qtyfield"));
    }

    @Test
    void inputChecksReturnTheirCodeAndPushNothing() {
        // These checks return a code in the map instead of throwing: an empty order number, an
        // operation with no plan row, a zero complete quantity, a negative scrap quantity, and a
        // second plan for the same order.
        int reports = TestStore.count(REPORT);
        assertEquals("sfc.100001", business.createReportBill("", "1", "0010", "qty", null, null, null, RULE).get("code"));
        assertEquals("sfc.100002",
                business.createReportBill("MO-001", "1", "0090", "qty", null, null, null, RULE).get("code"));
        assertEquals("sfc.100004", business.createReportBill("MO-001", "1", "0010", "qty",
                List.of(Map.of("completqty", 0)), null, null, RULE).get("code"));
        assertEquals("sfc.100005", business.createReportBill("MO-001", "1", "0010", "qty",
                List.of(Map.of("completqty", 5, "scrapqty", -1)), null, null, RULE).get("code"));
        // A copy of the plan saved under another bill number and without its id gives the order a
        // second plan, which is rejected with sfc.100003.
        DynamicObject copy = (DynamicObject) OrmUtils.clone(TestStore.bill("sfc_manftech", "MFT-001"), false, true);
        copy.set("billno", "MFT-COPY");
        SaveServiceHelper.save(new DynamicObject[] {copy});
        assertEquals("sfc.100003",
                business.createReportBill("MO-001", "1", "0010", "qty", null, null, null, RULE).get("code"));
        // None of the rejected calls saved a report.
        assertEquals(reports, TestStore.count(REPORT));
    }

    @Test
    void failuresAfterThePushThrowTheirMessageAndSaveNothing() {
        int reports = TestStore.count(REPORT);
        // Asking for 12 when only 10 can be reported fails with both figures in the message.
        assertTrue(failure(List.of(Map.of("completqty", 12)), null, null, RULE)
                .contains("可汇报数（10）小于本次待汇报数（12）"));
        // Person, activity, resource and formula numbers that cannot be found each appear in their
        // message.
        assertTrue(failure(null, List.of(Map.of("userno", "P999")), null, RULE).contains("P999"));
        assertTrue(failure(null, null, List.of(Map.of("repactivity", "ACT99")), RULE).contains("ACT99"));
        assertTrue(failure(null, null, List.of(Map.of("repactivity", "ACT01", "represources", "RES99")), RULE)
                .contains("RES99"));
        assertTrue(failure(null, null, List.of(Map.of("repactivity", "ACT01", "actstandardformula", "F99")), RULE)
                .contains("F99"));
        assertTrue(failure(null, null, null, "sfc_processreport_manuin").contains("sfc_processreport_manuin"));
        assertEquals(reports, TestStore.count(REPORT));

        // The next report takes the next id, so its bill number is already taken and the save fails.
        DynamicObject taken = TestStore.bill(REPORT, "RPT-002");
        // Generating an id here uses one up, so the report created next gets that id plus one, and
        // RPT-002 now holds the bill number that report will want.
        taken.set("billno", "autoapi-" + (ORM.create().genLongIds(REPORT, 1)[0] + 1));
        SaveServiceHelper.save(new DynamicObject[] {taken});
        assertTrue(failure(null, null, null, RULE).contains("保存工序汇报单出现异常：单据编号 " + taken.getString("billno")));
        // The failed save leaves the count as it was.
        assertEquals(reports, TestStore.count(REPORT));
    }

    /**
     * Calls createReportBill for operation 0010 of MO-001 in quantity mode under the given rule,
     * expects a KDBizException and returns its message.
     */
    private String failure(List<Map<String, Object>> sums, List<Map<String, Object>> persons,
            List<Map<String, Object>> activities, String rule) {
        return assertThrows(KDBizException.class, () -> business.createReportBill("MO-001", "1", "0010", "qty", sums,
                persons, activities, rule)).getMessage();
    }
}
