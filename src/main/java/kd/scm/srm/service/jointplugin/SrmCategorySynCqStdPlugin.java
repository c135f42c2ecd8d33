/*
 * Sends supplier category rows to the source list through four invoke classes. A first pass
 * gathers the rows' source list entry ids and keeps those that exist in pm_sourcelist. A second
 * pass builds one request map per row marked issourcelist. Rows with auditstatus "1" become add
 * requests and all others modify requests, and each list goes to two invocations in a fixed order.
 * The method returns null rather than joint parameters.
 */
package kd.scm.srm.service.jointplugin;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.srm.common.service.imp.SrmCateGoryAddPmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryDisEffEctPmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryUpdateDatePmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryUpdatePmInvokeImp;

/**
 * 供应商分类同步到货源清单
 */
public class SrmCategorySynCqStdPlugin extends AbstractCustomParamPlugin {
    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> selectDys) {
        // 新增分类
        List<Map<String,Object>> addReq = new ArrayList<>(1024);
        // 修改分类
        List<Map<String,Object>> modifyReq = new ArrayList<>(1024);
        // 收集货源清单分录ID
        Set<Long> sourceListEntryIds = new HashSet<>(16);
        for (DynamicObject dataEntity : selectDys) {
            String sourcelistentryid = dataEntity.getString("sourcelistentryid");
            // Long.parseLong throws NumberFormatException on a non-numeric id, which stops the
            // whole batch.
            if (!StringUtils.isEmpty(sourcelistentryid)) {
                sourceListEntryIds.add(Long.parseLong(sourcelistentryid));
            }
        }
        Set<String> existSourceListEntryIds = new HashSet<>(16);
        // The lookup runs only when at least one id was collected.
        if (sourceListEntryIds.size() > 0) {
            QFilter qFilter = new QFilter("entryentity.id" , "in", sourceListEntryIds);
            // 查询货源清单中已存在的分录
            DynamicObjectCollection pmSourceLists = QueryServiceHelper.query("pm_sourcelist","entryentity.id",qFilter.toArray());
            for (DynamicObject row : pmSourceLists) {
                // Kept as strings, so the later contains check matches only identical text, for
                // example "1001" against "1001".
                existSourceListEntryIds.add( row.getString("entryentity.id") );
            }
        }

        for (DynamicObject dataEntity : selectDys) {
            // 是否同步货源清单
            boolean issourcelist = dataEntity.getBoolean("issourcelist");
            // 审批状态，分类是否使用中
            String status = dataEntity.getString("auditstatus");
            // 物料ID
            long materialId = dataEntity.getLong("material_id");
            if(issourcelist){
                // 勾选了同步货源清单时组装请求参数
                Map<String,Object> reqMap = new HashMap<>();
                reqMap.put("org", dataEntity.getLong("org_id"));
                reqMap.put("supplier", dataEntity.getLong("supplier_id"));
                reqMap.put("modifier", dataEntity.getLong("modifier_id"));
                reqMap.put("modifytime", dataEntity.getDate("modifytime"));
                // The row's primary key serves both as the request id and as the entryid of its
                // one entry map.
                reqMap.put("id", dataEntity.getPkValue());


                // sourcelistentryid - > entryentity.id
                String sourcelistentryid = dataEntity.getString("sourcelistentryid");
                // Only ids confirmed by the pm_sourcelist query are passed on; unknown ones are
                // sent as null.
                if(existSourceListEntryIds.contains(sourcelistentryid)){
                    reqMap.put("sourcelistentryid",sourcelistentryid);
                }else{
                    // 不存在的话就保存空
                    reqMap.put("sourcelistentryid",null);
                }
                reqMap.put("auditstatus", status);
                List<Map<String,Object>> entryentitys = new ArrayList<>();
                Map<String,Object> entryentityMap = new HashMap<>();
                entryentityMap.put("type", dataEntity.getString("categorytype"));
                entryentityMap.put("material", materialId);
                entryentityMap.put("materialsort", dataEntity.getLong("category_id"));
                entryentityMap.put("entryid", dataEntity.getPkValue());
                entryentityMap.put("effectdate", dataEntity.getDate("effectdate"));
                entryentityMap.put("expirydate", dataEntity.getDate("expirydate"));
                entryentitys.add(entryentityMap);
                reqMap.put("entryentity", entryentitys);
                // Any other status, including null, goes to the modify list.
                if("1".equals(status)){
                    // 使用中-新增
                    addReq.add(reqMap);
                }else{
                    // 修改分类状态
                    modifyReq.add(reqMap);
                }
            }
        }
        // 新增用接口
        if(addReq.size() > 0){
            // Each add call is followed by the effective-date call on the same request list, and
            // the modify list goes to the update call before the expiry call.
            SrmCateGoryAddPmInvokeImp addInvoke = new SrmCateGoryAddPmInvokeImp();
            addInvoke.invoke(addReq);
            // 生效日期修改
            SrmCateGoryUpdateDatePmInvokeImp cateGoryUpdateDate = new SrmCateGoryUpdateDatePmInvokeImp();
            cateGoryUpdateDate.invoke(addReq);
        }
        // 修改用接口
        if(modifyReq.size() > 0){
            SrmCateGoryUpdatePmInvokeImp upInvoke = new SrmCateGoryUpdatePmInvokeImp();
            upInvoke.invoke(modifyReq);

            // 失效日期修改
            SrmCateGoryDisEffEctPmInvokeImp cateGoryDisEffEct = new SrmCateGoryDisEffEctPmInvokeImp();
            cateGoryDisEffEct.invoke(modifyReq);
        }
        return null;
    }
}
