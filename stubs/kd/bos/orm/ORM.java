/* Stand-in for the platform: hands out new ids from the data store. */
package kd.bos.orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return DataStore.genIds(count);
    }
}
