/*
 * Converts selected self-made production order entries into outsourced orders as a whole. The
 * option variable billSelectRowList carries a JSON list of the selected entry ids, and both the
 * validator and the after-transaction step read it. The validator first rejects entries that are
 * closed, suspended, already reported or stocked in, or blocked by downstream bills. It also
 * rejects an order with no selected main-type entry. After the transaction, the selected main
 * entries and every entry whose pid points at one of them become rows for a remote conversion
 * service. Only after that call succeeds are the source orders closed.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.pom.business.mftorder.OrderAllToOutServiceHelper;

/**
 * 自制单据全部转委外订单
 */
public class MftOrderAll2OutOp extends AbstractOperationServicePlugIn {

	/** 日志对象 */
	private static Log logger = LogFactory.getLog(MftOrderAll2OutOp.class);

	/**
	 * The validator and the after-transaction step read these header and entry fields from the
	 * data entities. Loading them here keeps them present on the objects both steps receive.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("transactiontype.isforceclose");
		e.getFieldKeys().add("treeentryentity.seq");
		e.getFieldKeys().add("treeentryentity.pid");
		e.getFieldKeys().add("treeentryentity.producttype");
		e.getFieldKeys().add("treeentryentity.bizstatus");
		e.getFieldKeys().add("treeentryentity.planstatus");
		e.getFieldKeys().add("treeentryentity.transmittime");
		e.getFieldKeys().add("treeentryentity.closetime");
		e.getFieldKeys().add("treeentryentity.inwardept");
		e.getFieldKeys().add("treeentryentity.closebookdate");
		e.getFieldKeys().add("treeentryentity.beginbookdate");
		e.getFieldKeys().add("treeentryentity.qualifiedqty");
		e.getFieldKeys().add("treeentryentity.acceptqty");
		e.getFieldKeys().add("treeentryentity.scrapqty");
		e.getFieldKeys().add("treeentryentity.reworkqty");
		e.getFieldKeys().add("treeentryentity.repairqty");
		e.getFieldKeys().add("treeentryentity.quainwaqty");
		e.getFieldKeys().add("treeentryentity.unquainwaqty");
		e.getFieldKeys().add("treeentryentity.scrinwaqty");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// step 1 获取分录ID
		String billSelectRowList = this.getOption().getVariableValue("billSelectRowList");

		// The HashSet drops duplicate ids and makes the membership tests in the loops below cheap.
		Set<Long> entryIds = new HashSet<Long>(JsonUtils.jsonToList(billSelectRowList));

		// With no data entities there is nothing to convert and no orders to close.
		if (e.getDataEntities() == null || e.getDataEntities().length < 1) {
			return;
		}
		// step 2 获取主类型产品的分录ID
		Set<Long> mainTypeEntryid = getMainTypeEntry(entryIds, e.getDataEntities());

		// The initial capacity is one per order, but one row is added per qualifying entry, so the
		// list may grow past it.
		List<ListSelectedRow> selectedRows = new ArrayList<>(e.getDataEntities().length);
		// step 3 封装整单转委外请求参数
		for (DynamicObject order : e.getDataEntities()) {
			// 获取订单分录
			DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
			// Entry selection rule. Say the selected ids are {10, 12}, entry 10 is main, entry 11
			// is a co-product with pid 10, and entry 12 is a co-product with pid 20. Then 10 is
			// kept because it is selected, 11 is kept through its main parent, and 12 is skipped
			// even though it is selected.
			for (DynamicObject orderEntry : orderEntrys) {
				if (null == orderEntry) {
					continue;
				}
				long orderEntryId = orderEntry.getLong("id");
				long pid = orderEntry.getLong("pid");
				String producttype = orderEntry.getString("producttype");
				if (StringUtils.equals(ManuBillProductTypeEnum.MAIN.getValue(), producttype)) {
					if (!entryIds.contains(orderEntryId)) {
						continue;
					}
				} else {
					if (!mainTypeEntryid.contains(pid)) {
						continue;
					}
				}

				// Each row points at one tree entry of one order, so the service receives
				// entry-level selections keyed by the order's primary key.
				ListSelectedRow srcBill = new ListSelectedRow(order.getPkValue());
				srcBill.setEntryEntityKey("treeentryentity");
				srcBill.setEntryPrimaryKeyValue(orderEntryId);
				selectedRows.add(srcBill);
			}
		}
		// The service and the order closing run only when at least one entry qualified.
		if (selectedRows.size() > 0) {
			allToOMOrder(selectedRows, entryIds, e.getDataEntities());
		}
	}

	/**
	 * 自制单据全部转委外订单
	 */
	private void allToOMOrder(List<ListSelectedRow> selectedRows, Set<Long> entryIds, DynamicObject[] objs) {
		logger.info("begin invoke service IOrderAllToOMOrder allToOMOrder");
		try {
			// Calls the om service of app mmc, passing the row list as its single argument.
			DispatchServiceHelper.invokeBizService("mmc", "om",
					"IOrderAllToOMOrder", "allToOMOrder", new Object[] { selectedRows });
		} catch (Throwable throwable) {
			// Any throwable, errors included, is rethrown as a KDBizException carrying the
			// original message. closeSrcOrder is then never reached, so orders are not closed
			// after a failed conversion.
			throw new KDBizException(new ErrorCode("create mftstockplan error", throwable.getMessage()), new Object[0]);
		}
		logger.info("end invoke service IOrderAllToOMOrder allToOMOrder");
		// 整单转委外时关闭生产订单
		OrderAllToOutServiceHelper.closeSrcOrder(entryIds, objs);
	}

