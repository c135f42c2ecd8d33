/*
 * Tests SrmQualifiedService's jobs that create or refresh qualified-supplier records (the HOUSE
 * entity) from suppliers, from question records and from the records themselves. Each test starts
 * from an emptied store holding one supplier. The expectations take that supplier's id as 1000000,
 * the first id the store gives out after clear. Results are checked in two ways: through houses(),
 * which flattens every record into one string in the order records were first saved, and through
 * the success, message and faildata keys of the map a job returns.
 */
package kd.scm.srm.service.qualify;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static kd.scm.srm.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.StandInStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QualifiedJobsTest {
    private static final String HOUSE = "srm_supplier_qualifyhouse";
    private final SrmQualifiedService service = new SrmQualifiedService();
    private long supplier;

    @BeforeEach
    void seed() {
        // Without clearing, records from earlier tests would stay and ids would not restart at
        // 1000000, so the expected strings would no longer hold.
        StandInStore.clear();
        supplier = save("srm_supplier", "number", "S-1", "name", "Old").getLong("id");
    }

    private static Set<Long> orgs(Long... ids) {
        return new HashSet<>(asList(ids));
    }

    /** Each record as "supplier org number name grade". */
    private static List<String> houses() {
        // With no filter, every record is returned. A field never set prints as null, as grade
        // does until a job passes one.
        return QueryServiceHelper.query(HOUSE, "srmsupplier,createorg,number,name,grade", new QFilter[0]).stream()
                .map(r -> r.get("srmsupplier") + " " + r.get("createorg") + " " + r.get("number") + " " + r.get("name") + " " + r.get("grade"))
                .collect(Collectors.toList());
    }

    @Test
    void supplierToQualifiedCreatesPerOrgAndRefreshesOnlyWithCover() {
        service.srmSupplierToQLF(supplier, orgs(10L, 11L), false);
        // Saving under the same id replaces the supplier, so a refreshed record can be told from a
        // stale one by the name New.
        save("srm_supplier", "id", supplier, "number", "S-1", "name", "New");
        // With false, the existing org 10 record keeps the name Old, and nothing is created
        // because org 10 already has a record.
        service.srmSupplierToQualified(singletonMap(supplier, orgs(10L)), false);
        assertEquals(asList("1000000 10 S-1 Old null", "1000000 11 S-1 Old null"), houses());

        // With true, org 10 is refreshed to New with grade A and org 12 is created, while org 11,
        // which is not passed, stays Old. The message counts one created and one updated. Org 12
        // comes last because an update keeps a record's place in the store.
        Map<String, Object> result = service.srmSupplierToQualified(singletonMap(supplier, orgs(10L, 12L)), singletonMap("grade", "A"), true);
        assertEquals(asList("1000000 10 S-1 New A", "1000000 11 S-1 Old null", "1000000 12 S-1 New A"), houses());
        assertEquals(asList(true, "新增1条，更新1条。"), asList(result.get("success"), result.get("message")));
    }

    @Test
    void supplierResultHasFaildataOnlyOnFailure() {
        // A successful result leaves the faildata key out entirely rather than holding an empty
        // map.
        assertFalse(service.srmSupplierToQLF(supplier, orgs(10L), false).containsKey("faildata"));
        // Supplier 99 was never saved, so faildata maps the supplier id to the org id to the
        // message, and no record is made.
        Map<String, Object> failed = service.srmSupplierToQualified(singletonMap(99L, orgs(10L)), false);
        assertEquals(false, failed.get("success"));
        assertEquals(singletonMap(99L, singletonMap(10L, "供应商99不存在。")), failed.get("faildata"));
    }

    @Test
    void questionsRefreshTheirSuppliersRecords() {
        // This is a bare record for org 10 with no number or name; the question job fills those
        // from the supplier.
        save(HOUSE, "srmsupplier", supplier, "createorg", 10L);
        long q1 = save("srm_questions", "questionsupplier", supplier).getLong("id");
        // Supplier 77 has no record, so this question must fail, reported under its own id and org
        // 12.
        long q2 = save("srm_questions", "questionsupplier", 77L, "org", 12L).getLong("id");
        Map<String, Object> result = service.srmQuestionToQualified(singletonList(q1));
        assertEquals(asList(true, "1000000 10 S-1 Old null"), asList(result.get("success"), houses().get(0)));

        // The grade given here reaches q1's record while q2 fails, so one failure makes success
        // false without undoing the other question's update.
        result = service.srmQuestionToQualified(asList(q1, q2), singletonMap("grade", "B"));
        assertEquals("1000000 10 S-1 Old B", houses().get(0));
        assertEquals(false, result.get("success"));
        assertEquals(singletonMap(12L, "供应商77没有合格供应商库记录。"), ((Map<?, ?>) result.get("faildata")).get(q2));
    }

    @Test
    void qualifiedToIndividualizeAnswersNullOrFaildataByRecord() {
        long r1 = save(HOUSE, "srmsupplier", supplier, "createorg", 10L).getLong("id");
        long r2 = save(HOUSE, "srmsupplier", 88L, "createorg", 11L).getLong("id");
        // Success answers null rather than a map, and the record is still refreshed from its
        // supplier.
        assertNull(service.srmQualifiedToIndividualize(singletonList(r1), true));
        assertEquals("1000000 10 S-1 Old null", houses().get(0));

        // Supplier 88 was never saved, so faildata is keyed by record id, then by org.
        Map<String, Object> result = service.srmQualifiedToIndividualize(singletonList(r2), true);
        assertEquals(false, result.get("success"));
        assertEquals(singletonMap(r2, singletonMap(11L, "供应商88不存在。")), result.get("faildata"));
    }
}
