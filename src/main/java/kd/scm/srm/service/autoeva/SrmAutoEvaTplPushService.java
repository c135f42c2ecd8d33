/*
 * Turns evaluation templates into evaluation plan bills of type srm_evaplan or srm_evaplan_batch,
 * either on demand for chosen source bills (opPush) or on a schedule (regularPush). Both paths
 * read the template header and its scorer rows, push the template through the bill conversion
 * service, then rewrite the generated bills' entries from the template and from source bills
 * matching its field mappings, filter and time window. Each run first builds srm_autoevatpl_log
 * records in memory and marks them while filling bills. After the bills are saved, it folds save
 * errors and target bill numbers into those logs and saves them all. Scheduled runs derive a
 * period tag per template and skip tags already in the log, so a period runs once unless retried.
 */
package kd.scm.srm.service.autoeva;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.common.autoeva.SrmAutoEvaTplUtil;
import kd.scm.srm.common.sdk.SrmAutoEvaTplGetEvaObjectDefService;
import kd.scm.srm.service.ISrmAutoEvaTplPushService;
import kd.sdk.scm.srm.extpoint.ISrmAutoEvaTplGetEvaObjectService;

/**
 * Keeps no per-run state in fields; all run data lives in local variables and in maps passed
 * between the private helpers.
 */
public class SrmAutoEvaTplPushService  implements ISrmAutoEvaTplPushService {
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * 操作下推
     */
    @Override
    public void opPush(List<String> sourceBillIds, Long tplId, Date date) {
        //判断需要下推的单据主键数组是否为空，如果为空，则直接返回
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            // Nothing to push, so no log records are created for an empty call.
            return;
        }

        //判断模板id是否为空
        if (tplId == 0) {
            // A zero template id ends the call before any query, so no log is written either.
            return;
        }

        //查询模板数据
        QFilter qf = new QFilter("id", "=", tplId);
        // The header's mapping fields, such as evaorgvalue and suppliervalue, hold names of source
        // bill columns, not values; they are used below to build the source bill select list and
        // to read values from each source bill.
        DynamicObject srm_autoevatpl = QueryServiceHelper.queryOne("srm_autoevatpl", getSelectFields(), new QFilter[] {qf});


        //查询模板评分明细分录
        DynamicObjectCollection tplScorerEntry = QueryServiceHelper.query("srm_autoevatpl", getEntryScorerSelectsFields(), new QFilter[] {qf});

        //元数据
        String billobjectNumber = srm_autoevatpl.getString("billobject.number");
        //下推评估计划类型
        String pushtype = srm_autoevatpl.getString("pushtype");
        //评估组织值
        String evaorgvalue = srm_autoevatpl.getString("evaorgvalue");
        //供应商值
        String suppliervalue = srm_autoevatpl.getString("suppliervalue");
        //scourceIdArr转换为Set
        Set<Long> scourceIdSet = new HashSet<Long>(16);
        // Ids arrive as strings, and each must parse as a long or NumberFormatException escapes
        // before any log exists. The set drops duplicates for the query, while batchCreateExecLog
        // still iterates the original list.
        for (String sourceBillId : sourceBillIds) {
            long scourceId = Long.parseLong(sourceBillId);
            scourceIdSet.add(scourceId);
        }
        //编写查询源单据语句
        Set<String> selectFields = new HashSet<String>(16);
        //添加评估组织值
        selectFields.add(evaorgvalue);
        //添加供应商值
        selectFields.add(suppliervalue);
        //添加billno
        selectFields.add("billno");
        //添加id值
        selectFields.add("id");
        //添加评分人名称取值字段
        for (DynamicObject tplEntryRow : tplScorerEntry) {
            //评分人值
            String scorervalue = tplEntryRow.getString("entryentity.scorervalue");
            // Only mapped scorer fields are read from the source bill; rows with a fixed scorer
            // have no column to fetch, and blank names are kept out of the select list.
            if (StringUtils.isNotBlank(scorervalue)) {
                selectFields.add(scorervalue);
            }
        }

        //过滤条件
        QFilter filterGrid = getFilterGrid(srm_autoevatpl);

        //查询源单据
        DynamicObjectCollection sourceBills = getSourceBills(billobjectNumber, scourceIdSet, selectFields, filterGrid);

        // batchCreateExecLog takes a list of template ids, but in per-source-bill mode it reads
        // only the first element, so this one-element list is enough.
        List<String> autoTplList = new ArrayList<String>(10);
        autoTplList.add(String.valueOf(tplId));
        //创建执行日志实体
        //key是pksourcecId
        Map<Long, DynamicObject> execLogs = batchCreateExecLog(autoTplList, date, sourceBillIds);

        //目标单据
        List<DynamicObject> evaplanBills = new ArrayList<DynamicObject>(10);
        //目标单据与执行记录的映射集合
        Map<Long, DynamicObject> tarbillexecLogsMap = new HashMap<Long, DynamicObject>(16);

        //遍历源单据。
        // Every source bill pushes the same template again, so each source bill gets its own fresh
        // target bill.
        for (DynamicObject sourceBill : sourceBills) {
            // Placeholder so the catch block always has a non-null object to remove; when the push
            // itself throws, removing it from evaplanBills changes nothing.
            DynamicObject targetBill = new DynamicObject();
            //源单据主键
            long scourceId = sourceBill.getLong("id");
            //源单据主键对应的执行记录实体
            DynamicObject execLog = execLogs.get(scourceId);
            try {
                long schemeId = srm_autoevatpl.getLong("scheme");
                long gradeId = srm_autoevatpl.getLong("grade");
                // The template's own id is the selected row for the conversion; the source bill
                // only supplies the values written onto the generated bill afterwards.
                Object pkValue = srm_autoevatpl.getLong("id");
                Set<Object> pkValues = new HashSet<Object>(8);
                pkValues.add(pkValue);
                //目标单据
                List<DynamicObject> targetBills = batchPushTargetBill(pkValues, pushtype);
                evaplanBills.addAll(targetBills);
                if (targetBills != null && !targetBills.isEmpty()) {
                    targetBill = targetBills.get(0);
                }

                //评估组织
                long evaorgvalueObj = sourceBill.getLong(evaorgvalue);
                //供应商
                long suppliervalueObj = sourceBill.getLong(suppliervalue);

                // The bill id must be mapped to this source bill's log because save errors are
                // later reported per bill id and matched back through tarbillexecLogsMap.
                long targetBillId = targetBill.getLong("id");
                tarbillexecLogsMap.put(targetBillId, execLog);
                //默认值操作
                //设置评估组织
                targetBill.set("org", evaorgvalueObj);

                // Sets name and evaluation type from the template, bill date to the run date, and
                // finish date to the run date plus the template's finishdateoffset days.
                setDefaultValue(srm_autoevatpl, targetBill, date);

                //供应商分录
                DynamicObjectCollection targetBillSupplierEntry = targetBill.getDynamicObjectCollection("entryentity");
                //先将所有行字段值清掉
                targetBillSupplierEntry.clear();

                //行设置
                DynamicObject newRow = targetBillSupplierEntry.addNew();

                //评估方式
                targetBill.set("evamethod", "C");

                // The single entry row records which business object and bill number the plan came
                // from and which supplier is evaluated, taken from the source bill's mapped
                // supplier column.
                String sourceBillno = sourceBill.getString("billno");
                newRow.set("bizbilltype", billobjectNumber);
                newRow.set("bizbillno", sourceBillno);
                newRow.set("supplier", suppliervalueObj);
                //设置评估计划评分人分录
                if (pushtype.equals("srm_evaplan")) {
                    DynamicObjectCollection entry_scorer = targetBill.getDynamicObjectCollection("entry_scorer");
                    //先将所有行字段值清掉
                    entry_scorer.clear();

                    handleEntryScorer(tplScorerEntry, entry_scorer, sourceBill);
                } else if (pushtype.equals("srm_evaplan_batch")) {
                    DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");

                    // After the clear above this loop sees only the one row just added, so scheme,
                    // grade and the fixed weight strategy B apply to that row alone.
                    for (DynamicObject entryRow : entryentity) {
                        //评估方案
                        entryRow.set("scheme", schemeId);
                        //评估等级
                        entryRow.set("grade", gradeId);
                        //默认权重策略为定量
                        entryRow.set("weightstrategy", "B");

                        //评分人下级分录
                        DynamicObjectCollection subentryentity = entryRow.getDynamicObjectCollection("subentryentity");
                        // Appends one scorer row per template scorer row to this evaluation-object
                        // row's subentry.
                        handleEntryScorer(tplScorerEntry, subentryentity, sourceBill);
                    }
                }

                //更新执行日志信息
                updateLogStatus(execLog, "B", null);
            } catch (Exception e) {
                //失败的话就将失败的评估计划去掉
                evaplanBills.remove(targetBill);
                //更新执行日志信息
                updateLogStatus(execLog, "A", ExceptionUtil.wrapExceptionErrorInfo(e));
            }

        }