	/**
	 * 查主类型产品的分录ID
	 *
	 * @param entryIds
	 *            分录ID
	 * @param objs
	 *            生产订单
	 */
	private Set<Long> getMainTypeEntry(Set<Long> entryIds, DynamicObject[] objs) {
		// Collects ids of entries that are both selected and of main product type. The
		// after-transaction loop uses them to pull in their child entries by pid.
		Set<Long> mainTypeEntryid = new HashSet<Long>(objs.length);
		// 获取主类型产品的分录ID
		for (DynamicObject order : objs) {
			// 获取订单分录
			DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject orderEntry : orderEntrys) {
				if (null == orderEntry) {
					continue;
				}
				long orderEntryId = orderEntry.getLong("id");
				// 勾选行
				if (!entryIds.contains(orderEntryId)) {
					continue;
				}
				String producttype = orderEntry.getString("producttype");
				if (StringUtils.equals(ManuBillProductTypeEnum.MAIN.getValue(), producttype)) {
					mainTypeEntryid.add(orderEntryId);
				}
			}
		}
		return mainTypeEntryid;
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator runs before the transaction. Its error messages are attached per order.
		e.addValidator(new MftOrderAll2OutValidator());
	}

	// 整单转委外校验器
	private static class MftOrderAll2OutValidator extends AbstractValidator {

		/**
		 * 整单转委外（pom_mftorder）校验
		 */
		public void validate() {
			// Parses the same selection as the after-transaction step.
			String billSelectRowList = this.getOption().getVariableValue("billSelectRowList");
			Set<Long> entryIds = new HashSet<Long>(JsonUtils.jsonToList(billSelectRowList));

			// Each helper query below takes the order ids, so they are gathered once for the whole
			// batch.
			Set<Long> orderids = new HashSet<Long>(dataEntities.length);

			for (ExtendedDataEntity extend : dataEntities) {

				DynamicObject order = extend.getDataEntity();
				orderids.add(order.getLong("id"));
			}

			// 查询下游单据
			Map<Long, Map<String, HashSet<Long>>> trackInfoMap = OrderAllToOutServiceHelper.getTargetBills(true,
					entryIds, orderids);
			// 查询未审核单据
			Map<Long, Boolean> transferUnAuditBills = OrderAllToOutServiceHelper.transferUnAuditBills(trackInfoMap);
			// 查询组件清单是否存在领料或调拨单
			Map<Long, Map<String, Boolean>> isExisOutInv = OrderAllToOutServiceHelper.getExistsOutInv(entryIds,
					orderids);
			// 判断是否存在完工汇报
			Map<Long, Boolean> isExisreport = OrderAllToOutServiceHelper.getExistsReport(entryIds, orderids);

			// 判断是否存在未审核的组件清单变更单
			Set<Long> orderEntryIds4Xmftstock = OrderAllToOutServiceHelper.getOrderEntryIds4UnAuditXmftstock(entryIds, orderids);
			// 判断是否存在未审核的工序计划变更单
			Set<Long> orderEntryIds4Xmanftech = OrderAllToOutServiceHelper.getOrderEntryIds4UnAuditXmanftech(entryIds,
					orderids);

			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject order = dataEntity.getDataEntity();
				// 是否存在主类型产品的数据
				boolean isExistMainType = false;
				// 获取订单分录
				DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject orderEntry : orderEntrys) {
					if (null == orderEntry) {
						continue;
					}
					// The seq value fills the %1$d placeholder, so each message names the entry's
					// row number.
					Object seq = orderEntry.get("seq");
					long orderEntryId = orderEntry.getLong("id");
					if (!entryIds.contains(orderEntryId)) {
						continue;
					}
					// 记录是否勾选了主类型产品
					String producttype = orderEntry.getString("producttype");
					// isExistMainType starts false for each order and is set once a main row is
					// selected.
					if (StringUtils.equals(ManuBillProductTypeEnum.MAIN.getValue(), producttype)) {
						isExistMainType = true;
					}
					// 业务状态==已关闭 C 不给操作
					String bizstatus = orderEntry.get("bizstatus") == null ? "" : orderEntry.getString("bizstatus");
					if (StringUtils.equals("C", bizstatus)) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行已关闭，不允许执行自制全部转委外。", "MftOrderAll2OutOp_9",
										"mmc-pom-opplugin", new Object[0]),
								seq));
					}
					// 业务状态==已挂起 B 不给操作
					if (StringUtils.equals("B", bizstatus)) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行已挂起，不允许执行自制全部转委外。", "MftOrderAll2OutOp_10",
										"mmc-pom-opplugin", new Object[0]),
								seq));
					}
					// Each null quantity counts as zero. For example, qualified 3 plus zeros gives
					// 3, which is not zero, so an error is added. compareTo ignores scale, so 0.00
					// passes.
					BigDecimal qualifiedqty = orderEntry.get("qualifiedqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("qualifiedqty");
					BigDecimal acceptqty = orderEntry.get("acceptqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("acceptqty");
					BigDecimal scrapqty = orderEntry.get("scrapqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("scrapqty");
					BigDecimal reworkqty = orderEntry.get("reworkqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("reworkqty");
					BigDecimal repairqty = orderEntry.get("repairqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("repairqty");
					// 完工汇报数量不等于0
					BigDecimal countQty = qualifiedqty.add(acceptqty).add(scrapqty).add(reworkqty).add(repairqty);
					if (BigDecimal.ZERO.compareTo(countQty) != 0) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行存在完工汇报，不允许执行自制全部转委外。", "MftOrderAll2OutOp_11",
										"mmc-pom-opplugin", new Object[0]),
								seq));
					}
					BigDecimal quainwaqty = orderEntry.get("quainwaqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("quainwaqty");
					BigDecimal unquainwaqty = orderEntry.get("unquainwaqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("unquainwaqty");
					BigDecimal scrinwaqty = orderEntry.get("scrinwaqty") == null ? BigDecimal.ZERO
							: orderEntry.getBigDecimal("scrinwaqty");
					// 完工入库数量不等于0
					countQty = quainwaqty.add(unquainwaqty).add(scrinwaqty);
					if (BigDecimal.ZERO.compareTo(countQty) != 0) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行存在完工入库，不允许执行自制全部转委外。", "MftOrderAll2OutOp_12",
										"mmc-pom-opplugin", new Object[0]),
								seq));
					}
					/* 查询单据是否存在未审核的单据 */
					boolean existsUnAuditbill = transferUnAuditBills.containsKey(orderEntryId)
							? transferUnAuditBills.get(orderEntryId) : false;
					if (existsUnAuditbill) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行下游存在未审核的单据，不允许执行自制全部转委外。", "MftOrderAll2OutOp_0",
										"mmc-pom-opplugin", new Object[0]),
								seq));
					}
					/* 判断是否存在未审核的组件清单变更单 */
					if (orderEntryIds4Xmftstock.contains(orderEntryId)) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行下游对应的组件清单存在未审核的组件清单变更单，不允许执行自制全部转委外。",
										"MftOrderAll2OutOp_13", "mmc-pom-opplugin", new Object[0]),
								seq));
					}
					/* 判断是否存在未审核的工序计划变更单 */
					if (orderEntryIds4Xmanftech.contains(orderEntryId)) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行下游对应的工序计划存在未审核的工序计划变更单，不允许执行自制全部转委外。",
										"MftOrderAll2OutOp_14", "mmc-pom-opplugin", new Object[0]),
								seq));
					}
					/* 查询组件清单是否存在领料或调拨单 */
					Map<String, Boolean> outInvFlags = isExisOutInv.get(orderEntryId);
					if (outInvFlags != null && outInvFlags.size() > 0) {
						boolean exisOutBill = outInvFlags.containsKey("exisOutBill")
								? outInvFlags.get("exisOutBill") : false;
						if (exisOutBill) {
							addErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("分录第%1$d行的组件清单存在领料，不允许执行自制全部转委外。",
											"MftOrderAll2OutOp_3", "mmc-pom-opplugin", new Object[0]),
									seq));
						}

						boolean exisTransferBill = outInvFlags.containsKey("exisTransferBill")
								? outInvFlags.get("exisTransferBill") : false;
						if (exisTransferBill) {
							addErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("分录第%1$d行的组件清单存在调拨，不允许执行自制全部转委外。",
											"MftOrderAll2OutOp_4", "mmc-pom-opplugin", new Object[0]),
									seq));
						}
					}
					/* 查询单据是否存在完工汇报 */
					boolean isExisreportbill = isExisreport.containsKey(orderEntryId)
							? isExisreport.get(orderEntryId) : false;
					if (isExisreportbill) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("分录第%1$d行的工序计划存在完工汇报，不允许执行自制全部转委外。", "MftOrderAll2OutOp_5",
										"mmc-pom-opplugin", new Object[0]),
								seq));
					}

				}

				// The message is added to the order once the whole entry loop has run. Errors from
				// different checks pile up rather than stopping at the first one.
				if (!isExistMainType) {
					addErrorMessage(dataEntity, ResManager.loadKDString("不支持生产工单联副产品执行自制全部转委外。",
							"MftOrderAll2OutOp_6", "mmc-pom-opplugin", new Object[0]));
				}
			}

		}
	}

}
