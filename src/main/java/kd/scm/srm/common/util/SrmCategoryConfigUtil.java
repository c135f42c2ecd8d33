/*
 * Reads the category configuration switch and level from the srm app parameters. The no-argument
 * forms pass a null org, and the DynamicObject forms pass the org's id, or null when no org is
 * given. Every variant ends in SystemParamServiceHelper.getParameter.
 */
package kd.scm.srm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 品类配置参数：srm 应用参数 iscategoryconfig（是否启用品类配置）和 categoryconfiglevel（配置级次）。
 * 传组织时取该组织自己的参数，不传时取应用的参数。
 */
public class SrmCategoryConfigUtil {

    public static Boolean isCategoryConfig() {
        return isCategoryConfig(null);
    }

    public static Boolean isCategoryConfig(Long orgId) {
        // Only Boolean.TRUE counts as on, so an unset parameter gives false rather than null.
        return Boolean.TRUE.equals(SystemParamServiceHelper.getParameter("srm", orgId, "iscategoryconfig"));
    }

    public static String getCategoryConfigLevel() {
        return getCategoryConfigLevel(null);
    }

    public static String getCategoryConfigLevel(Long orgId) {
        // Returns null when unset; a stored value that is not a String fails the cast.
        return (String) SystemParamServiceHelper.getParameter("srm", orgId, "categoryconfiglevel");
    }

    public static Boolean isCategory(DynamicObject org) {
        return isCategoryConfig(org == null ? null : org.getLong("id"));
    }

    public static String getCategoryLeve(DynamicObject org) {
        return getCategoryConfigLevel(org == null ? null : org.getLong("id"));
    }
}
