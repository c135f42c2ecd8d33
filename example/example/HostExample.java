/*
 * Runs each job of the module once against one shared in-memory store and prints what came back.
 * main first empties StandInStore and the list ExternalErp.received() returns. Each step then
 * seeds records through SaveServiceHelper, using the obj, save and lines helpers, calls one
 * service, and reads the effect back with QueryServiceHelper. All steps share the store, so their
 * order matters. The approval and sample bills point at admission bill 1 through the aptitude
 * object. Steps 7 and 8 reuse the org from step 6. Step 14 collects every qualify-house record the
 * steps before it left.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import erp.ExternalErp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.srm.service.SrmAptitudeAuditBotpUtil;
import kd.scm.srm.service.SrmCategoryConfigService;
import kd.scm.srm.service.SrmMultiTimesSupApproveService;
import kd.scm.srm.service.SrmScoreEndOpService;
import kd.scm.srm.service.SrmSupApproveIsNodeCompleted;
import kd.scm.srm.service.autoeva.SrmAutoEvaTplPushService;
import kd.scm.srm.service.jointplugin.SrmCategorySynCqStdPlugin;
import kd.scm.srm.service.jointplugin.SrmCategorySynXkStdPlugin;
import kd.scm.srm.service.nodeflow.SrmSampleNodeService;
import kd.scm.srm.service.qualify.SrmQualifiedService;

/**
 * Plays the host's part: seeds the stand-in store through the host's helpers, calls each job of the
 * module once from its start and prints its result.
 */
public class HostExample {
    /**
     * A fixed day, so the printed output does not depend on the clock; it serves as modify time,
     * effect date and push date.
     */
    private static final Date TODAY = date(2026, 3, 15);

