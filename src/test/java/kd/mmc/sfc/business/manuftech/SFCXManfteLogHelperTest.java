/*
 * Checks the change-log helper against a fresh copy of the example data opened before each test.
 * recordLog turns change bills into one log per plan, whose Markdown tables mark modified, added
 * and voided rows. Running it twice on the same bills shows that a second run replaces each log
 * rather than adding one. The field helpers decide when two values count as the same and how a
 * value or a change is shown.
 */
package kd.mmc.sfc.business.manuftech;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SFCXManfteLogHelperTest {

    /**
     * Each test starts from the same example data, so the logs written here do not carry into
     * other tests.
     */
    @BeforeEach
    void open(@TempDir Path dir) throws IOException {
        TestStore.open(dir);
    }

    @Test
    void recordLogWritesOneLogPerPlanAndReplacesItWhenRunAgain() {
        // The current user id is set as a system property before the logs are written; the creator
        // asserted below is read back from the saved log.
        System.setProperty("kd.userid", "10");
        DynamicObject[] changeBills = {TestStore.bill("sfc_xmanftech", "XMFT-001"),
            TestStore.bill("sfc_xmanftech", "XMFT-002")};
        // The second call over the same two bills must leave the count at two.
        SFCXManfteLogHelper.recordLog(changeBills);
        SFCXManfteLogHelper.recordLog(changeBills);
        assertEquals(2, TestStore.count("sfc_xmanftechlog"));

        DynamicObject first = log(1001L);
        assertEquals("XMFT-001", first.getString("xbillno"));
        assertEquals("张三", first.getDynamicObject("creator").getString("name"));
        String md = first.getString("xmdjson_tag");
        // A modified row keeps unchanged cells as they are and shows each changed one as old >>
        // **new**, with the change type in bold.
        assertTrue(md.contains("|**修改**|1|0010|切削|切削 >> **切削（改）**|总厂|机加中心 >> **装配中心**|"), md);
        // A number that rose (10 to 12) gets &uarr; after the bold new value.
        assertTrue(md.contains("|10 >> **12**&uarr;|"), md);
        // An added row is written in italics, with its change type in bold italics.
        assertTrue(md.contains("|***新增***|*1*|*0030*|*检验*|"), md);
        // A voided row is struck through, with its change type in bold inside the strike.
        assertTrue(md.contains("|~~**作废**~~|~~1~~|~~0020~~|"), md);

        md = log(1002L).getString("xmdjson_tag");
        // Header changes appear as a row of field name, old value and new value.
        assertTrue(md.contains("|生产组织|总厂|分厂|"), md);
        assertTrue(md.contains("|**修改**|1|主序列 >> **主序列（改）**|主序列|"), md);
        // The last table ends at its alignment row, because a modify row whose fields are all
        // unchanged adds nothing to it.
        assertTrue(md.endsWith("|:-:|"), "a modify row with no change is left out: " + md);
    }

    @Test
    void compareFieldTreatsEmptyValuesEqualNumbersKeysAndTextAsSame() {
        // Null against null and two empty locale values count as equal, numbers compare by value
        // whatever their scale or type (2 and 2.00, 5L and 5), and two loads of record 1 match
        // while records 1 and 2 do not.
        assertTrue(SFCXManfteLogHelper.compareField(null, null));
        assertTrue(SFCXManfteLogHelper.compareField(new OrmLocaleValue(), new OrmLocaleValue()));
        assertTrue(SFCXManfteLogHelper.compareField(new BigDecimal("2"), new BigDecimal("2.00")));
        assertFalse(SFCXManfteLogHelper.compareField(new BigDecimal("1.5"), new BigDecimal("1.8")));
        assertEquals("1.5 >> **1.8**&uarr;",
                SFCXManfteLogHelper.displayCompareFieldValue("oprqty", new BigDecimal("1.5"), new BigDecimal("1.8")));
        // Values that compare equal display as empty text.
        assertEquals("", SFCXManfteLogHelper.displayCompareFieldValue("oprqty", new BigDecimal("2"), new BigDecimal("2.00")));
        assertFalse(SFCXManfteLogHelper.compareField(new BigDecimal("2"), new BigDecimal("3")));
        assertTrue(SFCXManfteLogHelper.compareField(BusinessDataServiceHelper.loadSingle(1L, "bos_org"),
                BusinessDataServiceHelper.loadSingle(1L, "bos_org")));
        assertFalse(SFCXManfteLogHelper.compareField(BusinessDataServiceHelper.loadSingle(1L, "bos_org"),
                BusinessDataServiceHelper.loadSingle(2L, "bos_org")));
        assertTrue(SFCXManfteLogHelper.compareField(5L, 5));
        assertFalse(SFCXManfteLogHelper.compareField("a", null));
    }

    @Test
    void displayFieldValueNamesCodesAndFlags() {
        assertEquals("委外加工", SFCXManfteLogHelper.displayFieldValue("machiningtype", "1002"));
        assertEquals("**作废**", SFCXManfteLogHelper.displayFieldValue("oprchangetype", "3"));
        assertEquals("是", SFCXManfteLogHelper.displayFieldValue("collaborative", true));
        assertEquals("齿轮箱", SFCXManfteLogHelper.displayFieldValue("material",
                BusinessDataServiceHelper.loadSingle(51L, "bd_materialmftinfo")));
    }

    @Test
    void appendLineFeedPutsASpaceAfterEveryFiftyCharacters() {
        // The first space lands at index 50; the second lands at 101 because the first one shifts
        // it, so 120 characters become 122, and text under 50 characters comes back unchanged.
        String text = "x".repeat(120);
        String result = SFCXManfteLogHelper.appendLineFeed(text);
        assertEquals(' ', result.charAt(50));
        assertEquals(' ', result.charAt(101));
        assertEquals(122, result.length());
        assertEquals("x".repeat(49), SFCXManfteLogHelper.appendLineFeed("x".repeat(49)));
    }

    /**
     * Finds the log through the plan id kept in srcbillid; the [0] fails if no log was written.
     */
    private static DynamicObject log(long planId) {
        return BusinessDataServiceHelper.load("sfc_xmanftechlog", "id",
                new QFilter[] {new QFilter("srcbillid", "=", planId)})[0];
    }
}
