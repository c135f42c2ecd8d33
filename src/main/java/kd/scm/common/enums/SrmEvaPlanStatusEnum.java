/*
 * Letter codes for an evaluation plan's business status; HostExample seeds plan 10 with "D", which
 * is TRIALED here.
 */
package kd.scm.common.enums;

/**
 * 评估计划业务状态，字母随进度递增
 */
public enum SrmEvaPlanStatusEnum {
    /** 试算 */
    TRIALED("D"),
    /** 审批 */
    APPROVED("E"),
    /** 已结束 */
    ENDED("F");

    private final String value;

    SrmEvaPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