    public static void main(String[] args) {
        // the host keeps the module's info logs out of the console
        Logger.getLogger("").setLevel(Level.WARNING);
        // Clearing first makes a rerun in the same JVM start from an empty store, so counts and
        // queries without filters see only this run's records.
        StandInStore.clear();
        // Step 8 prints this list, so it must not hold rows from an earlier run.
        ExternalErp.received().clear();
        // Built with a null entity, so they are plain objects that are never saved; they serve
        // only as reference values inside bills and rows. Id 1 of aptitude is what ties later
        // bills to admission bill 1.
        DynamicObject category = obj(null, "id", 501L, "name", "钢材", "number", "CAT-501");
        DynamicObject material = obj(null, "id", 601L, "name", "螺栓", "number", "MAT-601");
        DynamicObject aptitude = obj(null, "id", 1L, "number", "ZR-001", "issample", true, "ismaterial", false);

        // 1 admission bill 1 passed and audited: push its downstream bills
        save("srm_aptitudeexam", "id", 1L, "billno", "ZR-001", "isscene", true, "issample", true, "ismaterial", true,
                "isapprove", true, "examresult", "0", "auditstatus", "C", "entryentity", lines(
                        obj(null, "categorytype", "B", "category", category),
                        obj(null, "categorytype", "A", "category", category, "material", material)));
        // The returned text is printed as is; the bills it pushed are counted below.
        String message = new SrmAptitudeAuditBotpUtil().aptitudePushBill(1L);
        StringBuilder pushed = new StringBuilder();
        // Counts, for each downstream bill type, the records whose srcbillid is 1, printed as
        // type=count.
        for (String bill : new String[]{"srm_sceneexam", "srm_sampleexam", "srm_materialexam", "srm_supapprove"}) {
            pushed.append(bill).append('=').append(QueryServiceHelper.query(bill, "id", new QFilter("srcbillid", "=", 1L).toArray()).size()).append(' ');
        }
        System.out.println("downstream bills pushed: " + pushed + "message: '" + message + "'");

        // 2 approval bill 2 passed both rows of admission bill 1
        save("srm_supapprove", "id", 2L, "billno", "SA-001", "auditstatus", "C", "aptitudeno", aptitude, "entryentity", lines(
                obj(null, "categorytype", "B", "category", category, "categorystatus", "1", "sampleno", "YP-001", "testresult", "1"),
                obj(null, "categorytype", "A", "category", category, "material", material, "categorystatus", "1", "sampleno", "YP-001", "testresult", "1")));
        // The first check passes admission id 1 with approval billno SA-001; the second passes the
        // approval entity name and admission id 1 without a bill number.
        SrmSupApproveIsNodeCompleted completed = new SrmSupApproveIsNodeCompleted();
        System.out.println("admission completed: " + completed.isStepCompleted(1L, "SA-001")
                + ", without category param: " + completed.isStepCompletedWhenUnUseCategoryParam("srm_supapprove", 1L));

        // 3, 4 approval bill 3: the second row has no sample yet
        save("srm_supapprove", "id", 3L, "billno", "SA-002", "aptitudeno", aptitude, "entryentity", lines(
                obj(null, "categorytype", "B", "category", category, "categorystatus", "1", "sampleno", "YP-001", "testresult", "1"),
                obj(null, "categorytype", "A", "material", material, "categorystatus", "1")));
        SrmMultiTimesSupApproveService approveService = new SrmMultiTimesSupApproveService();
        // The map carries less, all and msgContent; msgContent may hold CRLF line breaks, which
        // are turned into spaces so the result prints on one line.
        Map<String, Object> valid = approveService.isValidApproveRowData(3L);
        System.out.println("row check less=" + valid.get("less") + " all=" + valid.get("all") + " " + valid.get("msgContent").toString().replace("\r\n", " "));
        approveService.deleteNotApproveRowEntryData(3L);
        // Selecting an entry field returns one row per remaining entry row of bill 3, so the size
        // is the number of rows kept.
        System.out.println("rows left after deleting failing ones: "
                + QueryServiceHelper.query("srm_supapprove", "entryentity.categorytype", new QFilter("id", "=", 3L).toArray()).size());

        // 5 an audited sample check for admission bill 1
        save("srm_sampleexam", "billno", "YP-001", "aptitudeno", aptitude, "billstatus", "C", "auditstatus", "C",
                "entryentity", lines(obj(null, "category", category, "testresult", "1")));
        // An empty object that setNodeBillnoAndStatus fills; only nodestatus and nodebillno are
        // read back.
        DynamicObject node = new DynamicObject();
        new SrmSampleNodeService().setNodeBillnoAndStatus("srm_sampleexam", 1L, node, obj(null, "category", category));
        System.out.println("sample node status " + node.getString("nodestatus") + ", bill " + node.getString("nodebillno"));

        // 6 category configuration: on at level 2 for the app, off for org 100
        SystemParamServiceHelper.setParameter("srm", null, "iscategoryconfig", true);
        SystemParamServiceHelper.setParameter("srm", null, "categoryconfiglevel", "2");
        SystemParamServiceHelper.setParameter("srm", 100L, "iscategoryconfig", false);
        SrmCategoryConfigService config = new SrmCategoryConfigService();
        DynamicObject org = obj(null, "id", 100L, "number", "ORG-100");
        // isCategory is given org 100 as an object, and getCategoryLeve is given null, so the last
        // pair asks with an org object and with no org.
        System.out.println("app: " + config.isCategoryConfig() + "/" + config.getCategoryConfigLevel() + ", org 100: "
                + config.isCategoryConfig(100L) + "/" + config.getCategoryConfigLevel(100L) + ", by object: "
                + config.isCategory(org) + "/" + config.getCategoryLeve(null));

        // 7, 8 supplier category rows: one in use, one disabled
        DynamicObject supplier = obj(null, "id", 200L, "number", "SUP-200");
        // Row 701 has auditstatus "1", type B and a category, and it is on the source list. Row
        // 702 has auditstatus "2", type A and a material, and it is off the list. Both plugins
        // below get the same two rows.
        List<DynamicObject> rows = Arrays.asList(
                obj(null, "id", 701L, "issourcelist", true, "auditstatus", "1", "categorytype", "B", "category", category,
                        "org", org, "supplier", supplier, "modifier", 9L, "modifytime", TODAY, "effectdate", TODAY, "expirydate", date(2027, 3, 15)),
                obj(null, "id", 702L, "issourcelist", false, "auditstatus", "2", "categorytype", "A", "material", material,
                        "org", org, "supplier", supplier, "effectdate", TODAY, "expirydate", TODAY));
        new SrmCategorySynCqStdPlugin().buildJointParam(rows);
        // A null filter lists every pm_sourcelist row, one per entry line, with its supplier,
        // materialsort and srcentryid.
        System.out.println("source list entries: " + QueryServiceHelper.query("pm_sourcelist", "supplier,entryentity.materialsort,entryentity.srcentryid", null));
        new SrmCategorySynXkStdPlugin().buildJointParam(rows);
        System.out.println("sent to the external ERP: " + ExternalErp.received());

        // 9 plan 10 whose score bills all ended
        save("srm_evaplan", "id", 10L, "bizstatus", "D");
        save("srm_score", "taskbillid", 10L, "bizstatus", "H");
        save("srm_score", "taskbillid", 10L, "bizstatus", "H");
        new SrmScoreEndOpService().setEndEvaPlanStatus(Collections.singleton(10L));
        // queryOne without a filter is enough here, because plan 10 is the only evaluation plan
        // until step 10 pushes more.
        System.out.println("plan status: " + QueryServiceHelper.queryOne("srm_evaplan", "bizstatus", null).getString("bizstatus"));

        // 10 a monthly template on day 1 pushing plans from purchase orders
        save("srm_autoevatpl", "id", 20L, "number", "TPL-1", "name", "月度评估", "pushtype", "srm_evaplan",
                "billobject", obj(null, "id", 21L, "number", "pm_purorder"), "evaorgvalue", "org", "suppliervalue", "supplier",
                "evatype", 1L, "finishdateoffset", 15, "exectype", "1", "enable", true, "repeatunit", "2", "repeatnumber", 1,
                "execday", 1, "exectime", -1, "effectivedate", date(2026, 1, 1), "expiringdate", date(2026, 12, 31),
                "entryentity", lines(obj(null, "indexclass", 31L, "scorervaluetype", "1", "scorer", 41L, "scorerweight", new BigDecimal(100))));
        save("pm_purorder", "id", 30L, "billno", "PO-001", "org", 100L, "supplier", 200L);
        SrmAutoEvaTplPushService pushService = new SrmAutoEvaTplPushService();
        // Source bill ids go in as strings; "30" is the purchase order saved above, and 20 is the
        // template.
        pushService.opPush(Collections.singletonList("30"), 20L, TODAY);
        // Plans are filtered on srcbillid 20, the template id, not the purchase order id; the log
        // query has no filter, so it shows every log row.
        System.out.println("plans: " + QueryServiceHelper.query("srm_evaplan", "billno,entryentity.supplier,srcbillid", new QFilter("srcbillid", "=", 20L).toArray())
                + " logs: " + QueryServiceHelper.query("srm_autoevatpl_log", "execstatus,targetbillno", null));

        // 11 scheduled push: once per period, then a retry of template 20
        pushService.regularPush(TODAY, null, false);
        pushService.regularPush(TODAY, null, false);
        pushService.regularPush(TODAY, 20L, true);
        // The tag joins the template number with the year and the month of TODAY.
        System.out.println("scheduled logs: " + QueryServiceHelper.query("srm_autoevatpl_log", "tag,execstatus,targetbillno", new QFilter("tag", "=", "TPL-1-2026-3").toArray()));

        // 12-14 qualified supplier house for supplier 200
        save("srm_supplier", "id", 200L, "number", "SUP-200", "name", "华东钢铁");
        SrmQualifiedService qualified = new SrmQualifiedService();
        // Supplier 200 goes to orgs 100 and 101 with isCover false; 999 goes to org 100 only.
        System.out.println("to qualified house: " + qualified.srmSupplierToQLF(200L, new HashSet<>(Arrays.asList(100L, 101L)), false)
                + ", unknown supplier: " + qualified.srmSupplierToQualified(Collections.singletonMap(999L, Collections.singleton(100L)), false));
        // Question 50 names supplier 200 through questionsupplier, and isquestion true is the
        // value handed on with it.
        save("srm_questions", "id", 50L, "questionsupplier", supplier);
        Map<String, Object> questionValues = new HashMap<>();
        questionValues.put("isquestion", true);
        System.out.println("from questions: " + qualified.srmQuestionToQualified(Collections.singletonList(50L), questionValues));
        List<Long> records = new ArrayList<>();
        // Collects the id of every qualify-house record in the store, whichever step made it, and
        // passes them all on with the flag set.
        QueryServiceHelper.query("srm_supplier_qualifyhouse", "id", null).forEach(row -> records.add(row.getLong("id")));
        System.out.println("to individualized data: " + qualified.srmQualifiedToIndividualize(records, true) + " (null is success)");
    }

    /**
     * Reads nameValues as name, value pairs in turn. An odd count fails on nameValues[i + 1], and
     * a name that is not a String fails the cast. A null entity gives an untyped object for
     * references and entry rows; a named one carries its entity type for saving.
     */
    private static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = entity == null ? new DynamicObject() : new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /**
     * Saves one record per call, built from the same name, value pairs as obj.
     */
    private static void save(String entity, Object... nameValues) {
        SaveServiceHelper.save(new DynamicObject[]{obj(entity, nameValues)});
    }

    /**
     * An anonymous subclass whose instance initializer adds the rows in the order given.
     */
    private static DynamicObjectCollection lines(DynamicObject... lines) {
        return new DynamicObjectCollection() {{ addAll(Arrays.asList(lines)); }};
    }

    /**
     * clear() zeroes every field first, so the result is midnight with no milliseconds. The month
     * is taken 1-based and lowered by one for Calendar, so date(2026, 3, 15) sets Calendar month
     * 2.
     */
    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
