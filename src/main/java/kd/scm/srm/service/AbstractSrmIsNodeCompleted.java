/*
 * Decides whether a supplier qualification admission bill has finished its admission steps, with
 * subclasses supplying the lookups. isStepCompleted first asks the subclass for the category and
 * material ids already covered by audited downstream bills. It then checks each entry row of the
 * srm_aptitudeexam record against those sets. isStepCompletedWhenUnUseCategoryParam hands the
 * decision straight to the subclass's per-bill check.
 */
package kd.scm.srm.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractSrmIsNodeCompleted {

	/**
	 * 根据供应商准入资格id，获取已开的业务单据
	 * @param billId
	 * 			资格准入单id
	 * @param curObject
	 * 			单据编号
	 * @return  key为category或provider或material或billno,value为获取到的品类Id、供应商Id、物料Id或单据编号
	 */
	protected abstract Map<String, Set<String>> getAuditedObjId(Long billId, String... curObject);
	
	/**
	 * 判断供应商准入生效申请是否完成准入。
	 * 
	 * @param aptitudeId 资格准入单id
	 * @param billNo 单据编号
	 * @return
	 * true-完成准入
	 * false-未完成准入
	 */
	@SdkDeprecated
	public boolean isStepCompleted(Long aptitudeId, String... billNo) {
    	//key为category或provider或material，value为获取到的品类Id、供应商Id、物料Id
    	Map<String, Set<String>> mp = this.getAuditedObjId(aptitudeId, billNo);
    	// Each returned row is one entry line of the single admission bill, so the loop below sees
    	// every category or material line of that bill.
    	DynamicObjectCollection aptitudeexamDyo = QueryServiceHelper.query("srm_aptitudeexam",
    			"entryentity.categorytype,entryentity.category.id,entryentity.material.id", new QFilter[]{new QFilter("id", "=", aptitudeId)});

    	Set<String> allCategoryIdSet = mp.get("category");
    	Set<String> allMaterialIdSet = mp.get("material");
    	String categoryId;
    	String categorytype;
    	// Returns false at the first uncovered line. Example: a type B row with category 101 fails
    	// unless the category set holds "101", while a type A row with a null material id passes.
    	// Rows whose type is neither A nor B are never rejected.
    	for (DynamicObject entryRow : aptitudeexamDyo) {
    		categoryId = entryRow.getString("entryentity.category.id");
    		categorytype = entryRow.getString("entryentity.categorytype");
    		// 当分类type为B（品类）时，判断是否有对应的品类（服务）
    		if("B".equals(categorytype)) {
    			if(!allCategoryIdSet.contains(categoryId)) return false;
    		}

    		if(entryRow.getString("entryentity.material.id") != null) {
        		String materialId = entryRow.getString("entryentity.material.id");
        		// 当分类type为A（物料）时，判断是否有对应的物料
        		if("A".equals(categorytype)) {
        			if(!allMaterialIdSet.contains(materialId)) return false;
        		}
    		}
		}
        
        // Reached only when no row was rejected, which includes a bill with no entry rows.
        return true;
    }
	
    /**
     * 判断当前单据节点是否完成。
     * <p>
     * 默认ID为准入单ID。
     */
	protected abstract boolean isCurBillStepCompleted(String billType ,long aptitudeId);
	
	/**
	 * 
	 * 功能描述：判断当前供应商是否完成准入
	 * 
     * @param billType 当前单据类型
     * @param aptitudeId 资格准入单id
     * @return
     * true-完成准入
     * false-未完成准入
     */
	@SdkDeprecated
    public boolean isStepCompletedWhenUnUseCategoryParam(String billType, long aptitudeId) {
    	return this.isCurBillStepCompleted(billType, aptitudeId);
    }
}
