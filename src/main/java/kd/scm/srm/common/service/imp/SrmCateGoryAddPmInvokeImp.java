/*
 * Adds new lines to a pm_sourcelist instead of updating existing ones. It replaces the lookup and
 * line choice of AbstractSrmCateGoryPmInvokeImp but keeps setEntry from
 * SrmCateGoryUpdateDatePmInvokeImp, so each new line also gets its effect and expiry dates before
 * the parent's invoke saves it.
 */
package kd.scm.srm.common.service.imp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 货源清单：为没有 sourcelistentryid 的请求，在该组织和供应商的货源清单上新增一行（没有清单时新建），
 * 带上类型、物料、物料分类、日期，并以分类分录 id 回写关联。
 */
public class SrmCateGoryAddPmInvokeImp extends SrmCateGoryUpdateDatePmInvokeImp {

    @Override
    protected DynamicObject loadSourceList(Map<String, Object> req, Map<String, Object> reqEntry) {
        // A request with sourcelistentryid is an update, so returning null makes invoke skip all
        // its entries.
        if (req.get("sourcelistentryid") != null) {
            return null;
        }
        DynamicObject sourceList = BusinessDataServiceHelper.loadSingle("pm_sourcelist", "id,org,supplier,entryentity",
                new QFilter("org", "=", req.get("org")).and("supplier", "=", req.get("supplier")).toArray());
        // A new list is only built in memory; the parent's invoke saves it once a line has been
        // added.
        if (sourceList == null) {
            sourceList = BusinessDataServiceHelper.newDynamicObject("pm_sourcelist");
            sourceList.set("org", req.get("org"));
            sourceList.set("supplier", req.get("supplier"));
        }
        return sourceList;
    }

    @Override
    protected DynamicObject getEntry(DynamicObject sourceList, Map<String, Object> req, Map<String, Object> reqEntry) {
        // A new line is added on every call, so running the same request twice adds two lines. The
        // srcentryid written here is what the other invokers match on when no sourcelistentryid is
        // given.
        DynamicObject entry = sourceList.getDynamicObjectCollection("entryentity").addNew();
        entry.set("type", reqEntry.get("type"));
        entry.set("material", reqEntry.get("material"));
        entry.set("materialsort", reqEntry.get("materialsort"));
        entry.set("srcentryid", reqEntry.get("entryid"));
        return entry;
    }
}
