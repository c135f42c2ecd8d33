/*
 * Tests the evaluation jobs: moving evaluation plans to a status derived from their score bills,
 * and pushing evaluation plans from smart templates, either for chosen source bills or on a
 * schedule. Templates built by tpl read source bills of entity "src" through the field names org
 * and supplier. Every push writes an srm_autoevatpl_log row holding the source bill, the target
 * bill number and an execstatus. Scheduled runs also write a tag, which stops a second push for
 * the same period.
 */
package kd.scm.srm.service;

import static kd.scm.srm.Fixture.lines;
import static kd.scm.srm.Fixture.obj;
import static kd.scm.srm.Fixture.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.service.autoeva.SrmAutoEvaTplPushService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EvaluationJobsTest {
    private final SrmAutoEvaTplPushService push = new SrmAutoEvaTplPushService();

    @BeforeEach
    void clear() {
        StandInStore.clear();
    }

    static Date d(int y, int m, int day, int h) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so minutes, seconds and milliseconds are 0. The month is
        // shifted by one because Calendar counts months from 0.
        c.clear();
        c.set(y, m - 1, day, h, 0, 0);
        return c.getTime();
    }

    static DynamicObject[] all(String entity) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[0]);
    }

    static String status(String entity, long id) {
        return StandInStore.get(entity, id).getString("bizstatus");
    }

    static DynamicObjectCollection scores(String... statuses) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String s : statuses) {
            rows.add(obj(null, "bizstatus", s));
        }
        return rows;
    }

    /** A scheduled srm_evaplan template over source bills "src"; more name/value pairs override. */
    static long tpl(String number, Object... more) {
        // Defaults: enabled, exectype "1", expiring in 2030 and repeatnumber 1. evaorgvalue and
        // suppliervalue name the fields read from each source bill.
        DynamicObject t = obj("srm_autoevatpl", "number", number, "name", "Plan", "pushtype", "srm_evaplan",
                "billobject", obj(null, "id", 5L, "number", "src"), "evaorgvalue", "org", "suppliervalue", "supplier",
                "exectype", "1", "enable", true, "expiringdate", d(2030, 1, 1, 0), "repeatnumber", 1, "exectime", -1);
        for (int i = 0; i < more.length; i += 2) {
            t.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getLong("id");
    }

    static Set<String> tags() {
        Set<String> tags = new HashSet<>();
        for (DynamicObject log : all("srm_autoevatpl_log")) {
            tags.add(log.getString("tag"));
        }
        return tags;
    }

    @Test
    void setEndEvaPlanStatusMovesPlansToTheirScoreBillsStatus() {
        long ended = save("srm_evaplan", "bizstatus", "A").getLong("id");
        long mixed = save("srm_evaplan", "bizstatus", "A").getLong("id");
        long bare = save("srm_evaplan", "bizstatus", "A").getLong("id");
        long batch = save("srm_evaplan_batch", "bizstatus", "A").getLong("id");
        // Score bills point at their plan through taskbillid: ended has H, mixed has H and G, bare
        // has none, and the batch has H.
        for (Object[] s : new Object[][]{{ended, "H"}, {mixed, "H"}, {mixed, "G"}, {batch, "H"}}) {
            save("srm_score", "taskbillid", s[0], "bizstatus", s[1]);
        }
        SrmScoreEndOpService service = new SrmScoreEndOpService();
        // Here the batch id sits among plan ids and is left unchanged. Passing it alone below
        // moves it to F.
        service.setEndEvaPlanStatus(new HashSet<>(Arrays.asList(ended, mixed, bare, batch)));
        assertEquals("F", status("srm_evaplan", ended));
        // Mixed H and G gives E, and a plan with no score bills keeps A.
        assertEquals("E", status("srm_evaplan", mixed));
        assertEquals("A", status("srm_evaplan", bare));
        assertEquals("A", status("srm_evaplan_batch", batch));
        service.setEndEvaPlanStatus(Collections.singleton(batch));
        assertEquals("F", status("srm_evaplan_batch", batch));
    }

    @Test
    void getStatusMapsOneTwoOrMoreScoreStatuses() {
        SrmScoreEndOpService s = new SrmScoreEndOpService();
        // Covers one, two and three score statuses. A single D and the pair D, F both give null,
        // while H, A, D gives A.
        assertEquals("F", s.getStatus(scores("H", "H")));
        assertNull(s.getStatus(scores("D")));
        assertEquals("D", s.getStatus(scores("H", "E")));
        assertEquals("E", s.getStatus(scores("F", "H")));
        assertNull(s.getStatus(scores("D", "F")));
        assertEquals("D", s.getStatus(scores("H", "G", "E")));
        assertEquals("E", s.getStatus(scores("H", "G", "F")));
        assertEquals("A", s.getStatus(scores("H", "A", "D")));
    }

    @Test
    void opPushPushesOnePlanPerSourceBillWithScorersAndLogs() {
        long tplId = tpl("T1", "finishdateoffset", 15, "entryentity", lines(
                obj(null, "indexclass", 7L, "scorervaluetype", "1", "scorer", 8L, "scorerweight", 60),
                obj(null, "indexclass", 9L, "scorervaluetype", "2", "scorervalue", "buyer", "scorerweight", 40)));
        long s1 = save("src", "billno", "S1", "org", 100L, "supplier", 201L, "buyer", 301L).getLong("id");
        long s2 = save("src", "billno", "S2", "org", 101L, "supplier", 202L, "buyer", 302L).getLong("id");
        // Source bill ids go in as strings. The push date 2023-03-01 plus finishdateoffset 15
        // gives finishdate 2023-03-16.
        push.opPush(Arrays.asList("" + s1, "" + s2), tplId, d(2023, 3, 1, 0));

        Map<String, DynamicObject> plans = new HashMap<>();
        for (DynamicObject plan : all("srm_evaplan")) {
            plans.put(plan.getString("billno"), plan);
        }
        DynamicObject[] logs = all("srm_autoevatpl_log");
        assertEquals(2, plans.size());
        assertEquals(2, logs.length);
        for (DynamicObject log : logs) {
            // B is the execstatus of a pushed bill, and targetbillno links the log to its plan.
            assertEquals("B", log.getString("execstatus"));
            DynamicObject src = StandInStore.get("src", log.get("sourcebillid"));
            DynamicObject plan = plans.get(log.getString("targetbillno"));
            assertEquals(src.getLong("org"), plan.getLong("org"));
            assertEquals("Plan", plan.getString("name"));
            assertEquals(d(2023, 3, 16, 0), plan.getDate("finishdate"));
            DynamicObject line = plan.getDynamicObjectCollection("entryentity").get(0);
            assertEquals(src.getString("billno"), line.getString("bizbillno"));
            assertEquals(src.getLong("supplier"), line.getLong("supplier"));
            DynamicObjectCollection scorers = plan.getDynamicObjectCollection("entry_scorer");
            assertEquals(2, scorers.size());
            assertEquals(8L, scorers.get(0).getLong("scorer"));
            assertEquals(src.getLong("buyer"), scorers.get(1).getLong("scorer"));
            assertEquals(40, scorers.get(1).getInt("scorerweight"));
        }
    }

    @Test
    void opPushLogsFailedAndFilteredOutSourceBills() {
        // The filter keeps only bills with supplier 201.
        long tplId = tpl("T1", "filtertext_tag", "supplier = 201");
        long ok = save("src", "billno", "S1", "org", 100L, "supplier", 201L).getLong("id");
        // org "x" cannot be read as a number, so this bill's push throws. It is logged, and the
        // other bills are still pushed.
        long bad = save("src", "billno", "S2", "org", "x", "supplier", 201L).getLong("id");
        long out = save("src", "billno", "S3", "org", 100L, "supplier", 202L).getLong("id");
        push.opPush(Arrays.asList("" + ok, "" + bad, "" + out), tplId, d(2023, 3, 1, 0));

        DynamicObject[] plans = all("srm_evaplan");
        assertEquals(1, plans.length);
        Map<Long, DynamicObject> logs = new HashMap<>();
        for (DynamicObject log : all("srm_autoevatpl_log")) {
            logs.put(log.getLong("sourcebillid"), log);
        }
        assertEquals("B", logs.get(ok).getString("execstatus"));
        assertEquals(plans[0].getString("billno"), logs.get(ok).getString("targetbillno"));
        // A marks the failure and carries the exception text. C marks the bill the filter left
        // out, which gets no target bill number.
        assertEquals("A", logs.get(bad).getString("execstatus"));
        assertTrue(logs.get(bad).getString("exceptionMsg").contains("NumberFormatException"));
        assertEquals("C", logs.get(out).getString("execstatus"));
        assertNull(logs.get(out).get("targetbillno"));
    }

    @Test
    void regularPushPushesDueTemplatesOncePerPeriodAndRetries() {
        long id = tpl("T1", "repeatunit", "3", "effectivedate", d(2023, 3, 1, 0));
        // Three templates, each off in one way: disabled, exectype "2", or expired on March 5,
        // before the run date.
        for (Object[] off : new Object[][]{{"enable", false}, {"exectype", "2"}, {"expiringdate", d(2023, 3, 5, 0)}}) {
            tpl("N" + off[0], "repeatunit", "3", "effectivedate", d(2023, 3, 1, 0), off[0], off[1]);
        }
        push.regularPush(d(2023, 3, 10, 12), null, false);
        // The second run on the same day finds T1's tag T1-2023-3-10 already logged and pushes
        // nothing.
        push.regularPush(d(2023, 3, 10, 18), null, false);
        DynamicObject[] logs = all("srm_autoevatpl_log");
        assertEquals(1, all("srm_evaplan").length);
        assertEquals(1, logs.length);
        assertEquals("T1-2023-3-10", logs[0].getString("tag"));
        assertEquals("B", logs[0].getString("execstatus"));
        assertEquals(id, logs[0].getLong("tplid"));
        assertEquals(all("srm_evaplan")[0].getString("billno"), logs[0].getString("targetbillno"));

        // A retry for T1 pushes again despite the logged tag, adding a second plan and a second
        // log.
        push.regularPush(d(2023, 3, 10, 18), id, true);
        assertEquals(2, all("srm_evaplan").length);
        assertEquals(2, all("srm_autoevatpl_log").length);
    }

    @Test
    void regularPushTagsTheLastRunOfEachRepeatUnit() {
        // Each tag names the last period in which the template was due by 2023-03-30 12:00. N is
        // effective only from March 1 and is not due yet, so it gets no tag and no plan.
        tpl("M32", "repeatunit", "2", "execday", 32, "effectivedate", d(2023, 1, 10, 0));
        tpl("M33", "repeatunit", "2", "execday", 33, "effectivedate", d(2023, 1, 10, 0));
        tpl("M34", "repeatunit", "2", "execday", 34, "effectivedate", d(2023, 1, 10, 13));
        // With repeatnumber 2 from 2021 on June 15, the 2023 run is still ahead on March 30, so
        // the last tag is 2021.
        tpl("Y", "repeatunit", "1", "repeatnumber", 2, "execmonth", 6, "execday", 15, "effectivedate", d(2021, 1, 1, 0));
        // D1 differs from D2 in its exectime and is tagged a day earlier, March 29.
        tpl("D1", "repeatunit", "3", "exectime", 45000, "effectivedate", d(2023, 3, 1, 0));
        tpl("D2", "repeatunit", "3", "effectivedate", d(2023, 3, 1, 11));
        tpl("Q", "repeatunit", "4", "repeatnumber", 0, "effectivedate", d(2022, 8, 15, 0));
        tpl("N", "repeatunit", "2", "execday", 32, "effectivedate", d(2023, 3, 1, 0));
        push.regularPush(d(2023, 3, 30, 12), null, false);
        assertEquals(new HashSet<>(Arrays.asList("M32-2023-2", "M33-2023-3", "M34-2023-3", "Y-2021",
                "D1-2023-3-29", "D2-2023-3-30", "Q-2023-2-15")), tags());
        assertEquals(7, all("srm_evaplan").length);
    }

    @Test
    void regularPushTakesSuppliersFromTheTimeWindow() {
        // R1 reads bizdate in the fixed window January 1 to January 31. R2, with timerange "2",
        // gets January 28 to February 28 on this run.
        long fixed = tpl("R1", "repeatunit", "3", "effectivedate", d(2023, 3, 1, 0), "timerange", "1",
                "startdate", d(2023, 1, 1, 0), "enddate", d(2023, 1, 31, 0), "autogetvalue", true, "timevalue", "bizdate");
        long recent = tpl("R2", "repeatunit", "2", "execday", 32, "effectivedate", d(2023, 1, 10, 0),
                "timerange", "2", "autogetvalue", true, "timevalue", "bizdate");
        // The dates probe the window edges: midnight on 2-1 and 2-28 against 12:00 on 2-1, 10:00
        // on 2-28 and 12:00 on 1-27, plus one day before R1's window starts.
        Date[] dates = {d(2023, 1, 1, 0), d(2023, 1, 27, 12), d(2023, 2, 1, 0), d(2023, 2, 1, 12),
                d(2023, 2, 28, 0), d(2023, 2, 28, 10), d(2022, 12, 31, 0)};
        for (int i = 0; i < dates.length; i++) {
            save("src", "billno", "S" + i, "supplier", 200L + i, "bizdate", dates[i]);
        }
        push.regularPush(d(2023, 3, 30, 12), null, false);
        for (DynamicObject plan : all("srm_evaplan")) {
            Set<Long> suppliers = new HashSet<>();
            for (DynamicObject line : plan.getDynamicObjectCollection("entryentity")) {
                suppliers.add(line.getLong("supplier"));
            }
            // Each plan's srcbillid is the id of the template that pushed it.
            boolean isFixed = plan.getLong("srcbillid") == fixed;
            assertTrue(isFixed || plan.getLong("srcbillid") == recent);
            // R1's end date January 31 becomes dateto February 1 00:00, so S2 at exactly that time
            // is in and S3 at noon is out. R2 takes S2 to S4 and leaves out 1-27 12:00 and 2-28
            // 10:00.
            assertEquals(isFixed ? d(2023, 1, 1, 0) : d(2023, 1, 28, 0), plan.getDate("datefrom"));
            assertEquals(isFixed ? d(2023, 2, 1, 0) : d(2023, 2, 28, 0), plan.getDate("dateto"));
            assertEquals(new HashSet<>(isFixed ? Arrays.asList(200L, 201L, 202L) : Arrays.asList(202L, 203L, 204L)),
                    suppliers);
        }
        assertEquals(2, all("srm_evaplan").length);
    }
}
