/*
 * Keeps one srm_supplier_qualifyhouse record per supplier and org. generateQualifiedAndModify
 * creates the missing pairs and refreshes existing ones only when isCover is set. handlerModify
 * refreshes every record of each question's supplier. Both write through refresh, which copies
 * number and name, then any param values, and saves each record on its own. Both report through
 * result, which succeeds only when no failure was recorded and counts created and refreshed
 * records.
 */
package kd.scm.srm.common.qualified;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.scm.srm.extpoint.dto.SyncIndividualizeResult;

/**
 * 合格供应商库（srm_supplier_qualifyhouse）：每个 SRM 供应商（srm_supplier）在每个组织下一条记录，
 * 带供应商的编码、名称和传入的参数值。
 */
public class SupplierQualifiedHouseHelper {
    private static final String QUALIFY_HOUSE = "srm_supplier_qualifyhouse";

    /**
     * Wraps one supplier and its org set into a one-entry map.
     */
    public static SyncIndividualizeResult generateQualifiedAndModify(Long srmSupplierId, Set<Long> orgIds, boolean isCover) {
        Map<Long, Set<Long>> supplierOrgs = new HashMap<>(1);
        supplierOrgs.put(srmSupplierId, orgIds);
        return generateQualifiedAndModify(supplierOrgs, isCover);
    }

    public static SyncIndividualizeResult generateQualifiedAndModify(Map<Long, Set<Long>> supplierOrgs, boolean isCover) {
        // No param values, so refresh writes only the supplier's number and name.
        return generateQualifiedAndModify(supplierOrgs, null, isCover);
    }

    /**
     * 缺少的记录新建；已有的记录只在 isCover 时刷新。库中没有的供应商，其每个组织都失败。
     */
    public static SyncIndividualizeResult generateQualifiedAndModify(Map<Long, Set<Long>> supplierOrgs,
                                                                     Map<String, Object> paramMap, boolean isCover) {
        Map<Long, Map<Long, String>> failData = new HashMap<>();
        int created = 0;
        int refreshed = 0;
        for (Map.Entry<Long, Set<Long>> supplierOrg : supplierOrgs.entrySet()) {
            Long supplierId = supplierOrg.getKey();
            // Loaded once per supplier, before its orgs are walked.
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle("srm_supplier", "id,number,name",
                    new QFilter("id", "=", supplierId).toArray());
            for (Long orgId : supplierOrg.getValue()) {
                // Checked inside the org loop, so every org of a missing supplier gets its own
                // failure entry. A supplier with an empty org set records neither work nor
                // failure.
                if (supplier == null) {
                    fail(failData, supplierId, orgId, ResManager.loadResFormat("供应商%1不存在。", "SupplierQualifiedHouseHelper_0", "scm-srm-mservice", supplierId));
                    continue;
                }
                // Matches on the supplier and org pair, so each pair keeps at most the one record
                // this method makes.
                DynamicObject record = BusinessDataServiceHelper.loadSingle(QUALIFY_HOUSE, "id,srmsupplier,createorg",
                        new QFilter("srmsupplier", "=", supplierId).and("createorg", "=", orgId).toArray());
                if (record == null) {
                    record = BusinessDataServiceHelper.newDynamicObject(QUALIFY_HOUSE);
                    record.set("srmsupplier", supplierId);
                    record.set("createorg", orgId);
                    created++;
                } else if (isCover) {
                    refreshed++;
                } else {
                    continue;
                }
                // New and covered records both go through refresh, which saves them.
                refresh(record, supplier, paramMap);
            }
        }
        return result(failData, created, refreshed);
    }

    /**
     * 按问题单的供应商（questionsupplier）刷新其合格供应商库记录；没有记录的供应商失败。
     */
    public static SyncIndividualizeResult handlerModify(List<DynamicObject> questions, Map<String, Object> map) {
        Map<Long, Map<Long, String>> failData = new HashMap<>();
        int refreshed = 0;
        for (DynamicObject question : questions) {
            // Reads the supplier id from the reference field's _id key.
            long supplierId = question.getLong("questionsupplier_id");
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle("srm_supplier", "id,number,name",
                    new QFilter("id", "=", supplierId).toArray());
            DynamicObject[] records = BusinessDataServiceHelper.load(QUALIFY_HOUSE, "id,srmsupplier,createorg",
                    new QFilter("srmsupplier", "=", supplierId).toArray());
            // The failure is keyed by the question's org_id, because there is no qualify-house org
            // to report.
            if (supplier == null || records.length == 0) {
                fail(failData, supplierId, question.getLong("org_id"), ResManager.loadResFormat("供应商%1没有合格供应商库记录。", "SupplierQualifiedHouseHelper_1", "scm-srm-mservice", supplierId));
                continue;
            }
            // Refreshes the supplier's records in every org. Two questions for the same supplier
            // refresh and count them twice.
            for (DynamicObject record : records) {
                refresh(record, supplier, map);
                refreshed++;
            }
        }
        // This path never creates records, so the created count is always 0.
        return result(failData, 0, refreshed);
    }

    private static void refresh(DynamicObject record, DynamicObject supplier, Map<String, Object> paramMap) {
        record.set("number", supplier.getString("number"));
        record.set("name", supplier.getString("name"));
        if (paramMap != null) {
            // Param values are written after number and name, so a param key "number" or "name"
            // overrides the copied value.
            paramMap.forEach(record::set);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static void fail(Map<Long, Map<Long, String>> failData, Long supplierId, Long orgId, String reason) {
        // A map of supplier to org to reason; a second failure for the same pair replaces the
        // first reason.
        failData.computeIfAbsent(supplierId, id -> new HashMap<>()).put(orgId, reason);
    }

    private static SyncIndividualizeResult result(Map<Long, Map<Long, String>> failData, int created, int refreshed) {
        String message = ResManager.loadResFormat("新增%1条，更新%2条。", "SupplierQualifiedHouseHelper_2", "scm-srm-mservice", created, refreshed);
        // Success is true only when failData is empty; the message gives both counts either way.
        return new SyncIndividualizeResult(failData.isEmpty(), message, failData);
    }
}
