/*
 * Each test copies example/data.json into its own temporary folder before opening it, so bills
 * saved by one test never reach the shared file or another test.
 */
package kd.mmc.sfc.business.manuftech;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Opens a copy of the example's data file as the store, and reads bills back from it.
 */
final class TestStore {

    private TestStore() {
    }

    static void open(Path dir) throws IOException {
        Path copy = dir.resolve("data.json");
        // The path is relative, so the tests must run from the folder that holds example;
        // Files.copy throws if data.json already exists in dir.
        Files.copy(Paths.get("example/data.json"), copy);
        DataStore.open(copy);
    }

    static DynamicObject bill(String entity, String billno) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[] {new QFilter("billno", "=", billno)});
        // Fails the test unless exactly one bill has that number.
        assertEquals(1, bills.length, entity + " " + billno);
        return bills[0];
    }

    static int count(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[0]).length;
    }

    static void assertQty(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so an expected 6 matches a stored 6.00.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " " + row.get(field));
    }
}
