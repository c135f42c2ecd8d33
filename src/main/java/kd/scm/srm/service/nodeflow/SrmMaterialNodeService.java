/*
 * Base for the admission node services. A subclass builds a status map from the node bills, then
 * writes a status and bill number onto an approval row's node line through
 * setSupapproveNodeStatus. getNodeStatus picks the map entry that applies to a row.
 */
package kd.scm.srm.service.nodeflow;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 准入节点服务：把节点单据的状态和单据编号写到供应商准入生效的节点行上。
 */
public abstract class SrmMaterialNodeService {

    public abstract void setNodeBillnoAndStatus(String objectnumber, Long aptitudeId, DynamicObject target, DynamicObject approveentry);

    protected abstract Map<String, String> getNodeEntryStatusMap(String objectnumber, DynamicObject[] currentFlowNodes, Set<Long> aptitudeIds, boolean isAudit);

    /**
     * 生效行有物料且 map 中有 statusKey_物料id 时取该物料的状态，否则取品类的状态。
     */
    protected String getNodeStatus(String statusKey, DynamicObject approveentry, Map<String, String> nodeEntryStatusMap) {
        String materialId = approveentry.getString("material_id");
        // For key k and material 20, the entry k_20 wins when present. Otherwise, or when the row
        // has no material, plain k is used, and that gives null if it is absent too.
        if (materialId != null && nodeEntryStatusMap.containsKey(statusKey + "_" + materialId)) {
            return nodeEntryStatusMap.get(statusKey + "_" + materialId);
        }
        return nodeEntryStatusMap.get(statusKey);
    }

    /**
     * 设置节点行的状态和单据编号
     */
    protected void setSupapproveNodeStatus(DynamicObject target, String nodestatus, String billno) {
        target.set("nodestatus", nodestatus);
        target.set("nodebillno", billno);
    }
}
