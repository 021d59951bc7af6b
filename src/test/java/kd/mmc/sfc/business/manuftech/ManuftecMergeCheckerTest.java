/*
 * Exercises ManuftecMergeChecker.checkManuftech on manufacturing plans loaded from a fresh
 * TestStore per test. Matching plans pass and remove their own orders from the id-to-number map.
 * The first field that differs throws a KDBizException naming it. Purchase fields are compared
 * only once the operation is outsourced.
 */
package kd.mmc.sfc.business.manuftech;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManuftecMergeCheckerTest {

    @BeforeEach
    void open(@TempDir Path dir) throws IOException {
        // TempDir gives each test its own directory, so edits and saves made in one test do not
        // reach the next.
        TestStore.open(dir);
    }

    @Test
    void matchingPlansPassAndTakeTheirOrdersOffTheMap() {
        // Wrapped in a HashMap because the checker removes entries, and a Map.of map alone cannot
        // change.
        Map<Object, String> orders = new HashMap<>(Map.of(5001L, "MO-001", 5002L, "MO-002"));
        ManuftecMergeChecker.checkManuftech(plans("MFT-001", "MFT-002"), orders);
        assertTrue(orders.isEmpty());
    }

    @Test
    void theFirstDifferenceThrowsItsMessage() {
        assertFails("“生产组织”不一致", plans("MFT-001", "MFT-003"), new HashMap<>());
        assertFails("第1行工序序列的“序列名称”不一致", plans("MFT-001", "MFT-004"), new HashMap<>());
        assertFails("第2行工序的“工作中心”不一致", plans("MFT-001", "MFT-005"), new HashMap<>());
        DynamicObject[] plans = plans("MFT-001", "MFT-002");
        // Removing the second activity of the first operation on one plan leaves the two plans
        // with unequal activity row counts.
        plans[1].getDynamicObjectCollection("oprentryentity").get(0).getDynamicObjectCollection("actsubentryentity")
                .remove(1);
        assertFails("第1行工序的工序活动列表的行数不一致", plans, new HashMap<>());
        // Neither plan takes 5009 off the map, so its order number appears in the message.
        assertFails("（工单编号：[MO-009]）", plans("MFT-001", "MFT-002"), new HashMap<>(Map.of(5009L, "MO-009")));
    }

    @Test
    void purchaseFieldsAreComparedOnlyForOutsourcedOperations() {
        DynamicObject[] plans = plans("MFT-001", "MFT-002");
        plans[1].getDynamicObjectCollection("oprentryentity").get(0).set("purchaseorg",
                BusinessDataServiceHelper.loadSingle(2L, "bos_org"));
        ManuftecMergeChecker.checkManuftech(plans, new HashMap<>());
        for (DynamicObject plan : plans) {
            // 1002 is the code of MachiningTypeEnum.OUTSOURCE; setting it on both plans brings the
            // differing purchase organization into the comparison.
            plan.getDynamicObjectCollection("oprentryentity").get(0).set("machiningtype", "1002");
        }
        assertFails("第1行工序的“采购组织”不一致", plans, new HashMap<>());
    }

    private static void assertFails(String expected, DynamicObject[] plans, Map<Object, String> orders) {
        String message = assertThrows(KDBizException.class,
                () -> ManuftecMergeChecker.checkManuftech(plans, orders)).getMessage();
        assertTrue(message.contains(expected), message);
    }

    private static DynamicObject[] plans(String... numbers) {
        DynamicObject[] plans = new DynamicObject[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            plans[i] = TestStore.bill("sfc_manftech", numbers[i]);
        }
        return plans;
    }
}