        // Saving happens once for the whole batch, and only after it can the logs learn which
        // bills persisted. A failure in this block is logged at info level and not rethrown, so
        // the caller sees no error and the logs may remain unsaved.
        try {
            Map<Long, StringBuilder> errMsgMap = new HashMap<Long, StringBuilder>(16);
            Set<Long> successPkIdsSet = new HashSet<Long>(16);
            //保存目标单据获取成功的主键id及失败原因errMsgMap
            handleSaveTarBillErrMsgMap(successPkIdsSet, errMsgMap, evaplanBills, pushtype);

            // Only logs whose bill saved successfully receive targetbillno; the others keep it
            // empty.
            updateLogsTarBillno(successPkIdsSet, tarbillexecLogsMap, evaplanBills);
            //批量更新执行日至状态
            batchUpdateLogsStatus(tarbillexecLogsMap, errMsgMap, null);
            //批量保存日志
            Collection<DynamicObject> values = execLogs.values();
            DynamicObject[] execLogsArr = values.toArray(new DynamicObject[values.size()]);
            // Every log is saved, including those for ids the template filter kept out of
            // sourceBills; those got no bill and still hold status C.
            SaveServiceHelper.save(execLogsArr);

        } catch (Exception e) {
            log.info("绩效评估单据操作触发出现异常，触发时间" + TimeServiceHelper.now() + "异常信息：" + e.getMessage());
        }

    }

    /**
     * Walks the template scorer rows in query order and appends one target row per template row
     * through setScorerEntry, so the target collection grows by exactly as many rows as the
     * template has scorer rows.
     */
    private void handleEntryScorer(DynamicObjectCollection tplScorerEntry, DynamicObjectCollection entry_scorer, DynamicObject sourceBill) {
        //行字段赋值
        for (DynamicObject tplEntryRow : tplScorerEntry) {
            //评估指标分类
            long indexclass = tplEntryRow.getLong("entryentity.indexclass");
            //评分人取值类型
            String scorervaluetype = tplEntryRow.getString("entryentity.scorervaluetype");
            //评分人取值
            String scorervalue = tplEntryRow.getString("entryentity.scorervalue");
            //评分人
            long scorer = tplEntryRow.getLong("entryentity.scorer");
            //评分人权重
            BigDecimal scorerweight = tplEntryRow.getBigDecimal("entryentity.scorerweight");

            // Value type 1 copies the template's fixed scorer and type 2 reads the scorer id from
            // the source bill column named by scorervalue; any other type still adds the row with
            // index class and weight but no scorer.
            setScorerEntry(entry_scorer, sourceBill, indexclass, scorervaluetype,
                    scorervalue, scorer, scorerweight);

        }
    }

    /**
     * 批量创建执行日志
     *
     * @param sourceBillIds
     * @return
     */
    private Map<Long, DynamicObject> batchCreateExecLog(List<String> autoTplList, Date date, List<String> sourceBillIds) {
        // The key depends on the mode: source bill id when sourceBillIds is given, template id
        // otherwise; callers look logs up with that same key.
        Map<Long, DynamicObject> execLogs = new HashMap<Long, DynamicObject>(16);
        //tplid = exectplversion
        Map<Long, Long> tplLogMap = getTplLogMap(autoTplList);
        if (sourceBillIds != null && !sourceBillIds.isEmpty()) {
            // In source-bill mode every log belongs to the first template in the list, which
            // matches how opPush calls it with a single id.
            String tplId = autoTplList.get(0);
            for (String sourceBillId : sourceBillIds) {
                //新建日志实体
                DynamicObject execLog = newDynamicObject("srm_autoevatpl_log");
                //模板id
                execLog.set("tplid", tplId);
                // Stores the id of the template's latest version record, not the version number,
                // as built by getTplLogMap.
                execLog.set("exectplversion", tplLogMap.get(Long.parseLong(tplId)));
                //执行日期
                execLog.set("execdate", date);
                //日志保存时间
                execLog.set("logdate", TimeServiceHelper.now());
                //来源单据id
                execLog.set("sourcebillid", sourceBillId);
                //执行状态
                execLog.set("execstatus", "C");
                // A repeated source id replaces the earlier log in the map, so one log per id is
                // returned. Status C is the initial state that updateLogStatus later turns into B
                // or A.
                execLogs.put(Long.parseLong(sourceBillId), execLog);
            }
        } else {
            // Scheduled mode: one log per due template, with no source bill id.
            for (String tplId : autoTplList) {
                DynamicObject execLog = newDynamicObject("srm_autoevatpl_log");
                //模板id
                execLog.set("tplid", tplId);
                execLog.set("exectplversion", tplLogMap.get(Long.parseLong(tplId)));
                //执行日期
                execLog.set("execdate", date);
                //日志保存时间
                execLog.set("logdate", TimeServiceHelper.now());
                //来源单据id
                execLog.set("sourcebillid", null);
                //执行状态
                execLog.set("execstatus", "C");
                execLogs.put(Long.parseLong(tplId), execLog);
            }
        }

        return execLogs;
    }

    /**
     * Picks, per template, the version record with the highest version number. Example: rows (id
     * 10, v1), (id 30, v3), (id 20, v2) for one template give 30. With equal versions the first
     * row returned stays, because only a strictly greater version replaces it.
     */
    private Map<Long, Long> getTplLogMap(List<String> tplIds) {

        DynamicObjectCollection tpls = QueryServiceHelper.query("srm_autoevatpl_ver", "id,tplid,version", new QFilter[]{new QFilter("tplid", "in", tplIds)});
        Map<Long, Long> tpllogMap = new HashMap<Long, Long>(16);
        Map<Long, Long> tplVerMap = new HashMap<Long, Long>(16);
        for (DynamicObject tpl : tpls) {
            long id = tpl.getLong("id");
            long tplid = tpl.getLong("tplid");
            long version = tpl.getLong("version");
            // The first row seen for a template is taken unconditionally so that later rows have a
            // version to compare against.
            if (!tplVerMap.containsKey(tplid)) {
                tplVerMap.put(tplid, version);
                tpllogMap.put(tplid, id);
                continue;
            }
            if (tplVerMap.get(tplid) != null && tplVerMap.get(tplid) < version) {
                tplVerMap.put(tplid, version);
                tpllogMap.put(tplid, id);
            }
        }
        return tpllogMap;
    }

    /**
     * 更新执行日志表状态
     *
     * @param execLog
     * @param status
     */
    private void updateLogStatus(DynamicObject execLog, String status, String exceptionMsg) {
        //执行状态
        execLog.set("execstatus", status);
        // Caps the stored message below 2000 characters: a 2500-character message keeps characters
        // 0 to 1998, 1999 in all. Null or blank messages pass through, so a success call clears
        // any earlier message on the log.
        if(StringUtils.isNotBlank(exceptionMsg) && exceptionMsg.length() >= 2000){
            exceptionMsg = exceptionMsg.substring(0, 1999);
        }
        execLog.set("exceptionMsg", exceptionMsg);
    }

    private List<DynamicObject> batchPushTargetBill(Set<Object> pkValues, String targetBillName) {
        // Returns null rather than an empty list for an empty key set; regularPush can pass an
        // empty set and therefore checks for null.
        if(pkValues.isEmpty()){
            return null;
        }
        // The source is always the template entity, so the conversion rules from srm_autoevatpl to
        // the target type decide which fields and entries are generated before the callers
        // overwrite them.
        PushArgs pushArgs = new PushArgs();
        //源单标识（标准操作下推已知）
        pushArgs.setSourceEntityNumber("srm_autoevatpl");
        //目标单标识（标准操作下推已知）
        pushArgs.setTargetEntityNumber(targetBillName);
        //生成转换报告
        pushArgs.setBuildConvReport(true);
        // One selected row per template id.
        List<ListSelectedRow> selectedRowList = new ArrayList<ListSelectedRow>(10);
        for (Object pkValue : pkValues) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pkValue);
            selectedRowList.add(row);
        }
        pushArgs.setSelectedRows(selectedRowList);


        List<DynamicObject> targetData = new ArrayList<DynamicObject>(10);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

        // Any conversion failure aborts the whole call: each bill report's fail message is
        // concatenated, a localized suffix is appended, and a KDException is thrown, so no partial
        // result is returned.
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
            message.append(ResManager.loadKDString("botp出现异常。", "SrmAutoEvaTplPushService_2", "scm-srm-mservice", new Object[0]));
            throw new KDException(message.toString());
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetBillName);

        // Loading target objects needs a provider that fills referenced base data; this one
        // delegates to BusinessDataServiceHelper.loadRefence for the target entity type.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider(){

            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };
        targetData = result.loadTargetDataObjects(refDataProvider, mainType);
        // A null load result becomes an empty list so callers can iterate a successful push
        // without a null check.
        return targetData != null ?targetData : new ArrayList<DynamicObject>();
    }

    /**
     * 获取源单据
     *
     * @param billobjectNumber
     * @param scourceIds       源单据主键
     * @param selectFields     源单据查询表字段
     * @param filterGrid
     * @return
     */
    private DynamicObjectCollection getSourceBills(String billobjectNumber, Set<Long> scourceIds,
                                                   Set<String> selectFields, QFilter filterGrid) {
        // Refuses to query without an entity or ids; the exception text carries the entity number
        // and the id set to show which call failed.
        if (StringUtils.isBlank(billobjectNumber) || scourceIds == null || scourceIds.isEmpty()) {
            StringBuilder msg = new StringBuilder(ResManager.loadKDString("getSourceBill方法入参异常。", "SrmAutoEvaTplPushService_4", "scm-srm-mservice", new Object[0]));
            msg.append(billobjectNumber);
            msg.append("@scourceId");
            msg.append(scourceIds);
            throw new KDException(msg.toString());
        }
        //编写查询源单据语句
        StringBuilder select = new StringBuilder();
        // Joins field names with commas; the set's iteration order is arbitrary, which does not
        // matter because fields are read back by name.
        for (String field : selectFields) {
            if (select.length() != 0) {
                select.append(",");
            }
            select.append(field);
        }
        //返回查询结果
        return QueryServiceHelper.query(billobjectNumber, select.toString(),
                new QFilter[]{new QFilter("id", "in", scourceIds), filterGrid});
    }

    /**
     * 创建一个新的实体
     *
     * @param pushtype 业务对象标识
     * @return DynamicObject
     */
    private DynamicObject newDynamicObject(String pushtype) {
        return BusinessDataServiceHelper.newDynamicObject(pushtype);
    }

    /**
     * 单据行字段赋值
     *
     * @param entry_scorer
     * @param sourceBill
     * @param indexclass
     * @param scorervaluetype
     * @param scorervalue
     * @param scorer
     * @param weight
     */
    private void setScorerEntry(DynamicObjectCollection entry_scorer, DynamicObject sourceBill, long indexclass,
                                String scorervaluetype, String scorervalue, long scorer, BigDecimal weight) {
        //行设置
        DynamicObject newRow = entry_scorer.addNew();

        //评估指标分类
        newRow.set("indexclass", indexclass);
        //评分人权重
        newRow.set("scorerweight", weight);

        //如果评分人取值类型是“1 手工指定”
        if ("1".equals(scorervaluetype)) {
            //评分人
            newRow.set("scorer", scorer);
        } else if ("2".equals(scorervaluetype)) {//如果评分人取值类型是“2 取值映射”
            //根据评分人字段取值
            long scorervalueId = sourceBill.getLong(scorervalue);
            //评分人
            newRow.set("scorer", scorervalueId);
        }
    }

    /**
     * 定时下推方法
     */
    @Override
    public void regularPush(Date date, Long retryTplId, boolean isRetry) {
        //执行日期为空则直接返回
        if (date == null) {
            // Without a run date no period can be computed, so the call does nothing.
            return;
        }

        //查询模板数据
        QFilter qf = new QFilter("exectype", "=", "1");
        //启用状态
        qf.and("enable", "=", true);
        //失效日期
        qf.and("expiringdate", ">=", date);
        //生效日期
        qf.and("effectivedate", "<=", date);
        // A retry narrows the query to one template but keeps the enable and date conditions, so a
        // disabled or expired template still yields nothing.
        if (isRetry) {
            qf.and("id", "=", retryTplId);
        }
        // The same filter qf is reused for the scorer query below, so both result sets cover the
        // same templates.
        DynamicObjectCollection srm_autoevatpls = QueryServiceHelper.query("srm_autoevatpl", getSelectFields(), new QFilter[]{qf});

        int index = 0;
        //检查是否需要执行，与后面的执行日志验证
        Map<String, DynamicObject> autotplMap = new HashMap<String, DynamicObject>(16);
        // Templates whose first run lies after date get no tag and drop out here. The map is keyed
        // by period tag, so two templates producing the same tag leave only the later one.
        for (DynamicObject srm_autoevatpl : srm_autoevatpls) {
            index++;
            //确定是否执行模板
            String execTag = getExecTag(srm_autoevatpl, date, index);
            if (StringUtils.isNotBlank(execTag)) {
                autotplMap.put(execTag, srm_autoevatpl);
            }
        }
        log.info("符合条件的绩效智能模板：" + srm_autoevatpls + "@@QFILTER：" + qf +
                "@@autotplMap：" + autotplMap);

        // Normal runs drop every tag already present in the log, whatever that log's status, so
        // once a log with the tag has been saved the period is not executed again; retries skip
        // this check and may rerun a logged period.
        if (!isRetry) {
            //取日志中比对一下，去掉日志中已执行过的任务
            Set<String> execTagSet = autotplMap.keySet();
            DynamicObjectCollection tplCol = QueryServiceHelper.query("srm_autoevatpl_log", "id,tag", new QFilter[]{new QFilter("tag", "in", execTagSet)});

            for (DynamicObject tplItem : tplCol) {
                String tag = tplItem.getString("tag");
                if (StringUtils.isNotBlank(tag)) {
                    autotplMap.remove(tag);
                }
            }
        }
        log.info("去掉日志中触发过的，符合条件的绩效智能模板：" + srm_autoevatpls + "@@autotplMap：" + autotplMap);


        // Templates are grouped by target type so each type needs only one conversion call; a
        // pushtype other than these two lands in neither set and gets no bill.
        Set<Object> pushEvaplanBatchPkSet = new HashSet<Object>(16);
        Set<Object> pushEvaplanPkSet = new HashSet<Object>(16);
        for (Map.Entry<String, DynamicObject> entry : autotplMap.entrySet()) {
            DynamicObject srm_autoevatpl = entry.getValue();
            //目标单据
            String pushtype = srm_autoevatpl.getString("pushtype");
            if ("srm_evaplan_batch".equals(pushtype)) {
                pushEvaplanBatchPkSet.add(srm_autoevatpl.getLong("id"));
            } else if ("srm_evaplan".equals(pushtype)) {
                pushEvaplanPkSet.add(srm_autoevatpl.getLong("id"));
            }
        }

        try {
            //created srcbillid <=> targetBill
            Map<Long, DynamicObject> evaplanMap = new HashMap<Long, DynamicObject>(16);

            // One conversion call per target type pushes every due template at once. Each
            // generated bill carries its template id in srcbillid, which evaplanMap uses to pair
            // bills back to templates. An empty id set makes batchPushTargetBill return null,
            // hence the null checks below.
            List<DynamicObject> srm_evaplan_batch = batchPushTargetBill(pushEvaplanBatchPkSet, "srm_evaplan_batch");
            List<DynamicObject> srm_evaplan = batchPushTargetBill(pushEvaplanPkSet, "srm_evaplan");
            // Returns one row per scorer entry row of every matching template, each carrying its
            // template id, which setBatchScorerEntry uses to pick the rows of one template.
            DynamicObjectCollection tplScorerEntry = QueryServiceHelper.query("srm_autoevatpl", getEntryScorerSelectsFields(), new QFilter[]{qf});


            // If a template yielded several bills, the map keeps only the last one put, and only
            // that bill is filled below.
            if (srm_evaplan_batch != null) {
                for (DynamicObject evaplanb : srm_evaplan_batch) {
                    long srcbillid = evaplanb.getLong("srcbillid");
                    evaplanMap.put(srcbillid, evaplanb);
                }
            }
            if (srm_evaplan != null) {
                for (DynamicObject evaplan : srm_evaplan) {
                    long srcbillid = evaplan.getLong("srcbillid");
                    evaplanMap.put(srcbillid, evaplan);
                }
            }

            // Built from the templates left after the tag check, so logs exist only for periods
            // actually run in this call.
            List<String> autoTplList = new ArrayList<String>(10);
            for (DynamicObject tpl : autotplMap.values()) {
                String id = tpl.getString("id");
                autoTplList.add(id);
            }
            //创建执行日志
            Map<Long, DynamicObject> execLogs = batchCreateExecLog(autoTplList, date, null);


            //目标单据与执行记录的映射集合
            Map<Long, DynamicObject> tarbillexecLogsMap = new HashMap<Long, DynamicObject>(16);
            //目标单据与执行标识的映射集合
            Map<Long, String> tarbillExecTagMap = new HashMap<Long, String>(16);
            // Declared outside the loop so the catch block can remove the bill being processed
            // from its list.
            DynamicObject targetBill = null;


            // Seeded with a value so the catch block can still decide which list to remove from,
            // even if the exception happens before the template's pushtype is read.
            String pushtype = "srm_evaplan_batch";

            for (Map.Entry<String, DynamicObject> entry : autotplMap.entrySet()) {

                String execTag = entry.getKey();
                DynamicObject srm_autoevatpl = entry.getValue();
                //模板id
                long tplId = srm_autoevatpl.getLong("id");
                //从执行日志集合中获取与当前模板数据相同主键的执行日志
                DynamicObject execLog = execLogs.get(tplId);
                // The tag is set before anything can fail, so a failed or skipped template still
                // records this period and a later normal run will not repeat it.
                execLog.set("tag", execTag);
                try {
                    //模板名称
                    String tplName = srm_autoevatpl.getString("name");
                    //是否自动取值
                    boolean autogetvalue = srm_autoevatpl.getBoolean("autogetvalue");
                    //上次执行日期
                    Date lastExecDate = getlastExecDate(srm_autoevatpl, date);
                    //目标单据
                    pushtype = srm_autoevatpl.getString("pushtype");
                    //时间字段值
                    String timevalue = srm_autoevatpl.getString("timevalue");
                    //时间范围类型
                    String timerange = srm_autoevatpl.getString("timerange");
                    //供应商字段值
                    String suppliervalue = srm_autoevatpl.getString("suppliervalue");
                    //评估品类字段值
                    String categoryvalue = srm_autoevatpl.getString("categoryvalue");
                    //评估物料字段值
                    String materialvalue = srm_autoevatpl.getString("materialvalue");
                    //评估方式
                    String evamethod = srm_autoevatpl.getString("evamethod");
                    //模板评估方案
                    long schemeId = srm_autoevatpl.getLong("scheme");
                    //模板评估等级
                    long gradeId = srm_autoevatpl.getLong("grade");

                    //元数据标识
                    String billobjectNumber = srm_autoevatpl.getString("billobject.number");


                    targetBill = evaplanMap.get(tplId);
                    // A template without a generated bill is skipped. Its log keeps the creation
                    // status "C" and the tag set above, and is still saved with the other logs.
                    if(targetBill == null){
                        continue;
                    }
                    // Both maps are keyed by the generated bill's id because save results report
                    // errors per bill id.
                    tarbillexecLogsMap.put(targetBill.getLong("id"), execLog);
                    tarbillExecTagMap.put(targetBill.getLong("id"), execTag);

                    //默认值操作(设置名称、单据日期、完成日期、评估类型)
                    setDefaultValue(srm_autoevatpl, targetBill, lastExecDate);

                    // rangeDateList is filled by getTimeFilter only when autogetvalue is on and
                    // timerange is 1 or 2; otherwise it stays empty and the bill's date range is
                    // left as generated.
                    Set<Long> supplierSet = new HashSet<Long>(16);
                    List<Date> rangeDateList = new ArrayList<Date>(10);
                    //供应商分录
                    if (pushtype.equals("srm_evaplan")) {
                        //先将所有行字段值清掉，但先获取供应商值
                        DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");

                        // Suppliers the conversion already put on the bill are kept; rows without
                        // a supplier (id 0) are dropped.
                        for (DynamicObject entryRow : entryentity) {
                            //供应商
                            long supplierId = entryRow.getLong("supplier.id");

                            if (supplierId == 0) {
                                continue;
                            }
                            supplierSet.add(supplierId);
                        }

                        // Adds every supplier found on source bills inside the time window and
                        // template filter; the set merges duplicates, so each supplier ends with
                        // one row.
                        if (autogetvalue) {
                            //获取时间范围过滤条件
                            QFilter timeFilter = getTimeFilter(srm_autoevatpl, lastExecDate, timerange, timevalue, rangeDateList);

                            QFilter filterGrid = getFilterGrid(srm_autoevatpl);
                            //获取供应商类型的集合
                            supplierSet.addAll(getSupplierTypeTimeExec(billobjectNumber, suppliervalue, timeFilter, filterGrid));
                        }
                        //可以清掉
                        entryentity.clear();
                        //行设置
                        for (Long supplierId : supplierSet) {
                            // Rows are rebuilt from scratch with only the supplier, so other
                            // values the conversion had set on the old rows are not kept.
                            DynamicObject newRow = entryentity.addNew();

                            newRow.set("supplier", supplierId);

                        }

                    } else {//评估对象分录
                        // Without autogetvalue the generated evaluation-object rows stay as
                        // converted, and only a blank weight strategy is filled in below.
                        if (autogetvalue) {
                            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                            //可以清掉
                            entryentity.clear();

                            //获取时间范围过滤条件
                            QFilter timeFilter = getTimeFilter(srm_autoevatpl, lastExecDate, timerange, timevalue, rangeDateList);

                            QFilter filterGrid = getFilterGrid(srm_autoevatpl);
                            //获取评估对象的集合
                            Set<String> evaObjectList = getEvaObjectTypeTimeExec(tplId, billobjectNumber, evamethod,
                                    suppliervalue, categoryvalue, materialvalue, timeFilter, filterGrid);
                            log.info("往来单据取值参数："
                                    + "tplName:" + tplName + "@@"
                                    + "timeFilter:" + timeFilter + "@@"
                                    + "filterGrid:" + filterGrid + "@@"
                                    + "evamethod:" + evamethod + "@@"
                                    + "suppliervalue:" + suppliervalue + "@@"
                                    + "categoryvalue:" + categoryvalue + "@@"
                                    + "materialvalue:" + materialvalue + "@@"
                                    + "evaObjectList:" + evaObjectList);
                            //行设置
                            for (String evaObject : evaObjectList) {
                                // Example: object 101-202-303 with evamethod D sets supplier 101
                                // and category 202; with B it sets supplier 101 and material 303.
                                // Scheme and grade always come from the template header.
                                DynamicObject newRow = entryentity.addNew();

                                //评估对象格式：供应商-品类-物料
                                String[] split = evaObject.split("-");
                                //供应商
                                if (StringUtils.isNotBlank(split[0])) {
                                    newRow.set("supplier", Long.parseLong(split[0]));
                                }
                                //评估品类
                                if ("D".equals(evamethod) && StringUtils.isNotBlank(split[1])) {
                                    newRow.set("category", Long.parseLong(split[1]));
                                }
                                //评估物料
                                if ("B".equals(evamethod) && StringUtils.isNotBlank(split[2])) {
                                    newRow.set("material", Long.parseLong(split[2]));
                                }
                                //评估方案
                                newRow.set("scheme", schemeId);
                                //评估等级
                                newRow.set("grade", gradeId);
                            }
                            //单据行设置评分人
                            setBatchScorerEntry(entryentity, tplScorerEntry, tplId);
                        }
                        // Runs whether or not autogetvalue rebuilt the rows, so every
                        // evaluation-object row ends with a weight strategy, defaulting to B only
                        // where none was set.
                        DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                        //默认设置权重策略为定量
                        for (DynamicObject entryRow : entryentity) {
                            String weightstrategy = entryRow.getString("weightstrategy");
                            if (StringUtils.isBlank(weightstrategy)) {
                                entryRow.set("weightstrategy", "B");
                            }

                        }
                    }
                    //保存开始时间、结束时间
                    if (!rangeDateList.isEmpty()) {
                        // Index 0 holds the window start and index 1 its end, in the order
                        // getTimeFilter adds them.
                        targetBill.set("datefrom", rangeDateList.get(0));
                        targetBill.set("dateto", rangeDateList.get(1));
                    }

                    //更新执行日志信息
                    updateLogStatus(execLog, "B", null);
                } catch (Exception e) {
                    //失败的话就将失败的评估计划去掉
                    if (pushtype.equals("srm_evaplan")) {
                        // Removing the bill from its list keeps it out of the save; its log is
                        // marked A here and never receives a target bill number.
                        srm_evaplan.remove(targetBill);
                    } else if (pushtype.equals("srm_evaplan_batch")) {
                        srm_evaplan_batch.remove(targetBill);
                    }
                    // The stored message starts with the period tag so the failing template and
                    // period can be read from the log alone.
                    String errInfo = ExceptionUtil.wrapExceptionErrorInfo(e);
                    //更新执行日志信息
                    updateLogStatus(execLog, "A", execTag + e.getMessage() + errInfo);

                }

            }
            // One error map and one success set collect the results of both saves, keyed by bill
            // id.
            Map<Long, StringBuilder> errMsgMap = new HashMap<Long, StringBuilder>(16);
            Set<Long> successPkIdsSet = new HashSet<Long>(16);
            handleSaveTarBillErrMsgMap(successPkIdsSet, errMsgMap, srm_evaplan, "srm_evaplan");
            handleSaveTarBillErrMsgMap(successPkIdsSet, errMsgMap, srm_evaplan_batch, "srm_evaplan_batch");

            updateLogsTarBillno(successPkIdsSet, tarbillexecLogsMap, srm_evaplan);
            updateLogsTarBillno(successPkIdsSet, tarbillexecLogsMap, srm_evaplan_batch);
            //批量更新执行日至状态
            batchUpdateLogsStatus(tarbillexecLogsMap, errMsgMap, tarbillExecTagMap);
            //批量保存日志
            Collection<DynamicObject> values = execLogs.values();
            DynamicObject[] execLogsArr = values.toArray(new DynamicObject[values.size()]);
            // Unlike opPush, a failure anywhere in this block is logged at error level and
            // rethrown to the caller, and the logs are then not saved.
            SaveServiceHelper.save(execLogsArr);
        } catch (Exception e) {
            log.error("绩效评估模板定期触发出现异常，触发时间" + TimeServiceHelper.now() + "异常信息：" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 批量更新执行日志信息
     *
     * @param tarbillexecLogsMap
     * @param errMsgMap
     */
    private void batchUpdateLogsStatus(Map<Long, DynamicObject> tarbillexecLogsMap, Map<Long, StringBuilder> errMsgMap, Map<Long, String> tarbillExecTagMap) {
        //更新执行日志表
        for (Map.Entry<Long, DynamicObject> entry : tarbillexecLogsMap.entrySet()) {
            // Only bills with a non-empty error text change their log; bills absent from errMsgMap
            // keep the status set while filling.
            Long pkValue = entry.getKey();
            DynamicObject execLog = entry.getValue();
            StringBuilder stringBuilder = errMsgMap.get(pkValue);
            //如果错误信息集合不为空则说明对该主键的数据的下推或处理是失败的
            if (stringBuilder != null && stringBuilder.length() > 0) {
                // Scheduled runs pass the tag map to set the period tag on failed logs again;
                // opPush passes null because its logs carry no tag.
                if (tarbillExecTagMap != null) {
                    execLog.set("tag", tarbillExecTagMap.get(pkValue));
                }
                //执行日志更新
                updateLogStatus(execLog, "A", stringBuilder.toString());
            }

        }
    }

    /**
     * 保存目标单据，获取获取成功的主键id及失败原因errMsgMap
     */
    private void handleSaveTarBillErrMsgMap(Set<Long> successPkIdsSet, Map<Long, StringBuilder> errMsgMap, List<DynamicObject> srm_evaplan, String evaplanName) {
        // Nothing to save for a null or empty list, which batchPushTargetBill produces when a
        // target type had no due templates.
        if (srm_evaplan == null || srm_evaplan.isEmpty()) {
            return;
        }
        //保存目标单据
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", evaplanName,
                srm_evaplan.toArray(new DynamicObject[srm_evaplan.size()]), null);
        //保存成功的主键id
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Success ids are turned into Long through their string form so they compare equal to bill
        // ids read with getLong.
        for (Object id : successPkIds) {
            successPkIdsSet.add(Long.parseLong(id.toString()));
        }

        //保存失败的信息集合
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            // Several messages for one bill are concatenated without a separator into one builder
            // per bill id; the map is shared across calls, so a second call adds to it.
            Long pkValue = Long.parseLong(info.getPkValue().toString());
            StringBuilder msg = errMsgMap.get(pkValue);
            String message = info.getMessage();
            if (msg == null) {
                msg = new StringBuilder(message);
            } else {
                msg.append(message);
            }
            errMsgMap.put(pkValue, msg);
        }
    }

    /**
     * 将成功的生成的目标单据单据编号更新到日志表中
     */
    private void updateLogsTarBillno(Set<Long> successPkIdsSet, Map<Long, DynamicObject> tarbillexecLogsMap, List<DynamicObject> srm_evaplan) {
        if (srm_evaplan == null || srm_evaplan.isEmpty()) {
            return;
        }

        //更新成功的生成的目标单据单据编号更新到日志表中
        for (DynamicObject evaplan : srm_evaplan) {
            long id = evaplan.getLong("id");
            //获取评估记划单号
            String billno = evaplan.getString("billno");
            // The bill number is written only when the bill both has a log and is in the success
            // set; bills removed after a fill error are no longer in the list and are not visited.
            DynamicObject execLog = tarbillexecLogsMap.get(id);
            if (execLog != null && successPkIdsSet.contains(id)) {
                execLog.set("targetbillno", billno);
            }
        }

    }

    private String getExecTag(DynamicObject srm_autoevatpl, Date date, int index) {

        String number = srm_autoevatpl.getString("number");
        String repeatunit = srm_autoevatpl.getString("repeatunit");

        // Returns null when the template is not yet due, which makes regularPush leave it out.
        Date lastExecDate = getlastExecDate(srm_autoevatpl, date);
        if (lastExecDate != null) {
            return getIsExecTag(lastExecDate, number, repeatunit);
        }
        return null;
    }

    /**
     * Finds the latest scheduled occurrence strictly before date, stepping from the template start
     * time by the repeat unit: 3 days, 2 months, 1 years, 4 one quarter. The loop stops at the
     * first occurrence not before date and returns the one before it; a start time equal to date
     * is returned as is.
     */
    private Date getlastExecDate(DynamicObject srm_autoevatpl, Date date) {
        String repeatunit = srm_autoevatpl.getString("repeatunit");
        int repeatnumber = srm_autoevatpl.getInt("repeatnumber");

        int execday = srm_autoevatpl.getInt("execday");

        Date startTime = SrmAutoEvaTplUtil.getStartTime(srm_autoevatpl);
        int exectime = srm_autoevatpl.getInt("exectime");

        // exectime holds seconds since midnight, with -1 meaning keep the start time's own clock
        // time. Example: 30600 gives hour 8, minute 510 % 60 = 30, second 0, so 08:30:00.
        if(exectime != -1) {
            int exechour = exectime / 3600;
            int execminute = exectime/60 % 60;
            int execsecond = exectime % 60;
            startTime.setHours(exechour);
            startTime.setMinutes(execminute);
            startTime.setSeconds(execsecond);
        }

        //如果开始时间在date的后面说明没到执行时间，就跳过
        if (startTime == null || startTime.after(date)) {
            return null;
        }
        if (StringUtils.isBlank(repeatunit)) {
            return null;
        }
        // A zero repeat number would never advance the loop, so such templates are treated as not
        // due; the quarter unit ignores repeatnumber and always steps three months.
        if (!("4".equals(repeatunit)) && repeatnumber == 0) {
            return null;
        }

        Date lastExecDate = startTime;
        while (startTime.before(date)) {
            lastExecDate = startTime;
            if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("3")) {
                startTime = KDDateUtils.addDays(startTime, repeatnumber);
            } else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("2")) {
                startTime = KDDateUtils.addMonths(startTime, repeatnumber);
            } else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("1")) {
                startTime = KDDateUtils.addYears(startTime, repeatnumber);
            } else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("4")) {
                startTime = KDDateUtils.addMonths(startTime, 3);
            }

            //执行日32、33、34分别对应月末、月末前一天、月末前两天
            if ((execday == 32 || execday == 33 || execday == 34)
                    && !"3".equals(repeatunit)
                    && !"4".equals(repeatunit)
            ) {
                // Days 32, 33 and 34 snap each new occurrence to the last, second-last and
                // third-last day of its month, for yearly and monthly units only. Example: a
                // monthly template with execday 32 lands each step on its month's final day,
                // whatever day addMonths produced.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startTime);
                int actualMaximum = calendar.getActualMaximum(Calendar.DATE);
                if (execday == 33) {
                    actualMaximum = actualMaximum - 1;
                } else if (execday == 34) {
                    actualMaximum = actualMaximum - 2;
                }
                // startTime is changed in place after the step, so the next step starts from the
                // snapped day.
                startTime.setDate(actualMaximum);
            }
        }

        return lastExecDate;
    }

    /**
     * 批量设置评分人
     *
     * @param entryentity
     * @param tplScorerEntry
     * @param tplId
     */
    private void setBatchScorerEntry(DynamicObjectCollection entryentity,
                                     DynamicObjectCollection tplScorerEntry, Long tplId) {
        //行字段赋值
        for (DynamicObject entryRow : entryentity) {
            // Each row's scorer subentry is cleared and rebuilt, so scorers produced by the
            // conversion are replaced.
            DynamicObjectCollection subentryentity = entryRow.getDynamicObjectCollection("subentryentity");
            subentryentity.clear();
            for (DynamicObject tplScorerRow : tplScorerEntry) {
                long queryTplId = tplScorerRow.getLong("id");
                // tplScorerEntry holds rows of every scheduled template, and tplId unboxes here so
                // matching is by numeric value. Only the fixed scorer field is used, whatever the
                // value type, and rows whose index class or scorer is 0 are skipped.
                if (tplId != queryTplId) {
                    continue;
                }
                long indexclass = tplScorerRow.getLong("entryentity.indexclass");
                long scorer = tplScorerRow.getLong("entryentity.scorer");
                if (indexclass == 0 || scorer == 0) {
                    continue;
                }
                BigDecimal scorerweight = tplScorerRow.getBigDecimal("entryentity.scorerweight");
                DynamicObject newSubEntryEntityRow = subentryentity.addNew();
                //评估指标分类
                newSubEntryEntityRow.set("indexclass", indexclass);

                //评分人
                newSubEntryEntityRow.set("scorer", scorer);

                //评分人权重
                newSubEntryEntityRow.set("scorerweight", scorerweight);

            }
        }

    }


    /**
     * 获取源单据中的所有供应商
     *
     * @param billobjectNumber 源单据表单标识
     * @param suppliervalue    供应商字段
     * @param timeFilter       根据时间的条件
     * @param filterGrid       单据过滤条件
     * @return
     */
    private Set<Long> getSupplierTypeTimeExec(String billobjectNumber, String suppliervalue,
                                              QFilter timeFilter, QFilter filterGrid) {
        // Collects distinct supplier ids from all source bills inside the time window and template
        // filter; the result has no fixed order.
        Set<Long> supplierSet = new HashSet<Long>(16);
        //编写查询源单据语句
        String select = "id," + suppliervalue;
        //查询时间范围条件
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(billobjectNumber,
                select, new QFilter[]{timeFilter, filterGrid});
        for (DynamicObject sourceBill : sourceBills) {
            //供应商ID
            long supplierId = sourceBill.getLong(suppliervalue);
            supplierSet.add(supplierId);
        }
        return supplierSet;
    }

    /**
     * 获取评估对象类型的评估对象集合
     *
     * @param billobjectNumber
     * @param evamethod
     * @param suppliervalue
     * @param timeFilter
     * @param filterGrid
     * @return
     */
    private Set<String> getEvaObjectTypeTimeExec(long tplId, String billobjectNumber, String evamethod,
                                                 String suppliervalue, String categoryvalue,
                                                 String materialvalue, QFilter timeFilter, QFilter filterGrid) {
        Set<String> res = new HashSet<String>(10);
        //编写查询源单据语句
        String select = "id," + suppliervalue;
        // Category is selected only for evamethod D and material only for B, matching the parts
        // regularPush reads from each object.
        if ("D".equals(evamethod) && StringUtils.isNotBlank(categoryvalue)) {
            select = select + "," + categoryvalue;
        }
        if ("B".equals(evamethod) && StringUtils.isNotBlank(materialvalue)) {
            select = select + "," + materialvalue;
        }
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(billobjectNumber,
                select, new QFilter[]{timeFilter, filterGrid});

        // With no source bills the extension is not called and the empty set leaves the batch bill
        // with no evaluation-object rows, since regularPush cleared them before.
        if (sourceBills == null || sourceBills.isEmpty()) {
            return res;
        }


        // When an extension is registered for this point, its result replaces the default
        // calculation. Each returned object is expected in the form "supplier-category-material",
        // which regularPush splits.
        PluginProxy<ISrmAutoEvaTplGetEvaObjectService> pluginProxy = PluginProxy.create(new SrmAutoEvaTplGetEvaObjectDefService(),
                ISrmAutoEvaTplGetEvaObjectService.class, "SCM_SRM_SRMAUTOEVATPLGETEVAOBJECT_EXT", null);

        // The lambda copies the service's objects into res and returns null; the method returns
        // res, not the proxy's result.
        pluginProxy.callReplaceIfPresent(
                pluginService -> {
                    Set<String> evaObjectSet = pluginService.calEvaObject(tplId,
                            sourceBills, evamethod, suppliervalue, categoryvalue, materialvalue);
                    res.addAll(evaObjectSet);
                    return null;
                }
        );

        return res;
    }

    /**
     * 获取单据时间范围的过滤条件
     *
     * @param srm_autoevatpl
     * @param lastExecDate
     * @return
     */
    private QFilter getTimeFilter(DynamicObject srm_autoevatpl, Date lastExecDate,
                                  String timerange, String timevalue, List<Date> rangeDateList) {
        // Builds the source bill date window and records its bounds in rangeDateList. Any
        // timerange other than 1 or 2 returns null and adds nothing.
        QFilter qf = null;
        //时间范围类型 1 特定时间区间 2按生成日期以来的近期
        if ("1".equals(timerange)) {//如果时间范围类型为特定时间区间
            Date startdate = srm_autoevatpl.getDate("startdate");
            Date enddate = srm_autoevatpl.getDate("enddate");

            // Adding one day lets the end date cover its whole day: with enddate at midnight,
            // bills stamped later that day still pass the <= check. The recorded end bound is
            // therefore the following day.
            enddate = KDDateUtils.addDays(enddate, 1);

            //构造查询条件
            qf = new QFilter(timevalue, ">=", startdate);
            qf.and(timevalue, "<=", enddate);

            rangeDateList.add(startdate);
            rangeDateList.add(enddate);

        } else if ("2".equals(timerange)) {//如果时间范围类型为按生成日期以来的近期
            //重复单位
            String repeatunit = srm_autoevatpl.getString("repeatunit");
            //重复周期
            int repeatnumber = srm_autoevatpl.getInt("repeatnumber");

            Date date = null;

            // lastExecDate is cut to midnight in place, so the window ends at the start of the
            // execution day. Example: monthly, repeatnumber 1, last execution on the 10th at 08:30
            // gives the 10th of the previous month 00:00 up to the 10th 00:00.
            lastExecDate.setHours(0);
            lastExecDate.setMinutes(0);
            lastExecDate.setSeconds(0);

            // Goes back repeatnumber units from that midnight; the quarter unit always goes back
            // three months.
            if ("1".equals(repeatunit)) {//repeatunit==1即单位为年
                date = KDDateUtils.addYears(lastExecDate, -1 * repeatnumber);
            } else if ("2".equals(repeatunit)) {//repeatunit==2即单位为月
                date = KDDateUtils.addMonths(lastExecDate, -1 * repeatnumber);
            } else if ("3".equals(repeatunit)) {//repeatunit==3即单位为日
                date = KDDateUtils.addDays(lastExecDate, -1 * repeatnumber);
            } else if ("4".equals(repeatunit)) {//季度
                date = KDDateUtils.addMonths(lastExecDate, -3);
            }

            //构造查询条件
            qf = new QFilter(timevalue, ">=", date);
            qf.and(timevalue, "<=", lastExecDate);

            rangeDateList.add(date);
            rangeDateList.add(lastExecDate);
        }


        return qf;
    }

    /**
     * 获取单据的过滤条件
     *
     * @param srm_autoevatpl 绩效智能模板数据实体
     * @return
     */
    private QFilter getFilterGrid(DynamicObject srm_autoevatpl) {
        // filtertext_tag holds the template's filter serialized by QFilter; blank means no extra
        // filter, and the null returned is placed into callers' filter arrays as is.
        String filtertext_tag = srm_autoevatpl.getString("filtertext_tag");
        if (StringUtils.isBlank(filtertext_tag)) {
            return null;
        } else {
            return QFilter.fromSerializedString(filtertext_tag);
        }
    }

    /**
     * 获取模板执行标识
     *
     * @return
     */
    private String getIsExecTag(Date lastExecDate,
                                String number, String repeatunit) {

        //模版编号-执行日期（按重复单位取年、月、日）
        StringBuilder tag = new StringBuilder(number);

        // Tag granularity follows the repeat unit: yearly tags carry the year, monthly the year
        // and month, daily and quarterly the full day, with month and day not zero-padded.
        // Example: number T1, monthly, last run in the third month of year Y gives T1-Y-3; an
        // unknown unit yields the bare number.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastExecDate);
        //获取年
        int year = calendar.get(Calendar.YEAR);
        //获取月
        int month = calendar.get(Calendar.MONTH) + 1;
        //获取日
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if ("1".equals(repeatunit)) {
            tag.append("-");
            tag.append(year);
        } else if ("2".equals(repeatunit)) {
            tag.append("-");
            tag.append(year);
            tag.append("-");
            tag.append(month);
        } else if ("3".equals(repeatunit) || "4".equals(repeatunit)) {
            tag.append("-");
            tag.append(year);
            tag.append("-");
            tag.append(month);
            tag.append("-");
            tag.append(day);
        }
        return tag.toString();
    }

    /**
     * 默认值操作
     *
     * @param srm_autoevatpl
     * @param targetBill
     * @param date
     */
    private void setDefaultValue(DynamicObject srm_autoevatpl, DynamicObject targetBill, Date date) {
        // opPush passes the run date while regularPush passes the last scheduled occurrence, so a
        // scheduled plan's bill date and finish date are based on that occurrence rather than the
        // current time.
        String name = srm_autoevatpl.getString("name");
        long evatype = srm_autoevatpl.getLong("evatype");

        //评估名称=模板名称
        targetBill.set("name", name);

        //完成日期偏移天数
        int finishdateoffset = srm_autoevatpl.getInt("finishdateoffset");
        //日期+偏移天数生成完成日期
        Date finishdate = KDDateUtils.addDays(date, finishdateoffset);

        //设置单据日期
        targetBill.set("billdate", date);
        //设置完成日期
        targetBill.set("finishdate", finishdate);
        //评估类型
        targetBill.set("evatype", evatype);
    }

    /**
     * 查询字段
     *
     * @return
     */
    private String getSelectFields() {
        // Header columns read for a template; queried rows carry only these columns, so a header
        // field newly read by the push code has to be listed here to be present.
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("id");
        selectFields.append(",number");
        selectFields.append(",name");
        selectFields.append(",timevalue");
        selectFields.append(",org");
        selectFields.append(",pushtype");
        selectFields.append(",repeatnumber");
        selectFields.append(",repeatunit");
        selectFields.append(",execmonth");
        selectFields.append(",execday");
        selectFields.append(",evatype");
        selectFields.append(",evamethod");
        selectFields.append(",scheme");
        selectFields.append(",scheme.name");
        selectFields.append(",grade");
        selectFields.append(",effectivedate");
        selectFields.append(",expiringdate");
        selectFields.append(",exectime");
        selectFields.append(",autogetvalue");
        selectFields.append(",billobject");
        selectFields.append(",billobject.number");
        selectFields.append(",op");
        selectFields.append(",evaorgvalue");
        selectFields.append(",suppliervalue");
        selectFields.append(",timerange");
        selectFields.append(",startdate");
        selectFields.append(",enddate");
        selectFields.append(",finishdatetype");
        selectFields.append(",finishdateoffset");
        selectFields.append(",filtertext");
        selectFields.append(",filtertext_tag");
        selectFields.append(",categoryvalue");
        selectFields.append(",materialvalue");
        return selectFields.toString();
    }

    /**
     * 评分人字段
     *
     * @return
     */
    private String getEntryScorerSelectsFields() {
        // Includes id so each flattened scorer row can be matched to its template when several
        // templates are queried together.
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("id");
        selectFields.append(",entryentity.indexclass");
        selectFields.append(",entryentity.scorervaluetype");
        selectFields.append(",entryentity.scorervalue");
        selectFields.append(",entryentity.scorer");
        selectFields.append(",entryentity.scorerweight");
        return selectFields.toString();
    }

    /**
     * 供应商名称字段
     *
     * @return
     */
    private String getEntrySupplierSelectsFields() {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("entryentity1.supplier");
        selectFields.append(",entryentity1.suppliernote");
        return selectFields.toString();
    }

    /**
     * 评估对象分录
     *
     * @return
     */
    private String getEntryEvaObjectScorerSelectsFields() {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("evasupentry.evacategory");
        selectFields.append(",evasupentry.evamaterial");
        selectFields.append(",evasupentry.evasupplier");
        selectFields.append(",evasupentry.evascheme");
        selectFields.append(",evasupentry.weightstrategy");
        selectFields.append(",evasupentry.evagrade");
        selectFields.append(",evasupentry.evasupnote");
        return selectFields.toString();
    }

    /**
     * 评估对象下级分录
     *
     * @return
     */
    private String getEntrySubEvaObjectSelectsFields() {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("evasupentry.evascorerentry.evaindexclass");
        selectFields.append(",evasupentry.evascorerentry.evascorer");
        selectFields.append(",evasupentry.evascorerentry.evascorerweight");
        return selectFields.toString();
    }

    public void pushEvaPlanBatch() {
	}

    @Deprecated
    @Override
    public void push(String sourceBillId, long tplId, Date date) {
    }

    @Deprecated
    @Override
    public void push(Date date, boolean isRetry) {
    }


}
