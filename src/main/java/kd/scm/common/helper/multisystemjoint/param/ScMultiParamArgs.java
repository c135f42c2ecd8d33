package kd.scm.common.helper.multisystemjoint.param;

/**
 * 多系统对接参数插件组装出的参数
 */
public class ScMultiParamArgs {
}
