// Stand-in for the host platform's parameter service, over StandInStore; not the real platform.
package kd.bos.servicehelper.parameter;

import kd.bos.servicehelper.StandInStore;

public class SystemParamServiceHelper {
    /** The app's parameter when orgId is null, else that org's own; null when unset. */
    public static Object getParameter(String appId, Long orgId, String name) {
        return StandInStore.parameters().get(appId + "/" + orgId + "/" + name);
    }

    public static void setParameter(String appId, Long orgId, String name, Object value) {
        StandInStore.parameters().put(appId + "/" + orgId + "/" + name, value);
    }
}
