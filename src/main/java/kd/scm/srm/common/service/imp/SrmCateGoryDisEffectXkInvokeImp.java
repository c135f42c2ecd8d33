/*
 * Sends every row whose auditstatus is not "1" under action "disable".
 */
package kd.scm.srm.common.service.imp;

/**
 * 外部 ERP：其余分类置为失效
 */
public class SrmCateGoryDisEffectXkInvokeImp extends AbstractSrmCateGoryXkInvokeImp {

    public SrmCateGoryDisEffectXkInvokeImp() {
        super(false, "disable");
    }
}
