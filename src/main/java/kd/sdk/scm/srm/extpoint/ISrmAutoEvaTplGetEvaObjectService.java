package kd.sdk.scm.srm.extpoint;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 扩展点：绩效智能模板取评估对象
 */
public interface ISrmAutoEvaTplGetEvaObjectService {

    /**
     * @return 评估对象，格式：供应商-品类-物料，缺的部分为空
     */
    Set<String> calEvaObject(long tplId, DynamicObjectCollection sourceBills, String evamethod,
                             String suppliervalue, String categoryvalue, String materialvalue);
}
