/*
 * Tests the supplier admission jobs: pushing downstream bills from admissions, deciding whether an
 * admission's approval step is complete, checking and trimming approval rows, and filling a sample
 * node line. Each test starts from a cleared store. Approval and sample bills point at their
 * admission through an aptitudeno header built by head. Once newFlow sets the enablenewaccessflow
 * system parameter, access node rows take over from the header flags for the rest of that test.
 */
package kd.scm.srm.service;

import static kd.scm.srm.Fixture.lines;
import static kd.scm.srm.Fixture.obj;
import static kd.scm.srm.Fixture.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.srm.service.nodeflow.SrmSampleNodeService;

class AdmissionJobsTest {
    /**
     * The four bill kinds a fully flagged admission pushes; each is counted by srcbillid.
     */
    static final String[] KINDS = {"srm_sceneexam", "srm_sampleexam", "srm_materialexam", "srm_supapprove"};
    /**
     * Row message endings that isValidApproveRowData writes after the row's quoted name.
     */
    static final String OK = "校验通过，可以生效。\r\n", NO_STATUS = "引入状态为空。\r\n";
    final SrmSupApproveIsNodeCompleted completed = new SrmSupApproveIsNodeCompleted();
    final SrmMultiTimesSupApproveService approve = new SrmMultiTimesSupApproveService();

    @BeforeEach
    void clear() {
        StandInStore.clear();
    }

    static void newFlow() {
        // Switches to the new access flow, in which node rows rather than the header's sample flag
        // decide the checks.
        SystemParamServiceHelper.setParameter("srm", null, "enablenewaccessflow", true);
    }

    static long id(DynamicObject o) {
        return o.getLong("id");
    }

    static DynamicObject head(long ap, boolean sample) {
        // Admission header as referenced from downstream bills; only issample varies, and
        // ismaterial stays false.
        return obj(null, "id", ap, "number", "ZR" + ap, "issample", sample, "ismaterial", false);
    }

    /**
     * Each flag is on when its word occurs in flags, so "approve" alone gives an admission that
     * asks only for an approval bill.
     */
    static long admission(String flags, String exam, String audit) {
        return id(save("srm_aptitudeexam", "examresult", exam, "auditstatus", audit, "isscene", flags.contains("scene"),
                "issample", flags.contains("sample"), "ismaterial", flags.contains("material"), "isapprove", flags.contains("approve")));
    }

    static int pushed(String kind, long src) {
        // Counts bills of the kind whose srcbillid is the admission. Bills the test saves directly
        // carry no srcbillid and are not counted.
        return QueryServiceHelper.query(kind, "id", new QFilter("srcbillid", "=", src).toArray()).size();
    }

    @Test
    void pushesMissingDownstreamBillsOfPassedAuditedAdmissions() {
        String all = "scene sample material approve";
        // According to the assertions below, only exam result "0" together with audit status "C"
        // pushes anything. unaudited and failed each miss one half of that.
        long passed = admission(all, "0", "C"), unaudited = admission(all, "0", "A");
        long failed = admission(all, "1", "C"), approveOnly = admission("approve", "0", "C");
        long linked = admission(all, "0", "C");
        // This sample bill is already tied to linked through aptitudeno, so no second sample bill
        // is pushed for linked, while its other three kinds still are.
        save("srm_sampleexam", "aptitudeno", linked);

        // Ids are passed both as longs and as a string, and the expected message is empty.
        assertEquals("", new SrmAptitudeAuditBotpUtil().aptitudePushBill(passed, unaudited, failed, approveOnly, "" + linked));

        for (String kind : KINDS) {
            assertEquals(1, pushed(kind, passed), kind);
            assertEquals(0, pushed(kind, unaudited) + pushed(kind, failed), kind);
            assertEquals(kind.equals("srm_supapprove") ? 1 : 0, pushed(kind, approveOnly), kind);
            assertEquals(kind.equals("srm_sampleexam") ? 0 : 1, pushed(kind, linked), kind);
        }
    }

    // admission entry line; material may be null
    static DynamicObject aline(String type, long category, Long material) {
        return obj(null, "categorytype", type, "category", category, "material", material);
    }

