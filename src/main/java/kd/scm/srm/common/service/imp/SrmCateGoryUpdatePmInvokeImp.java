/*
 * Writes the request's auditstatus into the status of every matched line, so all entries of one
 * request get the same status.
 */
package kd.scm.srm.common.service.imp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 货源清单：修改状态为分类的审批状态
 */
public class SrmCateGoryUpdatePmInvokeImp extends AbstractSrmCateGoryPmInvokeImp {

    @Override
    protected void setEntry(DynamicObject entry, Map<String, Object> req, Map<String, Object> reqEntry) {
        entry.set("status", req.get("auditstatus"));
    }
}
