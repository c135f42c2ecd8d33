/*
 * Copies each entry's expirydate onto the matched source list line and leaves its effect date
 * unchanged.
 */
package kd.scm.srm.common.service.imp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 货源清单：修改失效日期
 */
public class SrmCateGoryDisEffEctPmInvokeImp extends AbstractSrmCateGoryPmInvokeImp {

    @Override
    protected void setEntry(DynamicObject entry, Map<String, Object> req, Map<String, Object> reqEntry) {
        entry.set("expirydate", reqEntry.get("expirydate"));
    }
}