    static long admissionOf(DynamicObject... rows) {
        return id(save("srm_aptitudeexam", "entryentity", lines(rows)));
    }

    // approval row with a sample number, the given test result and an import status
    static DynamicObject arow(String type, long category, Long material, String test) {
        // sampleno is always "S" and categorystatus is always "1", so only the test result decides
        // whether a row passes.
        return obj(null, "categorytype", type, "category", category, "material", material, "sampleno", "S", "testresult", test, "categorystatus", "1");
    }

    static void approval(long ap, String billno, String audit, boolean sample, DynamicObject... rows) {
        save("srm_supapprove", "billno", billno, "auditstatus", audit, "aptitudeno", head(ap, sample), "entryentity", lines(rows));
    }

    @Test
    void admissionCompletedByAuditedApprovals() {
        long ap = admissionOf(aline("B", 10, null), aline("A", 11, 20L));
        // An audited "C" bill with passing rows for both lines, so isStepCompleted given only the
        // admission id finds the step complete.
        approval(ap, "SA1", "C", true, arow("B", 10, null, "1"), arow("A", 11, 20L, "1"));

        assertTrue(completed.isStepCompleted(ap));
        // The check that does not use the category parameter reports false for the same data.
        assertFalse(completed.isStepCompletedWhenUnUseCategoryParam("srm_supapprove", ap));
    }

    @Test
    void typeBCategoriesAndTypeAMaterialsMustBeAmongPassedRows() {
        // The lines are category 10 of type B, material 20 of type A, and a type A line at
        // category 12 with no material.
        long ap = admissionOf(aline("B", 10, null), aline("A", 11, 20L), aline("A", 12, null));
        // All four bills are unaudited "A". Each differs from OK in one way: a failing result, a
        // missing material row, or a result not yet filled in.
        approval(ap, "OK", "A", true, arow("B", 10, null, "1"), arow("A", 11, 20L, "1"));
        approval(ap, "FAILED", "A", true, arow("B", 10, null, "2"), arow("A", 11, 20L, "1"));
        approval(ap, "NO_MATERIAL", "A", true, arow("B", 10, null, "1"));
        approval(ap, "PENDING", "A", true, arow("B", 10, null, null), arow("A", 11, 20L, "1"));
        long withB13 = admissionOf(aline("B", 10, null), aline("B", 13, null));

        assertTrue(completed.isStepCompleted(ap, "OK"), "type A row without material is skipped");
        assertFalse(completed.isStepCompleted(ap), "unaudited approvals count only by bill number");
        assertFalse(completed.isStepCompleted(ap, "FAILED"), "row failing its sample result");
        assertFalse(completed.isStepCompleted(ap, "NO_MATERIAL"), "type A material missing");
        assertFalse(completed.isStepCompleted(ap, "PENDING"), "sample result not filled in yet");
        assertFalse(completed.isStepCompleted(withB13, "OK"), "type B category missing");
    }

    @Test
    void newFlowAsksSampleResultByAccessNodeNotHeaderFlag() {
        long node = id(save("srm_accessnode", "name", "Sample", "bizobject", "srm_sampleexam"));
        // The admission's only node row points at an access node whose bizobject is
        // srm_sampleexam.
        long ap = id(save("srm_aptitudeexam", "entryentity", lines(aline("B", 10, null)), "entry_node", lines(obj(null, "accessnode", node))));
        // The headers say issample false, so only the node row can make the sample result count.
        approval(ap, "FAILED", "A", false, arow("B", 10, null, "2"));
        approval(ap, "OK", "A", false, arow("B", 10, null, "1"));

        assertTrue(completed.isStepCompleted(ap, "FAILED"), "old flow: header asks no sample");
        // From here on the node rows decide, so result "2" fails and "1" passes.
        newFlow();
        assertFalse(completed.isStepCompleted(ap, "FAILED"));
        assertTrue(completed.isStepCompleted(ap, "OK"));

        // A node bound to srm_materialexam asks for a trial result, which arow never fills in.
        // Even a passing sample result therefore leaves the step incomplete.
        long trial = id(save("srm_accessnode", "name", "Trial", "bizobject", "srm_materialexam"));
        long tried = id(save("srm_aptitudeexam", "entryentity", lines(aline("B", 10, null)), "entry_node", lines(obj(null, "accessnode", trial))));
        approval(tried, "UNTRIED", "A", false, arow("B", 10, null, "1"));
        assertFalse(completed.isStepCompleted(tried, "UNTRIED"), "trial result not filled in yet");
    }

