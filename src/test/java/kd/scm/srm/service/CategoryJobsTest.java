/*
 * Tests the category jobs: reading the category configuration parameters for the app or for an
 * org, syncing category rows into pm_sourcelist source lists through the Cq plugin, and sending
 * category rows to ExternalErp through the Xk plugin. Each test starts from an emptied store and
 * an emptied list of received messages.
 */
package kd.scm.srm.service;

import static java.util.Arrays.asList;
import static kd.scm.srm.Fixture.lines;
import static kd.scm.srm.Fixture.obj;
import static kd.scm.srm.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import erp.ExternalErp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.srm.service.jointplugin.SrmCategorySynCqStdPlugin;
import kd.scm.srm.service.jointplugin.SrmCategorySynXkStdPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CategoryJobsTest {
    /**
     * Fixed effect, expiry and modify times, so stored values can be compared exactly.
     */
    private final Date eff = new Date(1000L), exp = new Date(2000L), now = new Date(3000L);

    @BeforeEach
    void clear() {
        StandInStore.clear();
        ExternalErp.received().clear();
    }

    @Test
    void configAnswersForTheOrgOrTheApp() {
        // App-wide values go under a null org and different values under org 10, so each answer
        // shows which set was read.
        SystemParamServiceHelper.setParameter("srm", null, "iscategoryconfig", true);
        SystemParamServiceHelper.setParameter("srm", null, "categoryconfiglevel", "1");
        SystemParamServiceHelper.setParameter("srm", 10L, "iscategoryconfig", false);
        SystemParamServiceHelper.setParameter("srm", 10L, "categoryconfiglevel", "2");
        SrmCategoryConfigService service = new SrmCategoryConfigService();
        DynamicObject org = obj(null, "id", 10L);
        // The Long id and the org object both read org 10's values. The no-argument calls and the
        // null-org calls read the app's values.
        assertEquals(asList(true, "1", false, "2", false, "2", true, "1"), asList(
                service.isCategoryConfig(), service.getCategoryConfigLevel(),
                service.isCategoryConfig(10L), service.getCategoryConfigLevel(10L),
                service.isCategory(org), service.getCategoryLeve(org),
                service.isCategory(null), service.getCategoryLeve(null)));
    }

    private void sync(long id, String status, Object... more) {
        // The default row is flagged for the source list, with org 10, supplier 20, type B,
        // material 7 and category 8. The extra pairs override fields before the plugin runs.
        DynamicObject row = obj(null, "id", id, "issourcelist", true, "auditstatus", status, "material", 7L,
                "org", 10L, "supplier", 20L, "modifier", 30L, "modifytime", now, "categorytype", "B",
                "category", 8L, "effectdate", eff, "expirydate", exp);
        for (int i = 0; i < more.length; i += 2) {
            row.set((String) more[i], more[i + 1]);
        }
        new SrmCategorySynCqStdPlugin().buildJointParam(asList(row));
    }

    private static List<DynamicObject> sourceLists() {
        return asList(BusinessDataServiceHelper.load("pm_sourcelist", "id", new QFilter[0]));
    }

    @Test
    void cqAddsInUseCategoryThenUpdatesThatEntryWhenDisabled() {
        // Status "1" on a new row creates one source list for org 10 and supplier 20, holding one
        // entry.
        sync(500L, "1");
        DynamicObject list = sourceLists().get(0);
        DynamicObject e = list.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(asList(10L, 20L, 30L, now), asList(list.get("org"), list.get("supplier"), list.get("modifier"), list.get("modifytime")));
        // The category id lands in materialsort and the row id in srcentryid, which is how the
        // later sync finds this entry again.
        assertEquals(asList("B", 7L, 8L, 500L, eff, exp), asList(e.get("type"), e.get("material"),
                e.get("materialsort"), e.get("srcentryid"), e.get("effectdate"), e.get("expirydate")));

        Date end = new Date(4000L);
        // Same row id 500 with status "2" and a later expiry. The entry found by srcentryid is
        // updated in place, keeping its id and effect date, and no list or entry is added.
        sync(500L, "2", "expirydate", end);
        assertEquals(1, sourceLists().size());
        List<DynamicObject> entries = sourceLists().get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(asList(e.get("id"), "2", eff, end),
                asList(entries.get(0).get("id"), entries.get(0).get("status"), entries.get(0).get("effectdate"), entries.get(0).get("expirydate")));
    }

    @Test
    void cqLeavesOutUnflaggedRowsAndNullsUnknownEntryIds() {
        // A list already holding entries for source rows 500 and 600.
        DynamicObject list = save("pm_sourcelist", "org", 10L, "supplier", 20L,
                "entryentity", lines(obj(null, "srcentryid", 500L), obj(null, "srcentryid", 600L)));
        String known = list.getDynamicObjectCollection("entryentity").get(1).getString("id");
        // With issourcelist false nothing is written, not even a list for the new org 11.
        sync(502L, "1", "issourcelist", false, "org", 11L);
        // Entry id 424242 matches no entry, so row 500 is matched by srcentryid instead, and the
        // first entry is set to "0".
        sync(500L, "0", "sourcelistentryid", "424242");
        // The known entry id wins over row id 501, so the second entry, from row 600, gets "3".
        sync(501L, "3", "sourcelistentryid", known);
        assertEquals(1, sourceLists().size());
        List<DynamicObject> entries = sourceLists().get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(asList("0", "3"), asList(entries.get(0).get("status"), entries.get(1).get("status")));
    }

    /**
     * The expected message carries supplier and org by number, the category or material number
     * under its own key, and the two dates.
     */
    private static Map<String, Object> sent(String action, String name, String number, Date eff, Date exp) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", action);
        map.put("supplier", "S-20");
        map.put("org", "O-10");
        map.put(name, number);
        map.put("effectdate", eff);
        map.put("expirydate", exp);
        return map;
    }

    @Test
    void xkAddsInUseCategoryAndDisablesTheOther() {
        DynamicObject supplier = obj(null, "id", 20L, "number", "S-20"), org = obj(null, "id", 10L, "number", "O-10");
        DynamicObject inUse = obj(null, "auditstatus", "1", "categorytype", "B", "supplier", supplier, "org", org,
                "category", obj(null, "id", 8L, "number", "C-8"), "effectdate", eff, "expirydate", exp);
        DynamicObject off = obj(null, "auditstatus", "0", "categorytype", "A", "supplier", supplier, "org", org,
                "material", obj(null, "id", 7L, "number", "M-7"), "effectdate", now, "expirydate", exp);
        new SrmCategorySynXkStdPlugin().buildJointParam(asList(inUse, off));
        // auditstatus "1" sends add with the type B row's category, and "0" sends disable with the
        // type A row's material, in row order.
        assertEquals(asList(sent("add", "category", "C-8", eff, exp), sent("disable", "material", "M-7", now, exp)),
                ExternalErp.received());
    }
}
