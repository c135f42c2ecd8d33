/*
 * Copies each entry's effect and expiry dates onto the matched line; SrmCateGoryAddPmInvokeImp
 * reuses this to fill the lines it adds.
 */
package kd.scm.srm.common.service.imp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 货源清单：修改生效日期和失效日期
 */
public class SrmCateGoryUpdateDatePmInvokeImp extends AbstractSrmCateGoryPmInvokeImp {

    @Override
    protected void setEntry(DynamicObject entry, Map<String, Object> req, Map<String, Object> reqEntry) {
        entry.set("effectdate", reqEntry.get("effectdate"));
        entry.set("expirydate", reqEntry.get("expirydate"));
    }
}
