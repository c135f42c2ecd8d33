/*
 * Implements ISrmQualifiedService by delegating each call to SupplierQualifiedHouseHelper and
 * turning its SyncIndividualizeResult into a plain map with the keys "success", "message" and
 * "faildata". Supplier-based calls use the short buildResult, which passes the helper's fail data
 * through unchanged. Calls that start from question or qualify-house record ids first record which
 * supplier each input id belongs to, then use the longer buildResult to re-key the helper's
 * per-supplier fail data by those input ids.
 */
package kd.scm.srm.service.qualify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.qualified.SupplierQualifiedHouseHelper;
import kd.sdk.scm.srm.extpoint.dto.SyncIndividualizeResult;

public class SrmQualifiedService implements ISrmQualifiedService {

    @Override
    public Map<String, Object> srmSupplierToQLF(Long srmSupplierId, Set<Long> orgIds, boolean isCover) {
        SyncIndividualizeResult syncIndividualizeResult =
            SupplierQualifiedHouseHelper.generateQualifiedAndModify(srmSupplierId, orgIds, isCover);
        return buildResult(syncIndividualizeResult);
    }

    /**
     * 创建返回值
     */
    private Map<String, Object> buildResult(SyncIndividualizeResult syncIndividualizeResult) {
        // Short form: "success" is true unless the result failed, and "faildata" is added only on
        // failure, exactly as the helper returned it.
        Map<String, Object> resultData = new HashMap<>(3);
        resultData.put("success", Boolean.TRUE);
        resultData.put("message", syncIndividualizeResult.getMessage());
        if (!syncIndividualizeResult.isSuccess()) {
            resultData.put("success", Boolean.FALSE);
            resultData.put("faildata", syncIndividualizeResult.getFailData());
        }
        return resultData;
    }

    @Override
    public Map<String, Object> srmSupplierToQualified(Map<Long, Set<Long>> srmParam, boolean isCover) {
        SyncIndividualizeResult syncIndividualizeResult =
            SupplierQualifiedHouseHelper.generateQualifiedAndModify(srmParam, isCover);

        return buildResult(syncIndividualizeResult);
    }

    @Override
    public Map<String, Object> srmSupplierToQualified(Map<Long, Set<Long>> srmParam, Map<String, Object> paramMap,
        boolean isCover) {
        SyncIndividualizeResult syncIndividualizeResult =
            SupplierQualifiedHouseHelper.generateQualifiedAndModify(srmParam, paramMap, isCover);
        return buildResult(syncIndividualizeResult);
    }

    @Override
    public Map<String, Object> srmQuestionToQualified(List<Long> questionIds) {
        // Passes a null extra-parameter map to the two-argument form.
        return srmQuestionToQualified(questionIds, null);
    }

    @Override
    public Map<String, Object> srmQuestionToQualified(List<Long> questionIds, Map<String, Object> map) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("srm_questions");

        Map<Long, Long> qualifiedToSupplier = new HashMap<>(questionIds.size());
        // Ids with no loaded record are absent from questions, so they get no supplier entry and
        // are skipped when fail data is re-keyed.
        final DynamicObject[] questions = BusinessDataServiceHelper.load(questionIds.toArray(new Object[0]), type);
        final List<DynamicObject> params = new ArrayList<>(questions.length);
        for (DynamicObject question : questions) {
            // Maps each question to its supplier so that failures reported per supplier can be
            // reported per question.
            qualifiedToSupplier.put(question.getLong("id"), question.getLong("questionsupplier_id"));
            params.add(question);
        }
        SyncIndividualizeResult syncIndividualizeResult = SupplierQualifiedHouseHelper.handlerModify(params, map);
        return buildResult(questionIds, qualifiedToSupplier, syncIndividualizeResult);
    }

    @Override
    public Map<String, Object> srmQualifiedToIndividualize(List<Long> qualifiedIds, boolean isCover) {
        Map<Long, Set<Long>> paramMap = new HashMap<>(qualifiedIds.size());
        Map<Long, Long> qualifiedToSupplier = new HashMap<>(qualifiedIds.size());
        // Groups creating orgs by supplier: records 1 (supplier 10, org 100) and 2 (supplier 10,
        // org 200) give paramMap {10: {100, 200}} and qualifiedToSupplier {1: 10, 2: 10}; the try
        // block closes the DataSet before the helper runs.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("SrmQualifiedService#srmQualifiedToIndividualize",
                "srm_supplier_qualifyhouse", "id,srmsupplier,createorg",
                new QFilter[] {new QFilter("id", "in", qualifiedIds)}, null)) {
            for (Row row : dataSet) {
                Long srmSupplier = row.getLong("srmsupplier");
                Set<Long> orgIds = paramMap.get(srmSupplier);
                qualifiedToSupplier.put(row.getLong("id"), srmSupplier);
                if (orgIds == null) {
                    orgIds = new HashSet<>();
                    paramMap.put(row.getLong("srmsupplier"), orgIds);
                }
                orgIds.add(row.getLong("createorg"));
            }
        }
        SyncIndividualizeResult syncIndividualizeResult =
            SupplierQualifiedHouseHelper.generateQualifiedAndModify(paramMap, isCover);
        // Success returns null rather than a map, so callers must treat null as success.
        if (syncIndividualizeResult.isSuccess()) {
            return null;
        } else {
            return buildResult(qualifiedIds, qualifiedToSupplier, syncIndividualizeResult);
        }
    }

    private Map<String, Object> buildResult(List<Long> inputIds,
        Map<Long, Long> inputIdToSupplierMap, SyncIndividualizeResult result) {
        Map<String, Object> resultData = new HashMap<>(inputIds.size());
        resultData.put("success", Boolean.TRUE);
        resultData.put("message", result.getMessage());
        Map<Long, Map<Long, String>> failDataResult = new HashMap<>(inputIds.size());
        if (!result.isSuccess()) {
            resultData.put("success", Boolean.FALSE);
            // Each input id receives its supplier's fail entry; in the example above, ids 1 and 2
            // both get failData.get(10). A supplier missing from the fail data gives that input id
            // a null value, and a null getFailData() adds nothing.
            for (Long inputId : inputIds) {
                Long supplierId = inputIdToSupplierMap.get(inputId);
                if (supplierId != null) {
                    Map<Long, Map<Long, String>> failData = result.getFailData();
                    if (failData != null) {
                        Map<Long, String> map = failData.get(supplierId);
                        failDataResult.put(inputId, map);
                    }

                }
            }
        }
        // Unlike the short form, "faildata" is always present here, as an empty map on success.
        resultData.put("faildata", failDataResult);
        return resultData;
    }

}
