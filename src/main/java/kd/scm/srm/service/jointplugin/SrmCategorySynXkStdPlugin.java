/*
 * Hands the whole selected list of supplier category rows to two invocations, the add call first
 * and the disabling call second, without filtering or splitting rows. Returns null rather than
 * joint parameters.
 */
package kd.scm.srm.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.srm.common.service.imp.SrmCateGoryAddXkInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryDisEffectXkInvokeImp;

/**
 * 供应商分类同步
 */
public class SrmCategorySynXkStdPlugin extends AbstractCustomParamPlugin {
    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> selectDys) {
        // 新增分类
        SrmCateGoryAddXkInvokeImp srmCateGoryAddXkInvokeImp = new SrmCateGoryAddXkInvokeImp();
        srmCateGoryAddXkInvokeImp.invoke(selectDys);
        // 分类失效
        SrmCateGoryDisEffectXkInvokeImp srmCateGoryDisEffectXkInvokeImp = new SrmCateGoryDisEffectXkInvokeImp();
        // Receives the same unfiltered list right after the add call.
        srmCateGoryDisEffectXkInvokeImp.invoke(selectDys);
        return null;
    }
}
