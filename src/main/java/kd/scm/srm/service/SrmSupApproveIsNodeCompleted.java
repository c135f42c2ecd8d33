/*
 * Collects the category ids and material ids of supplier approval entry lines that passed their
 * checks for one aptitude record. Lines come from the bill with the given number, or from
 * approvals of that aptitude whose auditstatus is "C". A line is dropped when its sample or trial
 * number is missing, when a required test or trial result is not "1", or when it has no category
 * status. A line that passes adds to the "category" or "material" set, depending on categorytype.
 */
package kd.scm.srm.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

public class SrmSupApproveIsNodeCompleted extends AbstractSrmIsNodeCompleted {

    @Override
    public Map<String, Set<String>> getAuditedObjId(Long aptitudeId, String... billNo) {
        String selectedFiled = "entryentity.category.id,entryentity.material.id,entryentity.testresult,entryentity.tryresult,aptitudeno.issample,aptitudeno.ismaterial," +
                "entryentity.categorystatus,entryentity.sampleno,entryentity.tryno,entryentity.categorytype";

        Set<String> allCategoryIdSet = new HashSet<>(32);
        Set<String> allMaterialIdSet = new HashSet<>(32);
        String curAuditBillNo = null;

        // Only a single bill number is used; with none or several, billno is compared against an
        // empty string instead.
        if (billNo.length != 1) {
            curAuditBillNo = "";
        } else {
            curAuditBillNo = billNo[0];
        }

        // Selecting entryentity fields gives one row per entry line, with the header flags
        // aptitudeno.issample and aptitudeno.ismaterial repeated on each row.
        DynamicObjectCollection obj = QueryServiceHelper.query("srm_supapprove", selectedFiled, new QFilter[]{
                new QFilter("billno", "=", curAuditBillNo).or(
                        new QFilter("aptitudeno.id", "=", aptitudeId).and(new QFilter("auditstatus", "=", "C"))
                )
        });
        for (DynamicObject entryRow : obj) {

            Boolean issample = entryRow.getBoolean("aptitudeno.issample");
            Boolean ismaterial = entryRow.getBoolean("aptitudeno.ismaterial");
            String categoryId = entryRow.getString("entryentity.category.id");
            String categorytype = entryRow.getString("entryentity.categorytype");
            String testresult = entryRow.getString("entryentity.testresult");
            String tryresult = entryRow.getString("entryentity.tryresult");
            String tryno = entryRow.getString("entryentity.tryno");
            String sampleno = entryRow.getString("entryentity.sampleno");
            String categorystatus = entryRow.getString("entryentity.categorystatus");

            /*
                如果 issample 且样品编号为空
                    || ismaterial 且试点编号为空
                跳过此次遍历
             */
            if ((issample && (sampleno == null || sampleno.trim().equals("")))
                    ||
                    (ismaterial && (tryno == null || tryno.trim().equals("")))
            ) {
                // Whitespace-only numbers count as blank here, so such lines are dropped before
                // any result is checked.
                continue;
            }

            // Read for every line. When it is on, the aptitude exam's access nodes decide which
            // results must pass, in place of the issample and ismaterial flags.
            boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
            if (enableNewAccessFlow) {
                Set<Long> nodeIdSet = new HashSet<>(16);
                // 获取当前资质审查单的准入节点
                DynamicObjectCollection srm_aptitudeexam = QueryServiceHelper.query("srm_aptitudeexam", "id,entry_node,entry_node.accessnode", new QFilter[]{
                        new QFilter("id", "=", aptitudeId)
                });
                for (DynamicObject row : srm_aptitudeexam) {
                    // The node lookup depends only on aptitudeId, so every line is checked against
                    // the same node set.
                    long nodeId = row.getLong("entry_node.accessnode");
                    nodeIdSet.add(nodeId);
                }

                DynamicObjectCollection srm_accessnode = QueryServiceHelper.query("srm_accessnode", "id,name,bizobject", new QFilter[]{
                        new QFilter("id", "in", nodeIdSet)
                });

                Set<String> nodeObjectSet = new HashSet<>(16);

                for (DynamicObject row : srm_accessnode) {
                    String bizobject = row.getString("bizobject");
                    nodeObjectSet.add(bizobject);
                }

                // The trailing || terms are not grouped, so a null or empty categorystatus drops
                // the line whatever the nodes are. For example, a srm_sampleexam node with
                // testresult "0" drops the line even when tryresult is "1".
                if (
                        //说明有送样节点
                        (nodeObjectSet.contains("srm_sampleexam") && (null == testresult || !testresult.equals("1")))
                                || // 或
                                //说明有试点节点
                                (nodeObjectSet.contains("srm_materialexam") && !"1".equals(tryresult))
                                // 或 没有导入分类
                                || categorystatus == null || categorystatus.equals("")) continue;
            } else {
                if (
                        // 有送样需求 和 样品试验结果不通过
                        (issample && !"1".equals(testresult))
                                || // 或 有试点需求 和 试点试验不通过
                                (ismaterial && !"1".equals(tryresult))
                                || // 或 根本没有导入分类
                                categorystatus == null || categorystatus.equals("")) continue;
            }
            // Type "A" adds the line's material id; every other type adds its category id.
            // Repeated ids collapse in the sets.
            if (categorytype.equals("A")) {
                String materialId = entryRow.getString("entryentity.material.id");
                allMaterialIdSet.add(materialId);
            } else {
                allCategoryIdSet.add(categoryId);
            }
        }

        // Both keys are always present, even when their sets are empty.
        Map<String, Set<String>> resMp = new HashMap<>();
        resMp.put("category", allCategoryIdSet);
        resMp.put("material", allMaterialIdSet);
        return resMp;
    }

    /**
     * Reports the step as not completed for every billType and billId.
     */
    @Override
    protected boolean isCurBillStepCompleted(String billType, long billId) {
        return false;
    }


}
