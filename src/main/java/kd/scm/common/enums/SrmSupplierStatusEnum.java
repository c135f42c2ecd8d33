/*
 * A supplier bill status with one code: AUDIT, stored as "C".
 */
package kd.scm.common.enums;

/**
 * 供应商单据状态
 */
public enum SrmSupplierStatusEnum {
    /** 已审核 */
    AUDIT("C");

    private final String value;

    SrmSupplierStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
