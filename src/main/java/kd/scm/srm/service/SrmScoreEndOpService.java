/*
 * Recomputes each review task bill's bizstatus from the review score bills linked to it by
 * taskbillid, and saves the tasks. setEndEvaPlanStatus asks getStatus for a target status per
 * task. getStatus groups the scores by bizstatus and picks a rule by how many distinct statuses
 * there are: one, two, or more. A null result leaves the task unchanged.
 */
package kd.scm.srm.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 *@description  评审单统一操作处理
 */
public class SrmScoreEndOpService {

    /**
     * 修改评审任务单状态
     */
    public void setEndEvaPlanStatus(Set<Long> billIds) {
        // Both loads below reuse this id filter, so srm_evaplan_batch is read only when no
        // srm_evaplan bill matches the ids.
        QFilter qFilter = new QFilter("id", "in", billIds);
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("srm_evaplan", "id,bizstatus", new QFilter[]{qFilter});
        if (taskObjs == null || taskObjs.length == 0) {
            taskObjs = BusinessDataServiceHelper.load("srm_evaplan_batch", "id,bizstatus", new QFilter[]{qFilter});
        }
        if (taskObjs == null || taskObjs.length == 0)
            return;
        // Set once any task gets a new status; the single update below then saves every loaded
        // task, changed or not.
        Boolean isChange = false;
        //评审任务单的Id
        long taskbillId;
        String status;
        //多条评审任务单
        for (DynamicObject taskObj : taskObjs) {
            taskbillId = taskObj.getLong("id");
            //根据任务单的Id取得评审单
            qFilter = new QFilter("taskbillid", "=", taskbillId);
            DynamicObjectCollection scoreObjs = QueryServiceHelper.query("srm_score", "bizstatus", new QFilter[]{qFilter});
            // A task with no score bills keeps its current status.
            if (scoreObjs == null || scoreObjs.size() == 0)
                continue;
            // 评审任务单的最新状态,判断评审单中最小状态
            status = getStatus(scoreObjs);
            // 当评审单的最小状态不为空，且与当前评审任务单状态不一致时，修改
            if (Objects.nonNull(status) && !status.equals(taskObj.getString("bizstatus"))) {
                taskObj.set("bizstatus", status);
                isChange = true;
            }
        }
        if (isChange)
            SaveServiceHelper.update(taskObjs);
    }

    /**
     * 根据评审单的集合取得最小值（最大改变状态）
     */
    public String getStatus(DynamicObjectCollection scoreObjs) {

        String status = null;
        // Only the distinct statuses matter, not how many bills share one. For example, statuses
        // ENDED, ENDED and TRIALED form two groups and go to getEvaPlanStatus.
        Map<String, List<DynamicObject>> groupStatus = scoreObjs.stream().collect(Collectors.groupingBy(x -> x.getString("bizstatus")));
        if (Objects.isNull(groupStatus) || groupStatus.size() == 0)
            return status;
        if (groupStatus.size() == 1)
            status = getEndStatus(groupStatus);
        else if (groupStatus.size() == 2)
            status = getEvaPlanStatus(groupStatus);
        else
            status = getStatus(groupStatus);
        return status;
    }

    /**
     * Keeps the key whose first character sorts lowest, comparing that character only. Among keys
     * sharing a first character, the first one iterated wins; for example, keys "B", "A", "C"
     * yield "A". A trialed or untrialed result becomes the plan's TRIALED value, and an approved
     * or unapproved one becomes APPROVED. Any other score status is returned as it is.
     */
    public String getStatus(Map<String, List<DynamicObject>> groupStatus) {
        String minStatus = null;
        for (String key : groupStatus.keySet()) {
            if (null == minStatus) {
                minStatus = key;
                continue;
            }
            char charKey = key.charAt(0);
            char charTarKey = minStatus.charAt(0);
            if (charKey < charTarKey) {
                minStatus = key;
            }
        }
        if (null != minStatus) {
            if (minStatus.equals(SrmScoreStatusEnum.TRIALED.getValue()) || minStatus.equals(SrmScoreStatusEnum.UNTRIALED.getValue())) {
                minStatus = SrmEvaPlanStatusEnum.TRIALED.getValue();
            }
            if (minStatus.equals(SrmScoreStatusEnum.APPROVED.getValue()) || minStatus.equals(SrmScoreStatusEnum.UNAPPROVED.getValue())) {
                minStatus = SrmEvaPlanStatusEnum.APPROVED.getValue();
            }
        }
        return minStatus;
    }


    /**
     * 如果只有一个键
     */
    private String getEndStatus(Map<String, List<DynamicObject>> groupStatus) {
        String status = null;
        Set<String> keySet = groupStatus.keySet();
        for (String s : keySet) {
            if (s.equals(SrmScoreStatusEnum.ENDED.getValue())) {
                status = SrmEvaPlanStatusEnum.ENDED.getValue();
            }
        }
        return status;
    }

    /**
     * 当评审单有且只有两种状态时处理方法
     */
    private String getEvaPlanStatus(Map<String, List<DynamicObject>> groupStatus) {
        String status = null;
        Set<String> keySet = groupStatus.keySet();

        if (keySet.contains(SrmScoreStatusEnum.ENDED.getValue())) {
            for (String key : keySet) {
                if (key.equals(SrmScoreStatusEnum.TRIALED.getValue()) || key.equals(SrmScoreStatusEnum.UNTRIALED.getValue())) {
                    status = SrmEvaPlanStatusEnum.TRIALED.getValue();
                    break;
                } else if (key.equals(SrmScoreStatusEnum.APPROVED.getValue()) || key.equals(SrmScoreStatusEnum.UNAPPROVED.getValue())) {
                    status = SrmEvaPlanStatusEnum.APPROVED.getValue();
                    break;
                }
            }
        }
        return status;
    }

}
