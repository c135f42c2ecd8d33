/*
 * buildJointParam is the only public entry. It hands the selected rows unchanged to the subclass's
 * assembleJointParam and returns that method's ScMultiParamArgs, so all assembling work lives in
 * the subclass.
 */
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 多系统对接自定义参数插件
 */
public abstract class AbstractCustomParamPlugin {

    /**
     * 调用方的入口：把选中的行交给插件组装参数
     */
    public ScMultiParamArgs buildJointParam(List<DynamicObject> selectDys) {
        return assembleJointParam(selectDys);
    }

    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> selectDys);
}
