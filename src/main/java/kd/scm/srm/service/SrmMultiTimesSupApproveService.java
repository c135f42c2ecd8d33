/*
 * Checks and trims the rows of a supplier admission-effective bill (srm_supapprove) before it
 * takes effect. Both methods branch on SrmCommonUtil.enableNewAccessFlow. In the new flow, a row's
 * readiness comes from its subentryentity node statuses; in the old flow, it comes from sample and
 * trial fields guarded by the issample and ismaterial flags of the linked admission bill.
 * isValidApproveRowData only reports, returning flags and a message, while
 * deleteNotApproveRowEntryData removes failing rows and saves the bill.
 */
package kd.scm.srm.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 供应商准入生效 服务类。
 */
@SdkDeprecated
public class SrmMultiTimesSupApproveService implements ISrmMultiTimesSupApproveService {
	
	/** 
	 * 功能描述：是否为合法有效的引入单据
	 * <p>
	 * <strong>不建议使用</strong>
	 * @param billId
	 */
	public Map<String, Object> isValidApproveRowData(Long billId) {
		// The result holds three keys. less is true when the bill has no rows or at least one row
		// passes. all stays true until any row fails. msgContent is the StringBuilder itself.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		StringBuilder msgContent = new StringBuilder();
		
		// Example: one passing row and one failing row give less true and all false; every row
		// passing gives both true.
		boolean less = false, all = true;
		boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
		if (enableNewAccessFlow) {
			StringBuilder sql = new StringBuilder();
			sql.append("id,entryentity.id,entryentity.categorytype,entryentity.category,entryentity.material,entryentity.categorystatus");
			sql.append(",subentryentity.id,subentryentity.accessnode,subentryentity.nodestatus");//引入新增子单据体数据
			// Loaded as full objects so that entries and their sub-entries come back as nested
			// collections.
			DynamicObject[] selectedBillDyo = BusinessDataServiceHelper.load("srm_supapprove", sql.toString(), new QFilter[]{new QFilter("id", "=", billId)});
			for (DynamicObject entryData : selectedBillDyo) {
				DynamicObjectCollection entryentity = entryData.getDynamicObjectCollection("entryentity");
				// A bill with no entry rows counts as less, with all left true.
				if (entryentity.size() == 0) {
					less = true;
				} else {
					for (DynamicObject rowData : entryentity) {
						boolean rowFlag = true;//行标志（是否可以生效）
						String categorystatus = rowData.getString("categorystatus");
						String categorytype = rowData.getString("categorytype");
						// Each row's message starts with its category name for type B, otherwise
						// its material name; the node results follow on the same line.
						if ("B".equals(categorytype)) {
							DynamicObject category = rowData.getDynamicObject("category");
							String categoryName = category.getString("name");
							msgContent.append(ResManager.loadResFormat("品类\"%1\"", "SrmMultiTimesSupApproveService_10", "scm-srm-mservice", new Object[] { categoryName }));
						} else {
							DynamicObject material = rowData.getDynamicObject("material");
							String materialName = material.getString("name");
							msgContent.append(ResManager.loadResFormat("物料\"%1\"", "SrmMultiTimesSupApproveService_11", "scm-srm-mservice", new Object[] { materialName }));
						}
						//循环子单据体校验生效节点状态
						for (DynamicObject subData : rowData.getDynamicObjectCollection("subentryentity")) {
							String nodestatus = subData.getString("nodestatus");
							DynamicObject accessnode = subData.getDynamicObject("accessnode");
							String nodename = accessnode.getString("name");
							// Any status other than "1" fails the row: "2" reports the node as not
							// qualified, and any other value reports it as still to be done.
							if (!("1".equals(nodestatus))) {
								
								if ("2".equals(nodestatus)) {
									String message = ResManager.loadKDString("{0}不合格。",
											"SrmMultiTimesSupApproveService_0", "scm-srm-mservice", new Object[0]);
									msgContent.append(MessageFormat.format(message, nodename)).append("\r\n");
									rowFlag = false;
									continue;
								}
								String message = ResManager.loadKDString("需要完成{0}。",
										"SrmMultiTimesSupApproveService_1", "scm-srm-mservice", new Object[0]);
								msgContent.append(MessageFormat.format(message, nodename)).append("\r\n");
								rowFlag = false;
							}
						}
						// An empty import status adds a message, fails the row and clears all.
						if(null == categorystatus || "".equals(categorystatus)) {
							msgContent.append(ResManager.loadKDString("引入状态为空。", "SrmMultiTimesSupApproveService_8", "scm-srm-mservice", new Object[0])).append("\r\n");
							rowFlag = false;
							all = false;
						} else {
							// A row with an import status passes only if none of its nodes failed,
							// and a passing row sets less.
							if(rowFlag) {
								msgContent.append(ResManager.loadKDString("校验通过，可以生效。", "SrmMultiTimesSupApproveService_9", "scm-srm-mservice", new Object[0])).append("\r\n");
								less = true;
							} else {
								all = false;
							}
						}
					}
				}
			}
		} else {
			StringBuilder sql = new StringBuilder();
			sql.append("biztype,entryentity.categorytype,entryentity.note,entryentity.seq,aptitudeno.issample,aptitudeno.ismaterial,entryentity.category.name");
			sql.append(",entryentity.material.name,entryentity.categorystatus,entryentity.sampleno,entryentity.testresult,entryentity.tryno,entryentity.tryresult");
			// The query flattens the bill into one row per entry line, with the header fields
			// repeated, so the header flags are read from the first row.
			DynamicObjectCollection selectedBillDyo = QueryServiceHelper.query("srm_supapprove", sql.toString(), new QFilter[]{new QFilter("id", "=", billId)});
			// 主单据上的
			Boolean issample = selectedBillDyo.get(0).getBoolean("aptitudeno.issample");
			Boolean ismaterial = selectedBillDyo.get(0).getBoolean("aptitudeno.ismaterial");
			for (DynamicObject entryData : selectedBillDyo) {
				String categoryName = entryData.getString("entryentity.category.name");
				String categorystatus = entryData.getString("entryentity.categorystatus");
				// 抽样计划确认的
				String sampleno = entryData.getString("entryentity.sampleno");
				String tryno = entryData.getString("entryentity.tryno");
				String testresult = entryData.getString("entryentity.testresult");
				String tryresult = entryData.getString("entryentity.tryresult");
				String categorytype = entryData.getString("entryentity.categorytype");
				// A row with neither a material name nor a category name is an empty entry and is
				// skipped. It counts as less only when it is the sole row, meaning the bill has no
				// real entries.
				if (null == entryData.get("entryentity.material.name") && null == categoryName) {
					if (selectedBillDyo.size() == 1) {
						less = true;
					}
					continue;
				} 
				
				String materialName = entryData.getString("entryentity.material.name");
				if (categorytype.equals("B")) {
					msgContent.append(ResManager.loadResFormat("品类\"%1\"", "SrmMultiTimesSupApproveService_10", "scm-srm-mservice", new Object[] { categoryName }));
				} else {
					msgContent.append(ResManager.loadResFormat("物料\"%1\"", "SrmMultiTimesSupApproveService_11", "scm-srm-mservice", new Object[] { materialName }));
				}
				
				// The checks run in a fixed order and stop at the first failure, so a row reports
				// only one problem. The order is: empty sample number, empty trial number, sample
				// result not "1", trial result not "1", then empty import status.
				if (issample && (sampleno==null||sampleno.trim().equals(""))) {
					msgContent.append(ResManager.loadKDString("需要完成样品确认。", "SrmMultiTimesSupApproveService_4", "scm-srm-mservice", new Object[0]));
					all = false;
					continue;
				}
				if (ismaterial && (tryno==null||tryno.trim().equals(""))) {
					msgContent.append(ResManager.loadKDString("需要完成物料试用。", "SrmMultiTimesSupApproveService_5", "scm-srm-mservice", new Object[0])).append("\r\n");
					all = false;
					continue;
				}
				if (issample && !"1".equals(testresult)) {
					msgContent.append(ResManager.loadKDString("样品确认不合格。", "SrmMultiTimesSupApproveService_6", "scm-srm-mservice", new Object[0])).append("\r\n");
					all = false;
					continue;
				}
				if (ismaterial && !"1".equals(tryresult)) {
					msgContent.append(ResManager.loadKDString("物料试用不合格。", "SrmMultiTimesSupApproveService_7", "scm-srm-mservice", new Object[0])).append("\r\n");
					all = false;
					continue;
				}
				// Only a row that passed every earlier check reaches here. An empty import status
				// fails it; otherwise it sets less.
				if(null == categorystatus || "".equals(categorystatus)) {
					msgContent.append(ResManager.loadKDString("引入状态为空。", "SrmMultiTimesSupApproveService_8", "scm-srm-mservice", new Object[0])).append("\r\n");
					all = false;
				} else {
					msgContent.append(ResManager.loadKDString("校验通过，可以生效。", "SrmMultiTimesSupApproveService_9", "scm-srm-mservice", new Object[0])).append("\r\n");
					less = true;
				}
			}
		}
		
		resultMap.put("less", less);
		resultMap.put("all", all);
		resultMap.put("msgContent", msgContent);
		
		return resultMap;
	}
	