    static DynamicObject node(String name, String status) {
        // Sub-entry node line referring to an access node by name, with its status. In the new
        // flow a null status asks for that node to be completed.
        return obj(null, "accessnode", obj(null, "name", name), "nodestatus", status);
    }

    static DynamicObject row(int seq, String type, String name, String sampleno, String test, String status, DynamicObject... nodes) {
        // Type B rows carry the named object under category and other rows under material, which
        // picks the word 品类 or 物料 in the messages.
        return obj(null, "seq", seq, "categorytype", type, type.equals("B") ? "category" : "material", obj(null, "name", name),
                "sampleno", sampleno, "testresult", test, "categorystatus", status, "subentryentity", lines(nodes));
    }

    // old flow fails rows 1 (no sample number), 2 and 5 (sample result) and 4 (import status); new flow fails rows 2 and 4 (nodes)
    static long approvalBill() {
        // The header has issample true, so the old flow asks every row for a sample number and a
        // passing result.
        return id(save("srm_supapprove", "aptitudeno", head(1, true), "entryentity", lines(
                row(0, "B", "Steel", "S", "1", "1", node("Sample", "1")),
                row(1, "A", "Bolt", null, "1", "1", node("Sample", "1")),
                row(2, "B", "Wood", "S", "2", "1", node("Sample", "1"), node("Trial", "2")),
                row(3, "B", "Iron", "S", "1", "1", node("Sample", "1")),
                row(4, "B", "Lead", "S", "1", "", node("Sample", null)),
                row(5, "B", "Zinc", "S", null, "1", node("Sample", "1")))));
    }

    static String check(Map<String, Object> result) {
        // Flattens the result map to "less all msgContent" so that one string compares all three
        // values.
        return result.get("less") + " " + result.get("all") + " " + result.get("msgContent");
    }

    @Test
    void checksApprovalRowsInBothFlows() {
        long bill = approvalBill();
        // In the old flow, Bolt lacks a sample number, Wood has result "2", Zinc has no result,
        // and Lead has an empty import status. Some rows pass, so less is true and all is false.
        assertEquals("true false 品类\"Steel\"" + OK + "物料\"Bolt\"需要完成样品确认。品类\"Wood\"样品确认不合格。\r\n品类\"Iron\"" + OK
                + "品类\"Lead\"" + NO_STATUS + "品类\"Zinc\"样品确认不合格。\r\n",
                check(approve.isValidApproveRowData(bill)));
        newFlow();
        // The new flow reads the node lines instead. Wood's Trial status "2" gives "Trial不合格".
        // Lead's null Sample status asks for Sample to be completed, and the empty import status
        // is still reported after that. Bolt and Zinc now pass.
        assertEquals("true false 品类\"Steel\"" + OK + "物料\"Bolt\"" + OK + "品类\"Wood\"Trial不合格。\r\n品类\"Iron\"" + OK
                + "品类\"Lead\"需要完成Sample。\r\n" + NO_STATUS + "品类\"Zinc\"" + OK,
                check(approve.isValidApproveRowData(bill)));
    }

    @Test
    void billWithoutRowsPassesInBothFlows() {
        long bill = id(save("srm_supapprove", "aptitudeno", head(1, true)));
        // With no rows, both flags are true and the message is empty.
        assertEquals("true true ", check(approve.isValidApproveRowData(bill)));
        newFlow();
        assertEquals("true true ", check(approve.isValidApproveRowData(bill)));
    }

    @Test
    void emptyImportStatusFailsAllInBothFlows() {
        long bill = id(save("srm_supapprove", "aptitudeno", head(1, true), "entryentity", lines(
                row(0, "B", "Lead", "S", "1", "", node("Sample", "1")))));
        // A single row failing only on its import status sets both flags false, in either flow.
        assertEquals("false false 品类\"Lead\"" + NO_STATUS, check(approve.isValidApproveRowData(bill)));
        newFlow();
        assertEquals("false false 品类\"Lead\"" + NO_STATUS, check(approve.isValidApproveRowData(bill)));
    }

