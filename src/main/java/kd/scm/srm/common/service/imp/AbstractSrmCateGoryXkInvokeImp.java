/*
 * Sends supplier category rows to the external ERP. Each subclass fixes whether it takes rows in
 * use or all other rows, and the action name. invoke turns every selected row into a map of
 * supplier, org, category or material number and the two dates. It then passes the whole list in
 * one ExternalErp.receive call and returns that call's result.
 */
package kd.scm.srm.common.service.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import erp.ExternalErp;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商分类同步到外部 ERP：按审批状态选出行，带供应商、组织、品类或物料（按编码）和日期发送。
 */
public abstract class AbstractSrmCateGoryXkInvokeImp {
    private final boolean inUse;
    private final String action;

    protected AbstractSrmCateGoryXkInvokeImp(boolean inUse, String action) {
        this.inUse = inUse;
        this.action = action;
    }

    public Map<String, Object> invoke(List<DynamicObject> rows) {
        List<Map<String, Object>> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // 审批状态 1 为使用中
            if (inUse != "1".equals(row.getString("auditstatus"))) {
                continue;
            }
            Map<String, Object> rowData = new HashMap<>();
            rowData.put("supplier", row.getString("supplier.number"));
            rowData.put("org", row.getString("org.number"));
            // Type A sends the material number; any other type, even null, sends the category
            // number.
            if ("A".equals(row.getString("categorytype"))) {
                rowData.put("material", row.getString("material.number"));
            } else {
                rowData.put("category", row.getString("category.number"));
            }
            rowData.put("effectdate", row.getDate("effectdate"));
            rowData.put("expirydate", row.getDate("expirydate"));
            data.add(rowData);
        }
        // Called once per invoke, even when no row passed the filter.
        return ExternalErp.receive(action, data);
    }
}
