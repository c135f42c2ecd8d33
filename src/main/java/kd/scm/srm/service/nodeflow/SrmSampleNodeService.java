/*
 * Works out a node status and bill number for one aptitude and writes them onto a target object.
 * setNodeBillnoAndStatus loads the aptitude's records of the entity named by objectnumber and
 * passes either its audited records or, if there are none, its unaudited ones to
 * getNodeEntryStatusMap. That method queries their entry lines and builds a string map keyed by
 * aptitude id and category id (optionally plus material id), with a separate bill number key. The
 * caller then looks up its own entry's category, resolves the status through the inherited
 * getNodeStatus and writes it with setSupapproveNodeStatus. Status values used are "1"
 * (qualified), "2" (any other audited result) and "0" (not audited or no records).
 */
package kd.scm.srm.service.nodeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SrmSampleNodeService extends SrmMaterialNodeService {

    @Override
    public void setNodeBillnoAndStatus(String objectnumber, Long aptitudeId, DynamicObject target, DynamicObject approveentry) {
        // Records are matched by their aptitude's id.
        QFilter qFilter=new QFilter("aptitudeno.id","=",aptitudeId);
        // An empty result takes the final else branch, which writes status "0" with a null bill
        // number.
        DynamicObject[] currentNodeObjects = BusinessDataServiceHelper.load(objectnumber, "id,billno,aptitudeno,auditstatus", qFilter.toArray());
        if(currentNodeObjects!=null && currentNodeObjects.length>0){
            // 按审核状态拆分：C 为已审核，其余为未审核
            List<DynamicObject> auditList = new ArrayList<>(currentNodeObjects.length);
            List<DynamicObject> unauditList = new ArrayList<>(currentNodeObjects.length);
            for(DynamicObject temp : currentNodeObjects){
                String auditstatus = temp.getString("auditstatus");
                if("C".equals(auditstatus)){
                    auditList.add(temp);
                }else{
                    unauditList.add(temp);
                }
            }
            Map<String,String> nodeEntryStatusMap = new HashMap<>(currentNodeObjects.length);
            // Audited records take priority: if at least one exists the unaudited ones are
            // ignored, so one audited record plus three pending ones yields only "1" or "2", never
            // "0".
            if(!auditList.isEmpty()){
                // The set is filled and read only inside getNodeEntryStatusMap; whatever it holds
                // afterwards is discarded here.
                Set<Long> aptitudeIds = new HashSet<>(1);
                Map<String, String>  auditStatusMap = getNodeEntryStatusMap(objectnumber, auditList.toArray(new DynamicObject[auditList.size()]), aptitudeIds, true);
                nodeEntryStatusMap.putAll(auditStatusMap);
            }else if(!unauditList.isEmpty()){
                Set<Long> aptitudeIds = new HashSet<>(1);
                Map<String, String>  auditStatusMap = getNodeEntryStatusMap(objectnumber, unauditList.toArray(new DynamicObject[unauditList.size()]), aptitudeIds, false);
                nodeEntryStatusMap.putAll(auditStatusMap);
            }
            // If the map is empty or the entry has no category, target is left unchanged, unlike
            // the no-records case above.
            if(!nodeEntryStatusMap.isEmpty()){
                String nodestatus = null;
                //1、取单据上的品类；
                DynamicObject category = approveentry.getDynamicObject("category");
                if(category!=null){
                    String categoryId = category.getString("id");
                    // Example: aptitude 5 and category 9 give key "5_9", and the bill number is
                    // read from "5_9_billno".
                    String statusKey = aptitudeId +"_"+ categoryId;
                    String billno = nodeEntryStatusMap.get(statusKey + "_billno");
                    // 判断单据上品类和品类关联的样品是否有交集；如果有交集，则使用交集map取状态；
                    nodestatus = getNodeStatus(statusKey,approveentry,nodeEntryStatusMap);
                    if(nodestatus==null){
                        nodestatus = "0";
                    }
                    setSupapproveNodeStatus(target,nodestatus,billno);
                }
            }
        }else {
            setSupapproveNodeStatus(target,"0",null);
        }
    }


    /**
     * 获取品类物料下节点信息 ，key：供应商档案id + 品类，value：状态
     * @param aptitudeIds 供应商档案id集合
     */
    @Override
    protected Map<String,String> getNodeEntryStatusMap(String objectnumber, DynamicObject[] currentFlowNodes, Set<Long> aptitudeIds, boolean isAudit){
        Map<String,String> nodeEntryStatusMap = new HashMap<>(currentFlowNodes.length*2);
        Set<Long> ids = new HashSet<>(currentFlowNodes.length);
        for(DynamicObject flowNodes : currentFlowNodes){
            DynamicObject aptitude = flowNodes.getDynamicObject("aptitudeno");
            if(aptitude!=null){
                // The caller's set is mutated: it first collects the aptitudes of the passed
                // records, and is later cleared and refilled from the query result.
                aptitudeIds.add(aptitude.getLong("id"));
            }
            ids.add(flowNodes.getLong("id"));
        }
        if(!aptitudeIds.isEmpty()){
            QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);
            // In audited mode every audited record of these aptitudes is read, not just the passed
            // ones; in unaudited mode the query is limited to the exact passed ids.
            if(isAudit){
                qFilter.and("billstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
                qFilter.and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
            }else{
                qFilter.and("id", "in", ids);
            }
            // Selecting entry fields flattens the result to one row per entry line, so a record
            // with three lines yields three rows sharing the same id and billno.
            DynamicObjectCollection materialObjs = QueryServiceHelper.query(objectnumber,
                    "id,billno,aptitudeno,entryentity.category.id categoryid ,entryentity.material.id materialid,entryentity.testresult testresult",
                    qFilter.toArray());
            // After this, the set holds only aptitudes that actually appear in the result rows.
            aptitudeIds.clear();
            for(DynamicObject tmpObj : materialObjs){
                String nodestatus = "1";
                Long aptitudeno = tmpObj.getLong("aptitudeno");
                String categoryid = tmpObj.getString("categoryid");
                String billno = tmpObj.getString("billno");
                String materialid = tmpObj.getString("materialid");
                if(isAudit){
                    nodestatus = tmpObj.getString("testresult");
                    // Any other test result, including a null one, becomes "2".
                    if(!"1".equals(nodestatus)){//若合格 显示合格，其他不合格都显示不合格
                        nodestatus = "2";
                    }
                }else{
                    nodestatus = "0";
                }
                aptitudeIds.add(aptitudeno);
                String statusKey = aptitudeno +"_"+ categoryid;
                // Without a material id on the line, only the category-level key is updated.
                if(StringUtils.isNotBlank(materialid)){//品类关联物料
                    String tempSatus = nodeEntryStatusMap.get( statusKey +"_"+materialid);
                    //tmpObj状态为合格，其他状态不覆盖
                    if(tempSatus == null || !"1".equals(tempSatus)){
                        nodeEntryStatusMap.put( statusKey +"_"+materialid,nodestatus);
                    }
                }
                //状态k:资质编号_品类id，v:状态
                String tempSatus = nodeEntryStatusMap.get(statusKey);
                //已为合格的状态不被覆盖
                if(tempSatus == null || !"1".equals(tempSatus)){
                    nodeEntryStatusMap.put(statusKey,nodestatus);
                }

                // The bill number is taken from the last row for the key, whatever that row's
                // status.
                nodeEntryStatusMap.put(statusKey+"_billno",billno);
            }
        }
        return nodeEntryStatusMap;
    }



}
