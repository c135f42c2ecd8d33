// Stand-in for the host platform's conversion result; not the real platform.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;

    public ConvertOperationResult(List<DynamicObject> targets, List<SourceBillReport> billReports) {
        this.targets = targets;
        this.billReports = billReports;
    }

    /** True when every selected source bill gave its target. */
    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public Set<Object> getTargetBillIds() {
        Set<Object> ids = new LinkedHashSet<>();
        targets.forEach(target -> ids.add(target.getPkValue()));
        return ids;
    }

    /** The reports of the source bills that failed. */
    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
