/*
 * Answers whether category configuration is on, and at which level, for the whole app or for one
 * organization given by id or object.
 */
package kd.scm.srm.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 品类配置参数 服务接口。
 */
public interface ISrmCategoryConfigService {

    Boolean isCategoryConfig();

    Boolean isCategoryConfig(Long orgId);

    String getCategoryConfigLevel();

    String getCategoryConfigLevel(Long orgId);

    Boolean isCategory(DynamicObject org);

    String getCategoryLeve(DynamicObject org);
}
