// Stand-in for the host platform's conversion (push) service, over StandInStore; not the real
// platform. Field mapping rules are the host's configuration and are not rebuilt: each target
// carries only its new id and srcbillid, the source bill's id.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.StandInStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs pushArgs) {
        return convert(pushArgs, false);
    }

    /** Pushes and, when every source bill gave its target, saves the targets. */
    public static ConvertOperationResult pushAndSave(PushArgs pushArgs) {
        return convert(pushArgs, true);
    }

    private static ConvertOperationResult convert(PushArgs pushArgs, boolean save) {
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        for (ListSelectedRow row : pushArgs.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            if (StandInStore.get(pushArgs.getSourceEntityNumber(), pk) == null) {
                reports.add(new SourceBillReport(pushArgs.getSourceEntityNumber() + " " + pk + " not found."));
                continue;
            }
            DynamicObject target = new DynamicObject(new DynamicObjectType(pushArgs.getTargetEntityNumber()));
            target.set("id", StandInStore.newId());
            target.set("srcbillid", pk);
            targets.add(target);
        }
        if (save && reports.isEmpty()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        }
        return new ConvertOperationResult(targets, reports);
    }
}
