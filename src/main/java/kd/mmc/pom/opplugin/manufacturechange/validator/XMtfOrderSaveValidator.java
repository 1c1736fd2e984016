/*
 * Validates saving production order change bills, skipping bills whose billstatus is "C". For each
 * treeentryentity row it requires a source entry id or sequence when the change type is "B". It
 * then runs validateOpenAPIData on the row. Rows that give a source order number but no source
 * entry id are checked against that production order, loaded through a cache shared by every bill
 * in one validate call. The order must exist and have the same transaction type. For "B" rows the
 * order entry found by sequence must also match on the listed reference and string fields. Each
 * row stops at its first failed cross-check.
 */
package kd.mmc.pom.opplugin.manufacturechange.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @func 生产订单变更单校验
 */
public class XMtfOrderSaveValidator extends AbstractValidator {
	
	/**分录动态对象字段**/
	private static final String[] ENTRY_FIELD_DYNAMICOBJECT_STR = new String[] { "material", "bomid", "processroute",
			"manuversion", "baseunit", "unit", "producedept", "qualityorg" };

	/**生产工单字符串字段**/
	private static final String[] ENTRY_FIELD_STRING_STR = new String[] { "producttype" };
	
	/**
	 * Gives each compared field key its display name for the mismatch message. A key in either
	 * array without an entry here would print "null" in that message.
	 */
	private static Map<String, String> FIELD_NAME_MAP = new HashMap<>(16);
	
