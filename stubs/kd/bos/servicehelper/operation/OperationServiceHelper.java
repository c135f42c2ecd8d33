// Stand-in for the host platform's operation service (the save operation only); not the real platform.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.StandInStore;

public class OperationServiceHelper {
    /** Saves the objects, giving a blank billno a generated one. */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, Object option) {
        // The option argument is never read, and any key other than save throws, while the
        // platform runs other configured operations too.
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException(operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getLong("id") == 0) {
                dataEntity.set("id", StandInStore.newId());
            }
            if (StringUtils.isBlank(dataEntity.getString("billno"))) {
                dataEntity.set("billno", entityName + "-" + dataEntity.getLong("id"));
            }
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        StandInStore.save(dataEntities);
        return result;
    }
}
