/*
 * Declares the moves into the qualified supplier library, from suppliers with sets of org ids or
 * from question ids, and from qualified records on to individualized data. Each call answers with
 * a result map, and some overloads take an extra parameter map.
 */
package kd.scm.srm.service.qualify;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 合格供应商库 服务接口。
 */
public interface ISrmQualifiedService {

    Map<String, Object> srmSupplierToQLF(Long srmSupplierId, Set<Long> orgIds, boolean isCover);

    Map<String, Object> srmSupplierToQualified(Map<Long, Set<Long>> srmParam, boolean isCover);

    Map<String, Object> srmSupplierToQualified(Map<Long, Set<Long>> srmParam, Map<String, Object> paramMap, boolean isCover);

    Map<String, Object> srmQuestionToQualified(List<Long> questionIds);

    Map<String, Object> srmQuestionToQualified(List<Long> questionIds, Map<String, Object> map);

    Map<String, Object> srmQualifiedToIndividualize(List<Long> qualifiedIds, boolean isCover);
}
