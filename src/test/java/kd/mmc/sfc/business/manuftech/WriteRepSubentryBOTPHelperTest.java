/*
 * Runs writeRepSubentry on report RPT-001 and checks that each summary row gets the activity rows
 * of its plan row. Each copied row carries its unit, resource, source row id and actual quantity.
 * A second run must add no rows.
 */
package kd.mmc.sfc.business.manuftech;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;

import static kd.mmc.sfc.business.manuftech.TestStore.assertQty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WriteRepSubentryBOTPHelperTest {

    @BeforeEach
    void open(@TempDir Path dir) throws IOException {
        TestStore.open(dir);
    }

    @Test
    void planActivitiesAreCopiedOnceWithTheFormulaValue() {
        DynamicObject report = TestStore.bill("sfc_processreportbill", "RPT-001");
        ExtendedDataEntity[] entities = {new ExtendedDataEntity(report)};
        // The report is changed in memory through the wrapper; nothing here saves it.
        WriteRepSubentryBOTPHelper.writeRepSubentry(entities, "sfc_manftech");
        DynamicObjectCollection sumEntrys = report.getDynamicObjectCollection("sumentry");
        DynamicObjectCollection first = sumEntrys.get(0).getDynamicObjectCollection("repsubentryentity");
        assertEquals(2, first.size());
        DynamicObject activity = first.get(0);
        assertEquals("ACT01", activity.getDynamicObject("repactivity").getString("number"));
        assertEquals("H", activity.getDynamicObject("repactivityunit").getString("number"));
        assertEquals("RES01", activity.getDynamicObject("represources").getString("number"));
        // sourceid holds the id of the plan's activity row as text.
        assertEquals("100131", activity.getString("sourceid"));
        assertQty("4", activity, "repactualqty");
        assertQty("2", first.get(1), "repactualqty");
        DynamicObjectCollection second = sumEntrys.get(1).getDynamicObjectCollection("repsubentryentity");
        assertQty("10", second.get(0), "repactualqty");
        // The second activity of the second summary row gets no actual quantity, yet still takes
        // seq 2.
        assertNull(second.get(1).get("repactualqty"));
        assertEquals(2, second.get(1).getInt("seq"));

        // A second run must leave both summary rows with two activities each.
        WriteRepSubentryBOTPHelper.writeRepSubentry(entities, "sfc_manftech");
        assertEquals(2, first.size());
        assertEquals(2, second.size());
    }
}
