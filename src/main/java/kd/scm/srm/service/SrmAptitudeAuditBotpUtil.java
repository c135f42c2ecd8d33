/*
 * Creates the downstream review bills for audited supplier admission bills by pushing them through
 * the platform's conversion rules. aptitudePushBill loads the given admission bills and keeps
 * those with examresult "0" and auditstatus "C". For each enabled flag it pushes and saves the
 * matching target bill, unless one already references the admission id. pushAndSave wraps a single
 * push, and setModifierNull then clears the modifier fields on the new bill.
 */
package kd.scm.srm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.QueryRecordUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 下游单据BOTP下推, 即: 当用户提交<供应商准入生效>时候,
 *						  需要通过精简的编码配置->关联业务流程->业务逻辑自动开下游相关单据
 *
 */
@SdkDeprecated
public class SrmAptitudeAuditBotpUtil {
	/**
	 * Parallel to billName and billNameMsgUsedArr: all three arrays are read with one index, so
	 * they must keep the same length and order.
	 */
	private String[] isNeedBill = {"isscene", "issample", "ismaterial", "isapprove"};
	private String[] billName = {"srm_sceneexam",
			"srm_sampleexam", "srm_materialexam", "srm_supapprove"};

	// 返回给前端, 用于描述错误消息
	private String[] billNameMsgUsedArr = {
			ResManager.loadKDString("现场评审", "SrmAptitudeAuditBotpUtil_03", "scm-srm-mservice", new Object[0]),
			ResManager.loadKDString("样品确认", "SrmAptitudeAuditBotpUtil_04", "scm-srm-mservice", new Object[0]),
			ResManager.loadKDString("物料试用", "SrmAptitudeAuditBotpUtil_05", "scm-srm-mservice", new Object[0]),
			ResManager.loadKDString("供应商生效", "SrmAptitudeAuditBotpUtil_06", "scm-srm-mservice", new Object[0])};

	public String aptitudePushBill(Object... primaryKeyValues){
		// 1.查询出源头单据基本信息
		List<Long> pkValueList = new ArrayList<>(10);
		for(Object primaryKeyValue : primaryKeyValues){
			// Each key is converted through its string form, so a key whose text is not a long
			// number makes parseLong throw before any query runs.
			pkValueList.add(Long.parseLong(primaryKeyValue.toString()));
		}

		String selectedFiled = "id,billno,isscene,issample,ismaterial,isapprove,examresult,auditstatus";
		DynamicObjectCollection aptitudeObjs = QueryServiceHelper.query
				("srm_aptitudeexam", selectedFiled, new QFilter[]{new QFilter("id", "in", pkValueList)});
		Map<String, Object> resultMap = null;
		boolean isMsgAddBillnoFlag = true;
		StringBuilder msg = new StringBuilder();

		for(DynamicObject obj : aptitudeObjs){
			isMsgAddBillnoFlag = true;
			// 判断当前单据是否满足开单条件
			String examresult = obj.getString("examresult");
			String auditstatus = obj.getString("auditstatus");
			// A bill that fails either condition is skipped silently and adds nothing to the
			// returned message.
			if(!examresult.equals("0") || !auditstatus.equals("C")){
				continue;
			}

			String billno = obj.getString("billno");
			long aptitudeId = obj.getLong("id");

			// Example: a bill with isscene and isapprove true pushes only srm_sceneexam and
			// srm_supapprove, at indexes 0 and 3.
			for(int i=0; i< this.isNeedBill.length; i++){
				if(obj.getBoolean(this.isNeedBill[i])){
					// 判断下游单据是否已经开单
					DynamicObject tempObj = QueryRecordUtil.queryRecordSet(this.billName[i],
							"id", "aptitudeno", aptitudeId, null, null, null, null, null, null, null, "queryOne", null);

					// The existence check keys on the target's aptitudeno field, so calling this
					// again for the same bill does not open a second copy of a target that already
					// exists.
					if(tempObj == null){
						resultMap = this.pushAndSave("srm_aptitudeexam", this.billName[i], obj);
						if(!(Boolean)resultMap.get("succed")){
							// A failed push aborts the whole call with the platform's failure
							// message. Targets pushed earlier in the same call were already saved
							// by pushAndSave.
							throw new KDBizException(resultMap.get("message").toString());
						}
						this.setModifierNull(this.billName[i], resultMap);

						// 需要将msg返回给前端, 用于描述错误消息
						Boolean succed = (Boolean)resultMap.get("succed");
						if(!succed){
							if(isMsgAddBillnoFlag){
								msg.append(billno);
								msg.append(":");
								isMsgAddBillnoFlag = false;
							}
							// 体验问题, 更换描述信息
							if(resultMap.get("message").toString().trim().contains(
									ResManager.loadKDString("请填写单据编号。", "SrmAptitudeAuditBotpUtil_9", "scm-srm-mservice", new Object[0]))){
								resultMap.put("message", ResManager.loadKDString("编码规则未启用。", "SrmAptitudeAuditBotpUtil_07", "scm-srm-mservice", new Object[0]));
							}
							msg.append(this.billNameMsgUsedArr[i]);
							msg.append(resultMap.get("message").toString().trim());
						}
					}
				}
			}
		}
		return msg.toString();
	}

	/**
	 * The result map uses the keys succed, billid and message. They are preset to success, id 0
	 * and empty text, so the caller can read all three whatever the outcome.
	 */
	private Map<String, Object> pushAndSave(String sourceBill, String targetBill, DynamicObject sourceObj){
		Map<String, Object> resultMap = new HashMap<>(8);
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("billid", 0);
		resultMap.put("message", "");

		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(sourceBill);
		pushArgs.setTargetEntityNumber(targetBill);
		//设置推单报告
		pushArgs.setBuildConvReport(true);

		List<ListSelectedRow> selectedRowList = new ArrayList<>();
		ListSelectedRow row = new ListSelectedRow();
		// Only the source bill's id is selected, so one push covers the whole bill.
		row.setPrimaryKeyValue(sourceObj.getLong("id"));
		selectedRowList.add(row);
		pushArgs.setSelectedRows(selectedRowList);


		ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
		if(result.isSuccess()){
			// Only the first target id is kept; passing a one-slot array to toArray yields it at
			// index 0.
			resultMap.put("billid", result.getTargetBillIds().toArray(new Object[1])[0]);
		} else {
			resultMap.put("succed", Boolean.FALSE);
			// On failure, the message is taken from the first bill report.
			resultMap.put("message", result.getBillReports().get(0).getFailMessage());
		}
		return resultMap;
	}

	/**
	 * Acts only on a successful result. It reloads the new target bill by the billid that
	 * pushAndSave stored, sets modifier_id to 0 and modifytime to null, and saves it again. If the
	 * bill is not found, nothing is saved.
	 */
	private void setModifierNull(String billType, Map<String , Object> resultMap){
		Boolean succed = (Boolean)resultMap.get("succed");
		if(succed){
			DynamicObject botpobj = BusinessDataServiceHelper.loadSingle(billType, "id,modifier,modifytime",
					new QFilter[]{new QFilter("id", "=", Long.parseLong(resultMap.get("billid").toString()))});
			if(botpobj != null){
				botpobj.set("modifier_id", 0L);
				botpobj.set("modifytime", null);
				SaveServiceHelper.save(new DynamicObject[]{botpobj});
			}
		}
	}
}