	/** 
	 * 功能描述：删除不合格的行分录数据
	 * <p>
	 * <strong>不建议使用</strong>
	 * 
	 * @param billId
	 */
	public void deleteNotApproveRowEntryData(Long billId) {
		// Loaded as a full object so that the entry removals below are written back by the final
		// save. The field list covers both the old-flow fields and the new-flow sub-entries.
		StringBuilder sql = new StringBuilder();
		sql.append("biztype,entryentity,entryentity.note,entryentity.seq,aptitudeno,entryentity.category,entryentity.categorystatus");
		sql.append(",entryentity.sampleno,entryentity.testresult,entryentity.tryno,entryentity.tryresult");
		sql.append(",subentryentity.id,subentryentity.accessnode,subentryentity.nodestatus");//引入新增子单据体数据
		
		DynamicObject selectedBillDyo = BusinessDataServiceHelper.loadSingle("srm_supapprove", sql.toString(), new QFilter[]{new QFilter("id", "=", billId)});
		DynamicObjectCollection entryentity = selectedBillDyo.getDynamicObjectCollection("entryentity");
		
		// 主单据上的
		Boolean issample = selectedBillDyo.getDynamicObject("aptitudeno").getBoolean("issample");
		Boolean ismaterial = selectedBillDyo.getDynamicObject("aptitudeno").getBoolean("ismaterial");
		
		boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
		// Collects the positions of failing rows. i tracks the current row position and advances
		// exactly once per row in both branches.
		List<Integer> index = new ArrayList<Integer>(16);
		int i = 0;
		for (DynamicObject entryData : entryentity) {
			if (enableNewAccessFlow) {
				DynamicObjectCollection subentrys = entryData.getDynamicObjectCollection("subentryentity");
				// The first node whose status is not "1" records the row and ends the inner loop,
				// so each row is added at most once.
				for(DynamicObject node : subentrys) {
					String nodestatus = node.getString("nodestatus");
					if(!("1".equals(nodestatus))) {
						index.add(i);
						break;
					}
				}
				i++;
			} else {
				String categorystatus = entryData.getString("categorystatus");
				// 抽样计划确认的
				String sampleno = entryData.getString("sampleno");
				String tryno = entryData.getString("tryno");
				String testresult = entryData.getString("testresult");
				String tryresult = entryData.getString("tryresult");
				// Uses the same checks, in the same order, as the old flow of
				// isValidApproveRowData; the first failure records the row and moves on to the
				// next one.
				if (issample && (sampleno==null||sampleno.trim().equals(""))) {
					index.add(i++);
					continue;
				}
				if (ismaterial && (tryno==null||tryno.trim().equals(""))) {
					index.add(i++);
					continue;
				}
				if (issample && !"1".equals(testresult)) {
					index.add(i++);
					continue;
				}
				if (ismaterial && !"1".equals(tryresult)) {
					index.add(i++);
					continue;
				}
				if(null == categorystatus || "".equals(categorystatus)) {
					index.add(i++);
				} else {
					i ++;
				}
			}
		}
		
		if(index.size() > 0) {
			// Removes rows from the last position down, so earlier indexes still point at the same
			// rows. Example: if rows 0 and 2 of three fail, row 2 is removed, then row 0, leaving
			// the original row 1.
			for (int j = entryentity.size() - 1; j >= 0; j -- ) {
				if(index.contains(j)) {
					entryentity.remove(j);
				}
			}
		}
		// The bill is saved even when no row was removed.
		SaveServiceHelper.save(new DynamicObject[]{selectedBillDyo});
	}
}
