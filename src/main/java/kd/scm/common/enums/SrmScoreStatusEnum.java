/*
 * Letter codes for a score bill's business status, from "D" to "H"; HostExample seeds score bills
 * with "H", which is ENDED.
 */
package kd.scm.common.enums;

/**
 * 评分单业务状态，字母随进度递增
 */
public enum SrmScoreStatusEnum {
    /** 已试算 */
    TRIALED("D"),
    /** 未试算 */
    UNTRIALED("E"),
    /** 已审批 */
    APPROVED("F"),
    /** 未审批 */
    UNAPPROVED("G"),
    /** 已结束 */
    ENDED("H");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
