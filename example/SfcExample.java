/*
 * Runs one business job against a file-backed store from the command line. main opens the store
 * named by the first argument, and call picks the job by the second argument and turns the
 * remaining arguments into that job's parameters. main then prints the result, or the message of a
 * RuntimeException, and flushes the store. JSON arguments go through one shared Gson that reads
 * numbers as BigDecimal. Bill arguments are bill numbers, which load resolves with one billno
 * query each.
 */
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.manuftech.ManuftecMergeChecker;
import kd.mmc.sfc.business.manuftech.ProcessReportCreateManuInBusiness;
import kd.mmc.sfc.business.manuftech.QuerySfcUtils;
import kd.mmc.sfc.business.manuftech.SFCXManfteLogHelper;
import kd.mmc.sfc.business.manuftech.SfcCreateProcessReportBusiness;
import kd.mmc.sfc.business.manuftech.WriteRepSubentryBOTPHelper;

/**
 * The host's part: loads the store from a data file, makes one call of one job, prints what it
 * returned (or the message of what it threw) and writes the store back.
 * Usage: SfcExample <data file> <call> <args...>; lists and maps are given as JSON text, bills by
 * their numbers.
 */
public class SfcExample {
    /**
     * With the BIG_DECIMAL policy, a JSON number such as 4 or 4.5 inside a map or list is read as
     * a BigDecimal instead of a Double, so quantities reach the jobs without binary rounding.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL).create();

    public static void main(String[] args) throws Exception {
        DataStore.open(Paths.get(args[0]));
        try {
            System.out.println(call(args));
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
        }
        // The flush also runs after a caught RuntimeException, so the store is written back
        // whether the job returned or threw one; any other Throwable leaves main before this line.
        DataStore.flush();
    }

    private static Object call(String[] a) {
        switch (a[1]) {
            case "getSfcMap":
                return QuerySfcUtils.getSfcMap(a[2], a[3], a[4]);
            case "getSfcMapBatch":
                // The fourth argument is a JSON array, and copying it into a HashSet drops
                // repeated values.
                return QuerySfcUtils.getSfcMap(a[2], a[3], new HashSet<String>(GSON.fromJson(a[4], List.class)));
            case "createReportBill":
                return new SfcCreateProcessReportBusiness().createReportBill(a[2], a[3], a[4], a[5], rows(a[6]),
                        rows(a[7]), rows(a[8]), a[9]);
            case "reportChargeAgainst":
                return new SfcCreateProcessReportBusiness().reportChargeAgainst(a[2], a[3], a[4], a[5], a[6], a[7]);
            case "createManuInBill":
                return new ProcessReportCreateManuInBusiness().createManuInBill(a[2], rows(a[3]), a[4]);
            case "writeRepSubentry": {
                // Report numbers start at the third argument. Each loaded report is wrapped for
                // the helper, and the reports are saved only after the helper returns, so whatever
                // it set on them is stored.
                DynamicObject[] reports = load("sfc_processreportbill", a);
                List<ExtendedDataEntity> entities = new ArrayList<>();
                for (DynamicObject report : reports) {
                    entities.add(new ExtendedDataEntity(report));
                }
                WriteRepSubentryBOTPHelper.writeRepSubentry(entities.toArray(new ExtendedDataEntity[0]), "sfc_manftech");
                SaveServiceHelper.save(reports);
                return "OK";
            }
            case "recordLog":
                SFCXManfteLogHelper.recordLog(load("sfc_xmanftech", a));
                return "OK";
            case "checkManuftech": {
                Map<Object, String> idNoMapping = new HashMap<>();
                // The last argument is a JSON object from order id to order number. JSON keys are
                // text, so each key is parsed to a Long before it goes into the map; for example,
                // {"5001":"MO-001"} gives 5001L mapped to MO-001. A non-numeric key makes
                // Long.valueOf throw NumberFormatException.
                Map<String, String> orders = GSON.fromJson(a[a.length - 1], new TypeToken<Map<String, String>>() { }.getType());
                orders.forEach((id, number) -> idNoMapping.put(Long.valueOf(id), number));
                // copyOf drops that last argument, so only the plan numbers between the call name
                // and the JSON reach load.
                ManuftecMergeChecker.checkManuftech(load("sfc_manftech", java.util.Arrays.copyOf(a, a.length - 1)), idNoMapping);
                return "OK";
            }
            default:
                // This is thrown inside main's try, so an unknown call name ends as a printed
                // message, not a stack trace.
                throw new IllegalArgumentException("Unknown call " + a[1]);
        }
    }

    /** The bills whose numbers follow the call name, in that order. */
    private static DynamicObject[] load(String entity, String[] a) {
        // Each number can match no bill, one bill or several. Matches are appended number by
        // number in argument order, so a number with no bill adds nothing and the array can be
        // shorter than the argument list.
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 2; i < a.length; i++) {
            bills.addAll(List.of(BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("billno", "=", a[i])})));
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /**
     * Expects a JSON array of objects, whose numbers become BigDecimal through GSON.
     */
    private static List<Map<String, Object>> rows(String json) {
        return GSON.fromJson(json, new TypeToken<List<Map<String, Object>>>() { }.getType());
    }
}
