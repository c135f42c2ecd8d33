/*
 * Reads one app-level switch; the org argument is always null.
 */
package kd.scm.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 供应商协同通用工具
 */
public class SrmCommonUtil {

    /**
     * 是否启用新准入流程：srm 应用参数 enablenewaccessflow，未设置时为 false
     */
    public static boolean enableNewAccessFlow() {
        // Only Boolean.TRUE enables the flow; an unset value or one of any other type gives false.
        return Boolean.TRUE.equals(SystemParamServiceHelper.getParameter("srm", null, "enablenewaccessflow"));
    }
}
