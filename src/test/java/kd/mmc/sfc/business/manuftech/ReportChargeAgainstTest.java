/*
 * Checks SfcCreateProcessReportBusiness.reportChargeAgainst on a fresh TestStore. With empty order
 * and operation numbers every summary row of the report is reversed into its own bill, and giving
 * the two numbers narrows the rows. Bad dates or bill numbers return coded results. An enabled
 * system parameter replaces the book date with the reversal date. The result message lists the new
 * bill numbers separated by spaces, which the tests trim and split.
 */
package kd.mmc.sfc.business.manuftech;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import static kd.mmc.sfc.business.manuftech.TestStore.assertQty;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ReportChargeAgainstTest {
    private final SfcCreateProcessReportBusiness business = new SfcCreateProcessReportBusiness();

    @BeforeEach
    void open(@TempDir Path dir) throws IOException {
        TestStore.open(dir);
    }

    @Test
    void everyRowOfTheReportGetsANegatedChargeAgainstBill() {
        Map<String, Object> result = business.reportChargeAgainst("RPT-001", "", "", "错报", "2026-12-05", "2026-12-06");
        assertEquals("0", result.get("code"));
        Set<Long> reversedRows = new HashSet<>();
        for (String billno : result.get("message").toString().trim().split(" ")) {
            DynamicObject caBill = TestStore.bill("sfc_processreportbill", billno);
            assertEquals("错报", caBill.getString("careason"));
            // Every reversal points back to the fixture report RPT-001, whose id is 2001.
            assertEquals(2001L, caBill.getLong("casrcbillid"));
            assertEquals("2026-12-05", day(caBill, "reportdate"));
            assertEquals("2026-12-06", day(caBill, "bookdate"));
            DynamicObject row = caBill.getDynamicObjectCollection("sumentry").get(0);
            reversedRows.add(row.getLong("casrcentryid"));
            // Row 20011 reported a completqty of 8 and row 20012 reported 5, so their reversals
            // hold -8 and -5.
            assertQty(row.getLong("casrcentryid") == 20011L ? "-8" : "-5", row, "completqty");
        }
        // Both source rows must appear, so no row is skipped or reversed twice.
        assertEquals(Set.of(20011L, 20012L), reversedRows);
    }

    @Test
    void orderAndOperationNumbersNarrowTheRows() {
        // MO-001 with operation 0020 selects only row 20012, and the null book date falls back to
        // the reversal date.
        Map<String, Object> result = business.reportChargeAgainst("RPT-001", "MO-001", "0020", "r", "2026-12-05", null);
        DynamicObject caBill = TestStore.bill("sfc_processreportbill", result.get("message").toString().trim());
        DynamicObject row = caBill.getDynamicObjectCollection("sumentry").get(0);
        assertEquals(20012L, row.getLong("casrcentryid"));
        assertQty("-1", row, "scrapqty");
        assertEquals("2026-12-05", day(caBill, "bookdate"));
        // An order number that matches no row of the report gives sfc.100001.
        assertEquals("sfc.100001", business.reportChargeAgainst("RPT-001", "MO-002", "", "r", "2026-12-05", null)
                .get("code"));
    }

    @Test
    void checksReturnTheirCodes() {
        // The codes in order are for an unknown bill, a missing reversal date, a book date before
        // the reversal date, and a reversal date before the report date.
        assertEquals("sfc.100001", code("RPT-404", "2026-12-05", "2026-12-06"));
        assertEquals("sfc.100003", code("RPT-001", null, "2026-12-06"));
        assertEquals("sfc.100004", code("RPT-001", "2026-12-05", "2026-12-04"));
        assertEquals("sfc.100005", code("RPT-001", "2026-11-20", "2026-11-20"));
        // Dates are compared by day, so 2026-12-01 passes against a report made at 10:30 on that
        // day.
        assertEquals("0", code("RPT-001", "2026-12-01", "2026-12-01"), "same day as the report's 10:30");
        // A saved clone leaves two bills numbered RPT-002, which gives sfc.100002.
        DynamicObject twin = (DynamicObject) OrmUtils.clone(TestStore.bill("sfc_processreportbill", "RPT-002"), false, true);
        SaveServiceHelper.save(new DynamicObject[] {twin});
        assertEquals("sfc.100002", code("RPT-002", "2026-12-05", "2026-12-06"));
    }

    @Test
    void withInv0004OnTheChargeAgainstDateIsTheBookDate() {
        // Enabling record 131 of sbs_scmcapplevelparam makes the given book date 2026-12-03 give
        // way to the reversal date 2026-12-05.
        DynamicObject param = BusinessDataServiceHelper.loadSingle(131L, "sbs_scmcapplevelparam");
        param.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {param});
        Map<String, Object> result = business.reportChargeAgainst("RPT-002", "", "", "r", "2026-12-05", "2026-12-03");
        assertEquals("0", result.get("code"));
        assertEquals("2026-12-05",
                day(TestStore.bill("sfc_processreportbill", result.get("message").toString().trim()), "bookdate"));
    }

    private Object code(String billno, String caDate, String bookDate) {
        return business.reportChargeAgainst(billno, "", "", "r", caDate, bookDate).get("code");
    }

    /**
     * Keeps only the day, so time parts do not affect the date comparisons.
     */
    private static String day(DynamicObject bill, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate(field));
    }
}
