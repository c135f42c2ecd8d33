/*
 * Carries the outcome of a qualified library sync exactly as given to the constructor: a success
 * flag, a message, and the failures nested from supplier id to org id to reason.
 */
package kd.sdk.scm.srm.extpoint.dto;

import java.util.Map;

/**
 * 同步合格供应商库的结果；失败数据为 供应商id -> 组织id -> 原因
 */
public class SyncIndividualizeResult {
    private final boolean success;
    private final String message;
    private final Map<Long, Map<Long, String>> failData;

    public SyncIndividualizeResult(boolean success, String message, Map<Long, Map<Long, String>> failData) {
        this.success = success;
        this.message = message;
        this.failData = failData;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<Long, Map<Long, String>> getFailData() {
        return failData;
    }
}
