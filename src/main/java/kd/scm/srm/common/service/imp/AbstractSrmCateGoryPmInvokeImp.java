/*
 * Writes supplier category changes into pm_sourcelist. invoke walks each request and each map in
 * its entryentity list. loadSourceList finds the source list holding a matching line, getEntry
 * picks that line, and the subclass's setEntry writes the changed fields. The list then takes the
 * request's modifier and modifytime and is saved. Subclasses may replace the lookup as well as
 * setEntry.
 */
package kd.scm.srm.common.service.imp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 供应商分类写到货源清单（pm_sourcelist）。每个请求分录对应货源清单的一行：sourcelistentryid 指定的行，
 * 没有时为回写了该分类分录 id（srcentryid）的行。每次写入记下请求的修改人和修改时间。
 */
public abstract class AbstractSrmCateGoryPmInvokeImp {

    @SuppressWarnings("unchecked")
    public Map<String, Object> invoke(List<Map<String, Object>> reqs) {
        int count = 0;
        for (Map<String, Object> req : reqs) {
            // entryentity must be a list of maps; if it is missing, the for-each throws a
            // NullPointerException.
            for (Map<String, Object> reqEntry : (List<Map<String, Object>>) req.get("entryentity")) {
                DynamicObject sourceList = loadSourceList(req, reqEntry);
                // No list or no matching line means the entry is skipped silently: it is not
                // counted, and success stays TRUE.
                DynamicObject entry = sourceList == null ? null : getEntry(sourceList, req, reqEntry);
                if (entry == null) {
                    continue;
                }
                setEntry(entry, req, reqEntry);
                sourceList.set("modifier", req.get("modifier"));
                sourceList.set("modifytime", req.get("modifytime"));
                // Saved once per entry, so a list matched by several entries is saved several
                // times.
                SaveServiceHelper.save(new DynamicObject[]{sourceList});
                count++;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("message", ResManager.loadResFormat("货源清单已同步%1行。", "AbstractSrmCateGoryPmInvokeImp_0", "scm-srm-mservice", count));
        return result;
    }

    protected DynamicObject loadSourceList(Map<String, Object> req, Map<String, Object> reqEntry) {
        return BusinessDataServiceHelper.loadSingle("pm_sourcelist", "id,entryentity",
                new QFilter("entryentity." + entryKey(req), "=", entryValue(req, reqEntry)).toArray());
    }

    protected DynamicObject getEntry(DynamicObject sourceList, Map<String, Object> req, Map<String, Object> reqEntry) {
        for (DynamicObject entry : sourceList.getDynamicObjectCollection("entryentity")) {
            // Both sides are compared as strings, so a Long id 701 in the request matches a line
            // id read back as "701".
            if (String.valueOf(entryValue(req, reqEntry)).equals(entry.getString(entryKey(req)))) {
                return entry;
            }
        }
        return null;
    }

    private String entryKey(Map<String, Object> req) {
        // sourcelistentryid sits on the request, not the entry, so when set it points every entry
        // of that request at the same line by id.
        return req.get("sourcelistentryid") != null ? "id" : "srcentryid";
    }

    private Object entryValue(Map<String, Object> req, Map<String, Object> reqEntry) {
        return req.get("sourcelistentryid") != null ? req.get("sourcelistentryid") : reqEntry.get("entryid");
    }

    protected abstract void setEntry(DynamicObject entry, Map<String, Object> req, Map<String, Object> reqEntry);
}
