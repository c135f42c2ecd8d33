/*
 * Answers the category configuration queries of ISrmCategoryConfigService by passing each call,
 * with or without an organization id or object, unchanged to the matching static method of
 * SrmCategoryConfigUtil. The class holds no state of its own.
 */
package kd.scm.srm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SrmCategoryConfigService implements ISrmCategoryConfigService {
    @Override
    public Boolean isCategoryConfig() {
        return SrmCategoryConfigUtil.isCategoryConfig();
    }

    @Override
    public Boolean isCategoryConfig(Long orgId) {
        return SrmCategoryConfigUtil.isCategoryConfig(orgId);
    }

    @Override
    public String getCategoryConfigLevel() {
        return SrmCategoryConfigUtil.getCategoryConfigLevel();
    }

    @Override
    public String getCategoryConfigLevel(Long orgId) {
        return SrmCategoryConfigUtil.getCategoryConfigLevel(orgId);
    }

    @Override
    public Boolean isCategory(DynamicObject org) {
        return SrmCategoryConfigUtil.isCategory(org);
    }

    @Override
    public String getCategoryLeve(DynamicObject org) {
        return SrmCategoryConfigUtil.getCategoryLeve(org);
    }
}