	static {
		FIELD_NAME_MAP.put("producttype", ResManager.loadKDString("产品类型", 
				"XMtfOrderSaveValidator_11", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("bomid", ResManager.loadKDString("BOM", 
				"XMtfOrderSaveValidator_12", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("processroute", ResManager.loadKDString("工艺路线", 
				"XMtfOrderSaveValidator_13", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("manuversion", ResManager.loadKDString("生产版本", 
				"XMtfOrderSaveValidator_14", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("baseunit", ResManager.loadKDString("基本单位", 
				"XMtfOrderSaveValidator_15", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("unit", ResManager.loadKDString("计量单位", 
				"XMtfOrderSaveValidator_16", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("qualityorg", ResManager.loadKDString("质检组织", 
				"XMtfOrderSaveValidator_17", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("producedept", ResManager.loadKDString("生产部门", 
				"XMtfOrderSaveValidator_18", "mmc-pom-opplugin"));
		FIELD_NAME_MAP.put("material", ResManager.loadKDString("物料编码", 
				"XMtfOrderSaveValidator_19", "mmc-pom-opplugin"));
	}
	
	@Override
	public void validate() {
		// Caches loaded orders by source bill number across all bills and rows of this call, so
		// each existing order is queried at most once.
		Map<String, DynamicObject> orderMap = new HashMap<>(16);
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject xMftOrderBill = this.dataEntities[i].getDataEntity();
			// Bills with billstatus "C" skip every check, including the blank-id check below.
			if (checkDataExecued(xMftOrderBill)) {
				continue;
			}
			if (null != xMftOrderBill) {
				DynamicObjectCollection entryCol = xMftOrderBill.getDynamicObjectCollection("treeentryentity");
				if (null != entryCol) {
					for (int j = 0; j < entryCol.size(); j++) {
						if (null != entryCol) {
							DynamicObject xMftOrderEntry = entryCol.get(j);
							if (null != xMftOrderEntry) {
								String changeType = xMftOrderEntry.getString("changetype");
								String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
								String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
								// 生产工单行号与生产工单行内码至少有一个
								if ("B".equals(changeType) && (StringUtils.isBlank(srcbillentryid)
										&& StringUtils.isBlank(srcbillentryseq))) {
									// The error does not end the row; validateOpenAPIData still
									// runs on it afterwards.
									this.addErrorMessage(this.dataEntities[i],
											String.format(ResManager.loadKDString("第%1$d行分录的“变更类型”为“修改”时，生产工单行号与生产工单行内码至少需要一项不为空。",
													"XMtfOrderSaveValidator_1", "mmc-pom-opplugin"), j + 1));
								}
								this.validateOpenAPIData(dataEntities[i], xMftOrderEntry, xMftOrderBill, orderMap,j + 1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 获取生产工单信息
	 */
	private DynamicObject getOrder(Map<String, DynamicObject> orderMap, String orderNo) {
		DynamicObject order = orderMap.get(orderNo);
		// A missing order is stored as null. get cannot tell that from an absent key, so a missing
		// order number is queried again on every row that names it.
		if (order == null) {
			QFilter filter = new QFilter("billno", "=", orderNo);
			String selectFileds = "id,treeentryentity.id,treeentryentity.seq,transactiontype," + 
					"treeentryentity.material,treeentryentity.bomid,treeentryentity.processroute,treeentryentity.qualityorg," + 
					"treeentryentity.manuversion,treeentryentity.baseunit,treeentryentity.unit," + 
					"treeentryentity.producttype,treeentryentity.producedept";
			// Only the selected fields are loaded. A field added to either compare array must also
			// be added to this select list.
			order = BusinessDataServiceHelper.loadSingle("pom_mftorder", selectFileds, new QFilter[] { filter });
			orderMap.put(orderNo, order);
		}
		return order;
	}
	
	/**
	 * 获取生产工单分录信息
	 */
	private DynamicObject getOrderEntry(DynamicObject order, String seq) {
		// This is a linear scan comparing sequences as strings, so "1" matches seq 1 but "01" does
		// not. The first match is returned, or null.
		DynamicObjectCollection srcBillEntrys = (DynamicObjectCollection) order.get("treeentryentity");
		for (DynamicObject entry:srcBillEntrys) {
			String entrySeq = entry.getString("seq");
			if (StringUtils.equals(seq, entrySeq)) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * 开放生产变更单接口数据校验
	 */
	private void validateOpenAPIData(ExtendedDataEntity dataEntity, DynamicObject xMftOrderEntry, DynamicObject xMftOrderBill,
			Map<String, DynamicObject> orderMap, int rowIndex) {
		
		String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
		String srcbillno = xMftOrderEntry.getString("srcbillno");
		String changeType = xMftOrderEntry.getString("changetype");
		// 如果源单编号不为空，源单行内码为空情况
		if ((srcbillno != null) && !"".equals(srcbillno) && (srcbillentryid == null || "".equals(srcbillentryid))) {
			// This block is reached only with a non-empty srcbillno and a blank srcbillentryid.
			// Rows carrying an entry id get none of these cross-checks.
			String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
			//查询生产工单信息
			DynamicObject order = getOrder(orderMap, srcbillno);
			//生产工单信息为空
			if (order == null) {
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
						"生产工单（编号：%1$s）在系统中不存在，请检查数据。", "XMtfOrderSaveValidator_02", "mmc-pom-opplugin"), srcbillno));
				// Returning here ends the checks for this row. The message names the order number
				// rather than the row.
				return;
			}
			
			// 判断工单跟变更单的交易类型是否一致
			if (xMftOrderBill.getDynamicObject("transactiontype") == null || !order.getDynamicObject("transactiontype").getPkValue()
					.equals(xMftOrderBill.getDynamicObject("transactiontype").getPkValue())) {
				// Transaction types are compared by primary key; a change bill without one does
				// not match.
				this.addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("第%1$s行分录数据：变更单的事务类型必须与工单的事务类型一致。",
								"XMtfOrderSaveValidator_04", "mmc-pom-opplugin"), rowIndex));
				return;
			}
			// 如果变更方式不为修改，不需要后续校验
			if (!StringUtils.equals("B", changeType)) {
				// Rows whose change type is not "B" get only the existence and transaction type
				// checks.
				return;
			}
			//查询生产工单分录信息
			DynamicObject entry = getOrderEntry(order, srcbillentryseq);
			//生产工单分录信息为空
			if (entry == null) {
				// A "B" row with a blank sequence finds no entry here. It therefore gets this
				// error as well as the blank-id error from validate.
				this.addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("生产工单（编号：%1$s）中不存在分录序号为“%2$s”的数据。",
								"XMtfOrderSaveValidator_03", "mmc-pom-opplugin"), srcbillno, srcbillentryseq));
				return;
			}
			// 循环动态字段，校验数据是否一致
			for (String entryField : ENTRY_FIELD_DYNAMICOBJECT_STR) {
				DynamicObject orderValue = entry.getDynamicObject(entryField);
				DynamicObject changeValue = xMftOrderEntry.getDynamicObject(entryField);
				if (!CommonUtils.isEqualsDynamicObject(orderValue, changeValue)) {
					String fildName = FIELD_NAME_MAP.get(entryField);
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("第%1$s行分录数据：当变更方式为“修改”时，变更单的（%2$s）必须与工单的（%3$s）一致。",
									"XMtfOrderSaveValidator_05", "mmc-pom-opplugin"),
							rowIndex, fildName, fildName));
					// Only the first mismatching field is reported. If material and unit both
					// differ, only material is named and the string fields are not compared.
					return;
				}
			}
			// 循环字符串字段，校验数据是否一致
			for (String entryField : ENTRY_FIELD_STRING_STR) {
				String orderValue = entry.getString(entryField);
				String changeValue = xMftOrderEntry.getString(entryField);
				if (!CommonUtils.isEqualsString(orderValue, changeValue)) {
					String fildName = FIELD_NAME_MAP.get(entryField);
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("第%1$s行分录数据：当变更方式为“修改”时，变更单的（%2$s）必须与工单的（%3$s）一致。",
									"XMtfOrderSaveValidator_05", "mmc-pom-opplugin"),
							rowIndex, fildName, fildName));
					return;
				}
			}
		}
	}

	/**
	 * 是否已发生
	 */
	private boolean checkDataExecued(DynamicObject mtforderChangeBill) {
		// Returns true only when billstatus equals "C".
		return mtforderChangeBill.getString("billstatus").equals("C");
	}
}
