/*
 * Sends rows whose auditstatus is "1" to the external ERP under action "add".
 */
package kd.scm.srm.common.service.imp;

/**
 * 外部 ERP：新增使用中的分类
 */
public class SrmCateGoryAddXkInvokeImp extends AbstractSrmCateGoryXkInvokeImp {

    public SrmCateGoryAddXkInvokeImp() {
        super(true, "add");
    }
}
