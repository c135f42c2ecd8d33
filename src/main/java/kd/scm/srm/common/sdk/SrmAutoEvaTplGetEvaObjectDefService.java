/*
 * Builds evaluation-object keys from source bills. For each bill it reads the fields the template
 * names and joins supplier, category and material with "-". Equal keys collapse in the returned
 * set.
 */
package kd.scm.srm.common.sdk;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.scm.srm.extpoint.ISrmAutoEvaTplGetEvaObjectService;

/**
 * 取评估对象的默认实现：每行源单据一个“供应商-品类-物料”，品类只在评估方式 D 时取，物料只在 B 时取。
 */
public class SrmAutoEvaTplGetEvaObjectDefService implements ISrmAutoEvaTplGetEvaObjectService {

    @Override
    public Set<String> calEvaObject(long tplId, DynamicObjectCollection sourceBills, String evamethod,
                                    String suppliervalue, String categoryvalue, String materialvalue) {
        Set<String> evaObjects = new HashSet<>(sourceBills.size());
        for (DynamicObject sourceBill : sourceBills) {
            String supplier = valueOf(sourceBill, suppliervalue);
            // With evamethod "D", supplier value 200 and category value 501, the key is
            // "200-501-"; with any method other than "D" or "B" it is "200--".
            String category = "D".equals(evamethod) ? valueOf(sourceBill, categoryvalue) : "";
            String material = "B".equals(evamethod) ? valueOf(sourceBill, materialvalue) : "";
            evaObjects.add(supplier + "-" + category + "-" + material);
        }
        return evaObjects;
    }

    private String valueOf(DynamicObject sourceBill, String field) {
        // A blank field name or a missing value both give an empty string, so the key never holds
        // "null".
        String value = StringUtils.isBlank(field) ? null : sourceBill.getString(field);
        return value == null ? "" : value;
    }
}