    static List<Integer> seqs(long bill) {
        List<Integer> seqs = new ArrayList<>();
        // Reloads the stored bill, so the rows left after deletion are the ones seen.
        StandInStore.get("srm_supapprove", bill).getDynamicObjectCollection("entryentity").forEach(r -> seqs.add(r.getInt("seq")));
        return seqs;
    }

    @Test
    void deletesExactlyTheFailingRows() {
        long old = approvalBill();
        approve.deleteNotApproveRowEntryData(old);
        // The old flow keeps only Steel (0) and Iron (3).
        assertEquals(Arrays.asList(0, 3), seqs(old));

        newFlow();
        // Uses a fresh bill, because the first one has already lost its rows.
        long bill = approvalBill();
        approve.deleteNotApproveRowEntryData(bill);
        // The new flow drops only Wood (2) and Lead (4), the rows its check failed.
        assertEquals(Arrays.asList(0, 1, 3, 5), seqs(bill));
    }

    static void sample(String billno, String audit, long ap, DynamicObject... rows) {
        // billstatus and auditstatus take the same value, so "C" or "A" marks the bill both ways.
        save("srm_sampleexam", "billno", billno, "billstatus", audit, "auditstatus", audit, "aptitudeno", head(ap, true), "entryentity", lines(rows));
    }

    static DynamicObject sline(long category, Long material, String test) {
        return obj(null, "category", category, "material", material, "testresult", test);
    }

    static String sampleNode(long ap, DynamicObject approveentry) {
        // nodestatus starts as "unset" so that a call which writes nothing is visible. nodebillno
        // starts absent and reads null.
        DynamicObject target = obj(null, "nodestatus", "unset");
        new SrmSampleNodeService().setNodeBillnoAndStatus("srm_sampleexam", ap, target, approveentry);
        return target.get("nodestatus") + " " + target.get("nodebillno");
    }

    static DynamicObject entry(Long material) {
        return entry(7, material);
    }

    static DynamicObject entry(long category, Long material) {
        return obj(null, "category", obj(null, "id", category), "material", material);
    }

    @Test
    void setsSampleNodeStatusAndBillNumber() {
        sample("S1", "C", 500, sline(7, null, "1"));
        // Audited S1 for admission 500 has category 7 passing, which gives status "1" and S1's
        // bill number.
        assertEquals("1 S1", sampleNode(500, entry(null)));
        // Admission 600 has no sample bill, so the status becomes "0" and the bill number null.
        assertEquals("0 null", sampleNode(600, entry(null)), "no sample bill");
        assertEquals("unset null", sampleNode(500, obj(null)), "approval row without category is left alone");
    }

    @Test
    void auditedBillsWinAndPassedStatusIsKept() {
        sample("S1", "C", 500, sline(7, null, "1"));
        sample("S2", "C", 500, sline(7, null, "2"));
        sample("S3", "A", 500, sline(7, null, "1"));
        sample("S4", "A", 600, sline(7, null, "1"));

        // Of the audited S1 ("1") and S2 ("2"), the bill number comes from S2 while the status
        // stays "1".
        assertEquals("1 S2", sampleNode(500, entry(null)), "1 kept over a later 2, unaudited S3 ignored");
        // Admission 600 has only unaudited S4. Its number is written, but the status is "0".
        assertEquals("0 S4", sampleNode(600, entry(null)), "only unaudited bills");
    }

    @Test
    void materialKeyWinsOverCategoryKey() {
        // One bill with a failing line for material 30 and a passing category-only line for 7.
        sample("S1", "C", 500, sline(7, 30L, "2"), sline(7, null, "1"));

        // Material 30 finds its own status "2". Material 31 and no material fall back to the
        // category's "1". Category 8 has no line at all and gets "0" with no bill number.
        assertEquals("2 S1", sampleNode(500, entry(30L)));
        assertEquals("1 S1", sampleNode(500, entry(31L)), "no status for this material");
        assertEquals("1 S1", sampleNode(500, entry(null)));
        assertEquals("0 null", sampleNode(500, entry(8, null)), "category without sample rows");
    }
}
