/*
 * Checks the rows of a supplier admission approval bill and deletes the rows that fail.
 */
package kd.scm.srm.service;

import java.util.Map;

/**
 * 供应商准入生效 服务接口。
 */
public interface ISrmMultiTimesSupApproveService {

    Map<String, Object> isValidApproveRowData(Long billId);

    void deleteNotApproveRowEntryData(Long billId);
}
