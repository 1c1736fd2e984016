/*
 * Audits direct-delivery handover bills by generating, saving, submitting and auditing their
 * downstream bills, and writing the outcome back onto each bill. Process reports and production
 * order reports become manufacturing inbound bills, purchase orders become purchase inbound bills,
 * and pom_mftstock rows become production orders. Bills are handled in batches sized by allocation
 * rows. Each batch first marks its bills as in progress, compensating any leftovers of an
 * interrupted run, then pushes, rebuilds the targets per allocation row and runs them through
 * their operations. DirdelBill and DirDelOp carry state between stages; afterwards links are
 * written, failed bills' downstream bills are reverted, and errors are thrown together.
 */
package kd.mmc.pom.opplugin.dirdel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bd.mpdm.common.metrics.BillOperPerfMetricsHelper;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;

/**
 * All work happens in beforeExecuteOperationTransaction. perfMetricKey is the only instance state,
 * written there and read again in afterExecuteOperationTransaction for the same operation call.
 */
public class PomDirDelAuditOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(PomDirDelAuditOp.class);
	/**
	 * Holds the metric key from begin until end; set once per call of the before hook.
	 */
	private String perfMetricKey;
	 
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allo_soubillid");
        fieldKeys.add("allo_souentryid");
        fieldKeys.add("sourcebill");
        fieldKeys.add("allo_tarbillid");
        fieldKeys.add("allo_tarentryid");
        fieldKeys.add("allo_sourceid");
        fieldKeys.add("allo_targetid");
        fieldKeys.add("sou_warehouse");
        fieldKeys.add("sou_location");
        fieldKeys.add("sou_auxproperty");
        fieldKeys.add("sou_batchno");
        fieldKeys.add("sou_lot");
        fieldKeys.add("allo_allobaseqty");
        fieldKeys.add("billno");
        fieldKeys.add("sou_prodate");
        fieldKeys.add("sou_expiredate");
        fieldKeys.add("complete");
        fieldKeys.add("allo_pushsoubill");
        fieldKeys.add("billtype");
        fieldKeys.add("directdeltstatus");
        fieldKeys.add("billno");
        fieldKeys.add("sou_entry.id");
        fieldKeys.add("sou_entry.seq");
        fieldKeys.add("tar_entry.id");
        fieldKeys.add("tar_entry.seq");
        // These six allocation fields hold downstream bill and entry ids. They are written back
        // after a successful run, and their zero values decide which rows are pushed again on a
        // later audit.
        fieldKeys.add("proorderid");
        fieldKeys.add("proorderentryid");
        fieldKeys.add("manuinbillid");
        fieldKeys.add("manuinbillentryid");
        fieldKeys.add("purinbillid");
        fieldKeys.add("purinbillentryid");
        // indeal is the in-progress flag: set to "1" before generation and reset to "0" only when
        // a batch finishes without an exception.
        fieldKeys.add("indeal");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }
   
    @Override  
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	// Key format is entity name, operation key and "_cost" joined by underscores, for example
    	// "E_audit_cost" for an entity E and the audit operation.
    	perfMetricKey = this.billEntityType.getName() + "_" + e.getOperationKey() + "_cost";
		BillOperPerfMetricsHelper.begin(perfMetricKey, this.billEntityType.getName(), e.getOperationKey());
        executeDirDel(e.getDataEntities());
    }

	/**
	 * Splits the bills into batches whose allocation rows total under 1000 where possible. Example
	 * with 600, 500 and 300 rows: 600 is added; at 500 the total 1100 reaches the limit, so [600]
	 * is flushed; 300 joins 500 for a total of 800, and the loop end flushes [500, 300].
	 */
	private void executeDirDel(DynamicObject[] billDycs) {
		// **1、处理单据传入的行数过多的情景**
	 	List<DynamicObject> curBillDycs = new ArrayList<>(16);
        int curSize = 0;
        int batchSize = 1000;
        // 将分配明细中的数据一起计算入batchSize中
        for(DynamicObject billDyc : billDycs) {
            DynamicObjectCollection allotEntDycs = billDyc.getDynamicObjectCollection("allo_entry");
            // curSize > 0 keeps an empty batch from being flushed when the first bill alone has
            // 1000 or more rows; such a bill forms its own batch. Because the test is >=, a sum of
            // exactly 1000 also flushes (400 then 600).
            if(curSize + allotEntDycs.size() >= batchSize && curSize > 0) {
                // toArray yields a new array, so clearing the list afterwards does not affect the
                // batch just handed over.
                doExecuteDirDelBatch(curBillDycs.toArray(new DynamicObject[0]));
                curBillDycs.clear();
                curSize = 0;
            }
            curBillDycs.add(billDyc);
            curSize += allotEntDycs.size();
        }
        // **2、处理循环结束，剩余的单据集合**
        if(curBillDycs.size() > 0) {
            doExecuteDirDelBatch(curBillDycs.toArray(new DynamicObject[0]));
        }
	}
	 
    /**
     * Marking and compensation come first and are saved before any downstream bill is generated.
     * If generation then throws, the indeal flag stays stored and the next audit of the same bill
     * compensates what this run left behind.
     */
    private void doExecuteDirDelBatch(DynamicObject[] billDycs) {
    	// 在不支持事务的上下文中执行，并进行链路追踪
    	try (
    			TXHandle txHandle = TX.notSupported(); 
    			TraceSpan span = Tracer.create("PomDirDelAuditOp-doExecuteDirDelBatch", "PomDirDelAuditOp-doExecuteDirDelBatch")) {
    		updateDirectBillToIndeal(billDycs);
    		//下推生单
    		doBeforeExecuteOperationTransaction(billDycs);
    	 }
	}

	/**
	 * Sorts the batch into bills already in progress and fresh ones. In-progress bills get
	 * everything a former run may have generated removed: production orders always, plus either
	 * manufacturing inbound or purchase inbound bills depending on sourcebill. Fresh bills get
	 * indeal set. All bills are saved at the end.
	 */
	private void updateDirectBillToIndeal(DynamicObject[] billDycs) {
		Set<Object> needRollBackIds4Pro = new HashSet<>(billDycs.length);
		Set<Object> needRollBackIds4Manuinbill = new HashSet<>(billDycs.length);
		Set<Object> needRollBackIds4Purinbill = new HashSet<>(billDycs.length);
        for( DynamicObject billDyc : billDycs) {
        	// indeal is only reset in the finally block of doBeforeExecuteOperationTransaction
        	// when no exception occurred. A true value here therefore means an earlier run was cut
        	// off after marking the bill.
        	boolean inDeal = billDyc.getBoolean("indeal");
            Object id = billDyc.getPkValue();
            // 如果本身就在处理，说明可能是生单环节出错的，需要统一进行补偿，且不更新单据状态
            if(inDeal) {
                // For a sourcebill of "pm_purorderbill", both the bill id and each allocation row's
                // allo_souentryid value are collected; these are later matched against srcbillentryid
                // of im_purinbill entries. Every other source goes to the manufacturing inbound
                // set by bill id.
                String sourcebill = billDyc.getString("sourcebill.id");
                // Every in-progress bill is compensated on the production order side, whatever its
                // source.
                needRollBackIds4Pro.add(id);
                if("pm_purorderbill".equalsIgnoreCase(sourcebill)) {
                	needRollBackIds4Purinbill.add(id);
                	DynamicObjectCollection allo_entries = billDyc.getDynamicObjectCollection("allo_entry");
                	for(DynamicObject allo_entry : allo_entries) {
                		needRollBackIds4Purinbill.add(allo_entry.get("allo_souentryid"));
                	}
                }else {
                	needRollBackIds4Manuinbill.add(id);
                }
            }else {
                // 将状态改为正在处理
                billDyc.set("indeal", "1");
            }
        }
        //补偿的单据
        if(!needRollBackIds4Pro.isEmpty()) {
        	// dirdel=true is passed as a parameter to every deleteAllDownLink call made for
        	// compensation here.
        	HashMap<String, String> params = new HashMap<>(16);
        	params.put("dirdel", "true");
        	rollBackBill("im_mdc_mftproorder", needRollBackIds4Pro, params);
        	//补偿制造入库
        	if(!needRollBackIds4Manuinbill.isEmpty()) {
        		rollBackBill("im_mdc_mftmanuinbill", needRollBackIds4Manuinbill, params);
        	}
        	//补偿采购入库
        	if(!needRollBackIds4Purinbill.isEmpty()) {
        		Set<Long> targetBillIds = new HashSet<>(needRollBackIds4Purinbill.size());
        		// Purchase inbound bills are found through entry srcbillentryid here, not through
        		// the bizsource fields that rollBackBill uses.
        		DataSet ds = QueryServiceHelper.queryDataSet("query-targetbill", "im_purinbill", "id", new QFilter("billentry.srcbillentryid", "in", needRollBackIds4Purinbill).toArray(), null, -1);
        		// The DataSet is closed in finally, so the cursor is released even when reading a
        		// row throws.
        		try {
        			for(Row row : ds) {
        				targetBillIds.add(row.getLong("id"));
        			}
        		}finally {
        			if (ds != null) {
        				ds.close();
        			}
        		}
        		if(!targetBillIds.isEmpty()) {
        			// Runs only when at least one purchase inbound bill matched; otherwise no call
        			// is made.
        			BotpLinkBillDealHelper.deleteAllDownLink(true, true, "im_purinbill", targetBillIds.toArray(new Long[0]), null, params);
        		}
        	}
        }
        // 保存
        SaveServiceHelper.save(billDycs);
	}
	
	/**
	 * Finds bills of entityName whose entries carry a bizsource bill id from needRollBackIds and
	 * the handover bill type. These are the bizsource fields that dealPushSuccessReportBill and
	 * the production-order loop set on every generated row. The matching ids, deduplicated by the
	 * set, go to deleteAllDownLink; nothing is called when none match.
	 */
	private void rollBackBill(String entityName, Set<Object> needRollBackIds, HashMap<String, String> params) {

		Set<Long> targetBillIds = new HashSet<>(needRollBackIds.size());
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("billentry.bizsourcebillid", "in", needRollBackIds));
		// The field name is spelled "bizsourcebilltypee" both here and where generated rows set
		// it, so the filter matches what this class writes.
		qFilters.add(new QFilter("billentry.bizsourcebilltypee", "=", "pom_directdelbill"));
		DataSet ds = QueryServiceHelper.queryDataSet("query-targetbill", entityName, "id", qFilters.toArray(new QFilter[0]), null, -1);
		try {
			for(Row row : ds) {        		
				targetBillIds.add(row.getLong("id"));
			}
		}finally {
			if (ds != null) {
				ds.close();
			}
		}
		if(!targetBillIds.isEmpty()) {
			BotpLinkBillDealHelper.deleteAllDownLink(true, true, entityName, targetBillIds.toArray(new Long[0]), null, params);
		}
	}


	/**
	 * Drives one batch. It collects the data, then runs the process report, production order
	 * report and purchase order branches, then production orders. Next it writes link rows,
	 * reverts downstream bills of failed handover bills, and on normal completion writes status
	 * and downstream ids back. Any exception reverts everything generated in the batch and is
	 * rethrown. Row-level errors are thrown as one message after the write-back has been saved.
	 */
	private void doBeforeExecuteOperationTransaction(DynamicObject[] bills) {
		boolean isSuccess = true;
		// 1、定义变量
		// 参数初始化默认大小，减少扩容带来的性能消耗
		int initSize = bills.length;
		//针对单据执行成功或者失败情况进行不同补偿操作
		Set<Object> hasSuccessIds = new HashSet<>(initSize);
		// Both sets hold handover bill ids, and one bill may end up in both. Final success
		// requires presence in hasSuccessIds and absence from hasFailIds.
		Set<Object> hasFailIds = new HashSet<>(initSize);
		// 补偿导致重置直接交接单，重新开始处理直接交接的单据(仅使用在最后环节)
		Set<Object> rollBackFailDelIds = new HashSet<>(initSize);
		// These three sets receive ids of generated downstream bills whose revert failed. A
		// handover bill linked to one of them gets status B, and the surviving ids are still
		// written back.
		Set<Object> rollBackFailManuinIds = new HashSet<>(initSize);
		Set<Object> rollBackFailProIds = new HashSet<>(initSize);
		Set<Object> rollBackFailPurinIds = new HashSet<>(initSize);
		//记录生成成功的下游单据
		Set<Long> needPushProIds = new HashSet<>(initSize);
		// Ids of generated bills that passed audit and are kept. Link rows and the final
		// write-back only consider ids in these sets, and failed handover bills have theirs
		// removed again.
		Set<Object> mftmanuinbillIds = new HashSet<>(initSize);
		Set<Object> purinbillIds = new HashSet<>(initSize);
		Set<Object> mftproorderIds = new HashSet<>(initSize);
		// Allocation row ids whose proorderentryid is zero; only these are mapped for production
		// order generation.
		Set<Long> needPushProAlloEntryIds = new HashSet<>(initSize);
		//对应分配明细存储错误信息
		Map<Object, String> alloEntryIdAndErrMsg = new HashMap<>(initSize);
		//记录序号和分配明细的关系记录
		Map<Object, Integer> alloEntryIdAndSeq = new HashMap<>( initSize);
		Map<Object, Object> alloEntryIdAndId = new HashMap<>( initSize);
		Map<Object, String> idAndBillNo = new HashMap<>( initSize);
		//来源分录id和来源分录的映射
		Map<Object, DynamicObject> mapping = new HashMap<>(16);
		//来源分录id和来源分录序号映射
		Map<Object, Integer> seqMapping = new HashMap<>(16);
		// 分配明细和操作对象
		Map<Object, DirDelOp> alloEntryIdAndDirDelOp = new HashMap<>();
		// **2、按照顺序，组装需要的数据**
		// *** 来源单据和分配明细的映射Map **
		collectMapping(bills,mapping,seqMapping);
		// 生息单
		List<DirDelOp> processReports = new ArrayList<>(16);
		// 采购订单
		List<DirDelOp> pmPurOrders = new ArrayList<>(16);
		// 生产订单报工单
		List<DirDelOp> orderReportOrders = new ArrayList<>(16);
		//直接交接单集合
		List<DirdelBill> dirdelBills = new ArrayList<>(16);

		// Key "<entity>-<generated bill id>" maps to an allocation row id. When several rows share
		// one generated bill, the last written wins, so a failed revert is logged against that
		// row.
		Map<String,Object> targetNameAndAlloEntryId = new HashMap<>(16);
		//生息单:用以下推制造入库单，若制造入库单审核成功，其中源头(直接交接单)单据审核成功。若失败，其中源头(直接交接单)单据为失败
		//采购订单：用以下推采购入库单
		//生产订单报工单：用以下推制造入库单，若制造入库单审核成功，其中源头(直接交接单)单据审核成功。若失败，其中源头(直接交接单)单据为失败
		collectInformation(bills,mapping,seqMapping,processReports,pmPurOrders,orderReportOrders,dirdelBills,needPushProIds, needPushProAlloEntryIds, alloEntryIdAndSeq, alloEntryIdAndId,idAndBillNo);
		// Collectors.toMap throws IllegalStateException on duplicate keys, so each handover bill
		// may appear only once in a batch.
		Map<Object,DirdelBill> billMapping = dirdelBills.stream().collect(Collectors.toMap(DirdelBill::getId,t->t));

		// processReports 结果集的第二个条目
		Map<Object,Set<DirDelOp>> entryMapping = queryReportSubEntry(processReports);
		// 记录第二条目的对应的信息，用以目标单据的赋值
		Map<Object,Set<DirDelOp>> subEntryMapping = getSubEntryIdMapping(processReports);
		// Ids of generated bills to revert. They are filled from the *GenAndAudit return values
		// and, in the link loop, with all bills belonging to failed handover bills.
		Set<Object> needRollbackIms = new HashSet<>( 16);
		Set<Object> needRowBackStocks = new HashSet<>( 16);
		Set<Object> needRollbackPms = new HashSet<>( 16);
		// 自动下推，自动审核保存
		try {
			// ********* 上面只是先收集所需要的数据，下面才做具体的处理 *******
			// ********** 生息单流转过程   ********
			if(!processReports.isEmpty()) {
				// Manufacturing inbound bills from process reports: build push arguments, push,
				// record push errors, rebuild the targets per allocation row, then save, submit
				// and audit them.
				PushArgs pushArgs = pushReport(processReports);
				//下推制造入库单
				ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
				// Errors are matched through the sumentry id, because entryMapping is keyed by
				// sou_entryId. Each matched row is marked failed and then skipped by
				// dealPushSuccessReportBill.
				reportPushErrorDeal(billMapping, entryMapping, pushResult,hasFailIds,alloEntryIdAndErrMsg);
				MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
				// Target entries are matched by srcbillentryid against subEntryMapping, which is
				// keyed by the sub-entry id found in queryReportSubEntry. Pushed rows whose source
				// is another row are skipped.
				Map<Long,Set<DirDelOp>> mftDirdelMapping = dealPushSuccessReportBill(billMapping, subEntryMapping, pushResult, targetMainType,alloEntryIdAndErrMsg,targetNameAndAlloEntryId);
				List<DynamicObject> entitys = dirdelBills.stream().map(DirdelBill::getSouResult).filter(Objects::nonNull).collect(Collectors.toList());
				// Receives ids of generated bills that did not get through audit. This assignment
				// replaces the initially empty set.
				needRollbackIms= reportGenAndAudit(mftDirdelMapping, entitys,hasSuccessIds,hasFailIds,alloEntryIdAndErrMsg,mftmanuinbillIds);
			}
			logger.info("needRollbackIms:"+needRollbackIms);
			//生产订单报工单
			if(!orderReportOrders.isEmpty()) {
				// Manufacturing inbound bills from production order reports. Here the sou_entryId
				// mapping serves for both error matching and target row matching, since no
				// sub-entry is involved.
				PushArgs pushArgs = pushOrderReport(orderReportOrders);
				//下推制造入库单
				ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
				Map<Object,Set<DirDelOp>> orderEntryMapping = getOrderEntryMapping(orderReportOrders);
				reportPushErrorDeal(billMapping, orderEntryMapping, pushResult,hasFailIds,alloEntryIdAndErrMsg);
				MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
				Map<Long,Set<DirDelOp>> mftDirdelMapping = dealPushSuccessReportBill(billMapping, orderEntryMapping, pushResult, targetMainType,alloEntryIdAndErrMsg,targetNameAndAlloEntryId);
				// Only the inbound bills built in this branch are saved here; those of the process
				// report branch are already audited.
				List<DynamicObject> entitys = dirdelBills.stream().map(DirdelBill::getSouResult).filter(Objects::nonNull).filter(k -> mftDirdelMapping.containsKey(k.getLong("id"))).collect(Collectors.toList());
				// addAll keeps ids already collected by the process report branch.
				needRollbackIms.addAll(reportGenAndAudit(mftDirdelMapping, entitys,hasSuccessIds,hasFailIds,alloEntryIdAndErrMsg,mftmanuinbillIds));
			}
			// 采购订单
			if(!pmPurOrders.isEmpty()) {
				PushArgs pushArg = getOrderPushArgs(pmPurOrders);
 				// Built before the push because both error handling and row matching look up
 				// pushed rows by purchase order entry id.
 				Map<Object,Set<DirDelOp>> orderEntryMapping = getOrderEntryMapping(pmPurOrders);
				ConvertOperationResult orderPushResule = ConvertServiceHelper.push(pushArg);
				dealOrderPush(orderPushResule,orderEntryMapping,billMapping,hasFailIds,alloEntryIdAndErrMsg);
				Map<Long,Set<DirDelOp>> orderDirdelMapping = getOrderDirdelMapping(billMapping, orderEntryMapping, orderPushResule,alloEntryIdAndErrMsg,targetNameAndAlloEntryId);
				Set<DynamicObject> orders = new HashSet<>(16);
				for(DirdelBill dirdelBill : dirdelBills) {
					Set<DynamicObject> orderResult = dirdelBill.getOrderResult();
					if(Objects.nonNull(orderResult)) {
						orders.addAll(orderResult);
					}
				}
  				// Returns purchase inbound ids that did not pass audit; audited ones go into
  				// purinbillIds.
  				needRollbackPms = orderGenAndAudit(orderDirdelMapping,orders,hasSuccessIds,hasFailIds,alloEntryIdAndErrMsg,purinbillIds);
			}
			logger.info("needRollbackPms:"+needRollbackPms);
			// Production order stage. It runs after the inbound stages because it reads the owner
			// values they put into each DirDelOp's properties, and skips rows they marked as
			// failed.
			List<DirdelBill> needPushStockBill = new ArrayList<>(16);
			// 下推物料(生产订单)
			collectNeedPushStockBill(dirdelBills, needPushStockBill,needPushProIds);
			Map<Object,Set<DirDelOp>> stockEntryMapping= new HashMap<>(16);
			Map<Object,DirdelBill> dirdelBillMap = needPushStockBill.stream().collect(Collectors.toMap(DirdelBill::getId, t->t));
			Set<DirDelOp> needPushAllo = new HashSet<>(16);
			//下推的单据和分配明细
			mergeStockInformation(needPushStockBill, stockEntryMapping, needPushAllo,needPushProAlloEntryIds);
			ConvertOperationResult stockPushResule = ConvertServiceHelper.push(getPushArgs(needPushAllo));
			//错误处理
			anaylsePushResult(stockEntryMapping, dirdelBillMap, stockPushResule,hasFailIds,alloEntryIdAndErrMsg);

			MainEntityType targetOrderMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftproorder");
			List<DynamicObject> dyns = stockPushResule.loadTargetDataObjects(BusinessDataReader::loadRefence, targetOrderMainType);
			Map<Long,Set<DirDelOp>> proDirdelMapping =new HashMap<>();
			for(DynamicObject dyn : dyns) {
				// 删除原有物料条目，填充新的数据
				DynamicObject clone = (DynamicObject) OrmUtils.clone(dyn, false, true);
				clone.getDynamicObjectCollection("billentry").clear();
				DynamicObjectCollection billentries = dyn.getDynamicObjectCollection("billentry");
				for(int i = 0 ; i < billentries.size();i++){
					DynamicObject billentry = billentries.get(i);
					Long srcbillentryid = billentry.getLong("srcbillentryid");
					// stockEntryMapping is keyed by the pom_mftstock stockentry id, which the push
					// stores as srcbillentryid on each target row.
					Set<DirDelOp> dirDelOps = stockEntryMapping.get(srcbillentryid);
					// 找不到分录对应的操作对象时跳过
					if(Objects.isNull(dirDelOps)){
						continue;
					}
					for(DirDelOp dirDelOp : dirDelOps){
						Object dirdelBillId = dirDelOp.getDirdelBillId();
						DirdelBill dirdelBill = dirdelBillMap.get(dirdelBillId);
						// 如果异常信息存在着，则证明上游单据并没有生单成功
						if(Objects.isNull(dirdelBill) || alloEntryIdAndErrMsg.containsKey(dirDelOp.getAlloEntryId())){
							continue;
						}
						DynamicObject souResult = null;
						Map<Long, DynamicObject> stockSplitCool = dirdelBill.getStockSplitCool();
						// One generated production order per handover bill and pushed source row,
						// with one entry row per allocation row; quantities are not summed.
						// Example: rows of 4 and 6 on the same stockentry give one bill with two
						// rows, of base quantity 4 and 6.
						if(stockSplitCool.containsKey(srcbillentryid)) {
							souResult = stockSplitCool.get(srcbillentryid);
						}
						// 针对生产引入该分配明细是第一次生单
						if(Objects.isNull(souResult)){
							souResult = (DynamicObject) OrmUtils.clone(clone, false,true);
							dirdelBill.addStockResult(souResult,srcbillentryid);
							// The id is set before saving so it can key proDirdelMapping and the
							// link rows; save keeps it.
							long genId = ID.genLongId();
							souResult.set("id",genId);
						}
						DynamicObjectCollection  tarBillEntry = souResult.getDynamicObjectCollection("billentry");
						long genEntryId = ID.genLongId();
						DynamicObject row = (DynamicObject) OrmUtils.clone(billentry, false,true);
						row.set("id", genEntryId);
						tarBillEntry.add(row);
						Map<String, Object> properties = dirDelOp.getProperties();
						// 分配明细已将数量设置为入库数量，此处直接赋值即可
						row.set("baseqty", properties.get("allo_allobaseqty"));
						row.set("qty",
								UnitConvertHelper.calculateNewQty(
										row.getBigDecimal("baseqty"),
										(Long)row.getDynamicObject("unit").getPkValue(),
										(Long)row.getDynamicObject("baseunit").getPkValue(),
										(Long)row.getDynamicObject("material").getDynamicObject("masterid").getPkValue(),
										new StringBuilder()));
						// 公共信息
						row.set("warehouse",properties.get("sou_warehouse"));
						row.set("location",properties.get("sou_location"));
						row.set("auxpty",properties.get("sou_auxproperty"));
						row.set("lotnumber",properties.get("sou_batchno"));
						row.set("lot",properties.get("sou_lot"));
						row.set("producedate",properties.get("sou_prodate"));
						row.set("expirydate",properties.get("sou_expiredate"));
						// These bizsource fields tie the row to this handover bill and allocation
						// row. rollBackBill finds generated bills through them. Here
						// bizsourceentryid is the allocation row id, while manufacturing inbound
						// rows use the sou_entry row id.
						row.set("bizsourcebilltypee_id","pom_directdelbill");
						row.set("bizsourcenumber",dirdelBill.getBillno());
						row.set("bizsourcebillid",dirdelBill.getId());
						row.set("bizsourceentryid",dirDelOp.getAlloEntryId());
						row.set("bizsourceseq",dirDelOp.getAllEntrySeq());
						//进行关联关系建立
						dirDelOp.setBotp_tarbillid(souResult.getLong("id"));
						dirDelOp.setBotp_tarbillentryid(row.getLong("id"));

						// ownertype and owner are added to properties only when an inbound row was
						// built for this DirDelOp; otherwise both values are null.
						row.set("outownertype", properties.get("ownertype"));
						row.set("outowner", properties.get("owner"));
						Long souResultId = souResult.getLong("id");
						targetNameAndAlloEntryId.put("im_mdc_mftproorder"+"-"+souResultId,dirDelOp.getAlloEntryId());
						if(proDirdelMapping.containsKey(souResultId)) {
							proDirdelMapping.get(souResultId).add(dirDelOp);
						}else {
							Set<DirDelOp> dirdelops = new HashSet<>();
							dirdelops.add(dirDelOp);
							proDirdelMapping.put(souResultId, dirdelops);
						}
					}
				}
			}
			//生产订单
			List<DynamicObject> stocks = new ArrayList<>(16);
			// Gathers each handover bill's production orders; bills without any keep a null set
			// and are skipped.
			for(DirdelBill dirdelBill : dirdelBills) {
				Set<DynamicObject> stockResult = dirdelBill.getStockResult();
				if(Objects.nonNull(stockResult))
					stocks.addAll(stockResult);
			}
  			// Same save, submit and audit sequence; audited ids go into mftproorderIds, the rest
  			// come back for revert.
  			needRowBackStocks = stockGenAndAudit(proDirdelMapping, stocks,hasSuccessIds,hasFailIds,alloEntryIdAndErrMsg,mftproorderIds);

			//进行链路关系建立
			logger.info("needRowBackStocks:"+needRowBackStocks);
			logger.info("needRollbackIms:"+needRollbackIms);
			logger.info("needRollbackPms:"+needRollbackPms);
			// Each BotpLink names the target entity and entry followed by the source entity and
			// entry. The lists attached here are filled in the loop below and passed to
			// fixBotpLink together.
			BotpLink mftbotpLink = new BotpLink("im_mdc_mftmanuinbill", "billentry", "pom_directdelbill", "allo_entry");
			List<BotpLinkRow> botpLinks = new ArrayList<>(16);
			mftbotpLink.setEntryLinkRows(botpLinks);
			BotpLink probotpLink = new BotpLink("im_mdc_mftproorder", "billentry", "pom_directdelbill", "allo_entry");
			List<BotpLinkRow> proBotpLinks = new ArrayList<>(16);
			probotpLink.setEntryLinkRows(proBotpLinks);
			BotpLink pmBotpLink = new BotpLink("im_purinbill", "billentry", "pom_directdelbill", "allo_entry");
			List<BotpLinkRow> pmBotpLinks = new ArrayList<BotpLinkRow>(16);
			pmBotpLink.setEntryLinkRows(pmBotpLinks);
			for(DirdelBill dirdelBill : dirdelBills){
				Object id = dirdelBill.getId();
				DynamicObject souResult = dirdelBill.getSouResult();
				List<DirDelOp> dirDelOps = dirdelBill.getDirDelOps();
				Set<DynamicObject> stockResult = dirdelBill.getStockResult();
				Set<DynamicObject> orderResult = dirdelBill.getOrderResult();

				for(DirDelOp dirDelOp : dirDelOps){
					// souResult is non-null only when a manufacturing inbound bill was built for
					// this handover bill.
					if(Objects.nonNull(souResult)) {
						Object botp_billid = dirDelOp.getBotp_billid();
						// Only audited, kept bills get link rows. The sequence passed is
						// allEntrySeq + 1, with allEntrySeq already 1-based.
						if(mftmanuinbillIds.contains(botp_billid)){
							BotpLinkRow mftLinkRow = new BotpLinkRow();
							mftLinkRow.setTid((Long) dirDelOp.getBotp_billentryid());
							mftLinkRow.setTbillId((Long) dirDelOp.getBotp_billid());
							mftLinkRow.setSid((Long) dirDelOp.getAlloEntryId());
							mftLinkRow.setSbillId((Long) dirDelOp.getDirdelBillId());
							mftLinkRow.setSeq(dirDelOp.getAllEntrySeq()+1);
							botpLinks.add(mftLinkRow);
						}
						//需要回滚的单据
						if(hasFailIds.contains(id)){
							// 直接交接单失败，回滚其已生成的下游单据
							needRollbackIms.add(botp_billid);
							mftmanuinbillIds.remove(botp_billid);
						}
					}
					if(Objects.nonNull(stockResult)) {
						// Production orders are tracked in the botp_tarbill fields, apart from the
						// inbound bills.
						Object botp_tarbillid = dirDelOp.getBotp_tarbillid();
						if(mftproorderIds.contains(botp_tarbillid)){
							BotpLinkRow proLinkRow = new BotpLinkRow();
							proLinkRow.setTid((Long) dirDelOp.getBotp_tarbillentryid());
							proLinkRow.setTbillId((Long) dirDelOp.getBotp_tarbillid());
							proLinkRow.setSid((Long) dirDelOp.getAlloEntryId());
							proLinkRow.setSbillId((Long) dirDelOp.getDirdelBillId());
							proLinkRow.setSeq(dirDelOp.getAllEntrySeq()+1);
							proBotpLinks.add(proLinkRow);
						}
						if(hasFailIds.contains(id)){
							// 直接交接单失败，回滚其已生成的下游单据
							needRowBackStocks.add(botp_tarbillid);
							mftproorderIds.remove(botp_tarbillid);
						}
					}
					if(Objects.nonNull(orderResult)) {
						// Purchase inbound bills share the botp_billid fields with manufacturing
						// inbound bills; membership in purinbillIds tells them apart.
						Object botp_billid = dirDelOp.getBotp_billid();
						if(purinbillIds.contains(botp_billid)){
							BotpLinkRow pmLinkRow = new BotpLinkRow();
							pmLinkRow.setTid((Long) dirDelOp.getBotp_billentryid());
							pmLinkRow.setTbillId((Long) dirDelOp.getBotp_billid());
							pmLinkRow.setSid((Long) dirDelOp.getAlloEntryId());
							pmLinkRow.setSbillId((Long) dirDelOp.getDirdelBillId());
							pmLinkRow.setSeq(dirDelOp.getAllEntrySeq()+1);
							pmBotpLinks.add(pmLinkRow);
						}
						if(hasFailIds.contains(id)){
							// 直接交接单失败，回滚其已生成的下游单据
							needRollbackPms.add(botp_billid);
							purinbillIds.remove(botp_billid);
						}
					}
				}
			}
			// Link rows for all three target types are fixed in one call, before any revert runs.
			SimpleBotpLinkFixUtils.fixBotpLink(Arrays.asList(mftbotpLink,probotpLink,pmBotpLink),true);
			//进行补偿
			rollBackDownBills("im_mdc_mftmanuinbill",needRollbackIms,rollBackFailManuinIds,targetNameAndAlloEntryId,alloEntryIdAndSeq,alloEntryIdAndId,idAndBillNo);
			rollBackDownBills("im_mdc_mftproorder",needRowBackStocks,rollBackFailProIds,targetNameAndAlloEntryId,alloEntryIdAndSeq,alloEntryIdAndId,idAndBillNo);
			rollBackDownBills("im_purinbill",needRollbackPms,rollBackFailPurinIds,targetNameAndAlloEntryId,alloEntryIdAndSeq,alloEntryIdAndId,idAndBillNo);
		}catch (Exception e){
			isSuccess = false;
			//全补偿
			HashMap<String, String> params = new HashMap<>(16);
			params.put("dirdel","true");
			//回滚生产订单
			needRowBackStocks.addAll(mftproorderIds);
			// toArray(new Long[0]) requires every element to be a Long; entries come from entity
			// ids and getSuccessPkIds.
			BotpLinkBillDealHelper.deleteAllDownLink(true, true, "im_mdc_mftproorder", needRowBackStocks.toArray(new Long[0]), null, params);
			//回滚制造入库单
			needRollbackIms.addAll(mftmanuinbillIds);
			BotpLinkBillDealHelper.deleteAllDownLink(true, true, "im_mdc_mftmanuinbill", needRollbackIms.toArray(new Long[0]), null, params);
			//回滚采购入库单
			needRollbackPms.addAll(purinbillIds);
			BotpLinkBillDealHelper.deleteAllDownLink(true, true, "im_purinbill", needRollbackPms.toArray(new Long[0]), null, params);
			// The stack trace text becomes the message of the rethrown exception.
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
		}finally {
			// 仅在处理未出现异常时回写直接交接单
			if(isSuccess){
				//data中的完成状态、完成原因、状态
				for(DirdelBill dirdelBill : dirdelBills){
					Object id = dirdelBill.getId();
					List<DirDelOp> dirDelOps = dirdelBill.getDirDelOps();
					for (DirDelOp dirDelOp : dirDelOps) {
						alloEntryIdAndDirDelOp.put(dirDelOp.getAlloEntryId(),dirDelOp);
						if(hasFailIds.contains(id)){
							Object botp_billid = dirDelOp.getBotp_billid();
							Object botp_tarbillid = dirDelOp.getBotp_tarbillid();
							// A failed handover bill whose downstream revert also failed still has
							// downstream bills, so it is marked for status B.
							if(rollBackFailProIds.contains(botp_tarbillid) || rollBackFailManuinIds.contains(botp_billid) || rollBackFailPurinIds.contains(botp_billid)){
								rollBackFailDelIds.add(id);
							}
						}
					}
				}
  				for(DynamicObject bill : bills){
					Object id = bill.getPkValue();
					// indeal is cleared for every bill in the batch, whatever its outcome.
					bill.set("indeal","0");
					if(rollBackFailDelIds.contains(id)){
						bill.set("directdeltstatus","B");
					}else{
						// Completion needs at least one audited downstream bill and no failure. A
						// bill with nothing generated keeps its status apart from indeal.
						if (hasSuccessIds.contains(id) && !hasFailIds.contains(id)){
							bill.set("directdeltstatus","C");
							bill.set("complete","1");
							bill.set("billstatus","C");
						}
					}
					// Write-back covers kept bills and bills left with unrevertable downstream
					// bills, so each allocation row points to the downstream bill that still
					// exists.
					if(hasSuccessIds.contains(id) || rollBackFailDelIds.contains(id)){
						DynamicObjectCollection allo_entries = bill.getDynamicObjectCollection("allo_entry");
						for (DynamicObject allo_entry : allo_entries) {
							Object allo_entryPk = allo_entry.getPkValue();
							DirDelOp dirDelOp = alloEntryIdAndDirDelOp.get(allo_entryPk);
							if(dirDelOp == null){
								continue;
							}
							Object botp_tarbillid = dirDelOp.getBotp_tarbillid();
							if(mftproorderIds.contains(botp_tarbillid) || rollBackFailProIds.contains(botp_tarbillid)){
								allo_entry.set("proorderid",botp_tarbillid);
								allo_entry.set("proorderentryid",dirDelOp.getBotp_tarbillentryid());
							}
							Object botp_billid = dirDelOp.getBotp_billid();
							if(mftmanuinbillIds.contains(botp_billid) || rollBackFailManuinIds.contains(botp_billid)){
								allo_entry.set("manuinbillid",botp_billid);
								allo_entry.set("manuinbillentryid",dirDelOp.getBotp_billentryid());
							}
							if(purinbillIds.contains(botp_billid) || rollBackFailPurinIds.contains(botp_billid)){
								allo_entry.set("purinbillid",botp_billid);
								allo_entry.set("purinbillentryid",dirDelOp.getBotp_billentryid());
							}
						}
					}
				}
 				// Saved before the error message below is thrown, so status and write-back persist
 				// even when the operation then reports errors.
 				SaveServiceHelper.save(bills);
			}
		}
		// Reached only after a normal run; any row-level error, even for a bill that partly
		// succeeded, fails the operation with all messages.
		if(isSuccess && !alloEntryIdAndErrMsg.isEmpty()){
			StringBuilder errorMsg = new StringBuilder();
			saveErrorLog(alloEntryIdAndErrMsg,alloEntryIdAndSeq,alloEntryIdAndId,idAndBillNo,errorMsg);
			// Strips the literal text "null" that String.format produces for a missing bill number
			// or position; it also removes "null" inside error text.
			String errorMsgStr = errorMsg.toString().replaceAll("null","");
			throw new KDBizException(errorMsgStr);
		}
	}

	/**
	 * Reverts generated bills by status. A (saved) is deleted directly; C is unaudited and B
	 * unsubmitted, and only their successes are deleted. Ids failing any step go into
	 * rollBackFailIds with messages collected by OperateUtil.genErrorMsgMap, and one
	 * pom_directsend_log record is saved per failed id. Ids in any other status are neither
	 * deleted nor logged.
	 */
	private void rollBackDownBills(String entityName, Set<Object> rollbackIds, Set<Object> rollBackFailIds, Map<String, Object> targetNameAndAlloEntryId, Map<Object, Integer> alloEntryIdAndSeq, Map<Object, Object> alloEntryIdAndId, Map<Object, String> idAndBillNo) {
		//分状态获取id
		if(!rollbackIds.isEmpty()){
			Map<String,Set<Object>> billstatusAndIds = new HashMap<>(rollbackIds.size());
			Map<Object,StringBuilder> idAndErrorMsg = new HashMap<>(rollbackIds.size());
			// One query per entity groups the ids by billstatus.
			DataSet ds = QueryServiceHelper.queryDataSet("query-" + entityName, entityName, "id,billstatus", new QFilter("id","in",rollbackIds).toArray(), null, -1);
			try {
				for(Row row : ds) {
					billstatusAndIds.computeIfAbsent(row.getString("billstatus"), fun -> new HashSet<>()).add(row.get("id"));
				}
			}finally {
				if (ds != null) {
					ds.close();
				}			
			}
			//执行补偿
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ignorewarn", String.valueOf(true));//忽略警告
			operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));//忽略交互提示
			operateOption.setVariableValue("ishasright", String.valueOf(true));
			operateOption.setVariableValue("ignoreValidation", String.valueOf(true));//忽略校验
			operateOption.setVariableValue("dirdel", String.valueOf(true));
			// 暂存状态的单据直接删除
			Set<Object> needDeleteIds = new HashSet<>();
			if(billstatusAndIds.containsKey("A")){
				needDeleteIds.addAll(billstatusAndIds.get("A"));
			}
			// 已审核的单据先反审核
			if(billstatusAndIds.containsKey("C")){
				// Only ids that unaudit reports as successful move on to delete.
				Set<Object> unauditIds = billstatusAndIds.get("C");
				OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", entityName, unauditIds.toArray(), operateOption);
				List<Object> successIds = operationResult.getSuccessPkIds();
				if(!operationResult.isSuccess()){
					// 反审核失败的单据id
					List<Long> cFailId= unauditIds.stream().filter(k -> !successIds.contains(k)).map(k -> (Long)k).collect(Collectors.toList());
					OperateUtil.genErrorMsgMap(operationResult, idAndErrorMsg);
					rollBackFailIds.addAll(cFailId);
				}
				needDeleteIds.addAll(successIds);
			}
			// 已提交的单据先撤销提交
			if(billstatusAndIds.containsKey("B")){
				// Same handling for submitted bills through unsubmit.
				Set<Object> unSubmitIds = billstatusAndIds.get("B");
				OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit", entityName, unSubmitIds.toArray(), operateOption);
				List<Object> successIds = operationResult.getSuccessPkIds();
				if(!operationResult.isSuccess()){
					// 撤回失败的单据id
					List<Long> cFailId= unSubmitIds.stream().filter(k -> !successIds.contains(k)).map(k -> (Long)k).collect(Collectors.toList());
					OperateUtil.genErrorMsgMap(operationResult, idAndErrorMsg);
					rollBackFailIds.addAll(cFailId);
				}
				needDeleteIds.addAll(successIds);
			}
			// 删除回退成功的单据
			if(!needDeleteIds.isEmpty()) {
				// Delete failures are added to rollBackFailIds in the same way as the earlier
				// steps.
				OperationResult operationResult = OperationServiceHelper.executeOperate("delete", entityName, needDeleteIds.toArray(), operateOption);
				List<Object> successIds = operationResult.getSuccessPkIds();
				if(!operationResult.isSuccess()){
					// 删除失败的单据id
					List<Long> cFailId= needDeleteIds.stream().filter(k -> !successIds.contains(k)).map(k -> (Long)k).collect(Collectors.toList());
					OperateUtil.genErrorMsgMap(operationResult, idAndErrorMsg);
					rollBackFailIds.addAll(cFailId);
				}
			}
			// Checks the caller's set, so ids added to it before this call would be logged as
			// well.
			if(!rollBackFailIds.isEmpty()) {
				List<DynamicObject> directdelLogs = new ArrayList<>(rollBackFailIds.size());
				Date date = new Date();
				Long userId = UserServiceHelper.getCurrentUserId();
				String userName = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user").getString("name");
				// opname holds the localized audit label, since the revert runs inside the audit
				// operation.
				String opName = ResManager.loadKDString("审核","PomDirDelAuditOp_1","mmc-pom-opplugin", new Object[0]);
				// 当下游补偿失败的情况下，收集失败原因记录到日志中
				for(Object rollBackFailId : rollBackFailIds) {
					DynamicObject directdelLog = BusinessDataServiceHelper.newDynamicObject("pom_directsend_log");
					// Uses the key format written during generation. Without a matching key, the
					// row id, bill id, number and position stay null in the log.
					Object alloentryid = targetNameAndAlloEntryId.get(entityName + "-" + rollBackFailId);
					Object id = alloEntryIdAndId.get(alloentryid);
					String directdelbillno = idAndBillNo.get(id);
					Integer seq = alloEntryIdAndSeq.get(alloentryid);
					directdelLog.set("username",userName);
					directdelLog.set("opname",opName);
					directdelLog.set("opdate",date);
					directdelLog.set("directdelbillid",id);
					directdelLog.set("directdelbillno",directdelbillno);
					directdelLog.set("alloentryid",alloentryid);
					directdelLog.set("entryseq",seq);
					directdelLog.set("optype","A");
					// opdesc is filled only when an error message was collected for that id.
					if(idAndErrorMsg.get(rollBackFailId) != null){
						directdelLog.set("opdesc",idAndErrorMsg.get(rollBackFailId).toString());
					}
					directdelLogs.add(directdelLog);
				}
				// 存储信息
				SaveServiceHelper.save(directdelLogs.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * Formats one localized line per failed allocation row with bill number, row position and
	 * reason, and appends them without a separator. HashMap order decides the order of the lines.
	 */
	private void saveErrorLog(Map<Object, String> alloEntryIdAndErrMsg, Map<Object, Integer> alloEntryIdAndSeq, Map<Object, Object> alloEntryIdAndId, Map<Object, String> idAndBillNo,StringBuilder errorMsg) {
		//错误中携带单据编号，分配明细序号
		Set<Map.Entry<Object, String>> entries = alloEntryIdAndErrMsg.entrySet();
		for(Map.Entry<Object, String> entry : entries){
			Object alloentryid = entry.getKey();
			Object id = alloEntryIdAndId.get(alloentryid);
			String directdelbillno = idAndBillNo.get(id);
			Integer seq = alloEntryIdAndSeq.get(alloentryid);
			errorMsg.append(String.format(ResManager.loadKDString("直送交接单：%1$s第%2$s行分配明细生成下游单据报错，报错原因是：%3$s", "PomDirDelAuditOp_0","mmc-pom-opplugin", new Object[0]),directdelbillno,seq,entry.getValue()));
		}

	}

	/**
	 * Push arguments from production order report sumentry rows to manufacturing inbound bills.
	 * One selected row is added per DirDelOp, so ops sharing a source row add it more than once.
	 */
	private PushArgs pushOrderReport(List<DirDelOp> orderReportOrders) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("pom_mftorderreport");
		pushArgs.setTargetEntityNumber("im_mdc_mftmanuinbill");
		pushArgs.setHasRight(false);
		//生产订单报工单到制造入库单
		String ruleId = "1114515031602500608";
		pushArgs.setRuleId(ruleId);
		// Conversion reports are requested because reportPushErrorDeal reads them to find failed
		// rows.
		pushArgs.setBuildConvReport(true);
		// 封装需要生单的单据信息
		List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(10);
		for(DirDelOp orderReportOrder : orderReportOrders) {
			ListSelectedRow srcBill = new ListSelectedRow(orderReportOrder.getSou_billid());
			srcBill.setEntryEntityKey("sumentry");
			srcBill.setEntryPrimaryKeyValue(orderReportOrder.getSou_entryId());
			needPushRows.add(srcBill);
		}
		pushArgs.setSelectedRows(needPushRows);
		return pushArgs;
	}

	/**
	 * Treats a source bill report as failed when its text lacks the localized no-exception string
	 * or it has fail messages. The joined message is recorded on every DirDelOp mapped to any of
	 * its rows, and their handover bills are marked failed.
	 */
	private void anaylsePushResult(Map<Object, Set<DirDelOp>> stockEntryMapping, Map<Object,DirdelBill> dirdelBillMap, ConvertOperationResult stockPushResule,Set<Object> hasFailIds,Map<Object,String> alloEntryIdAndErrMsg) {
		// 收集下推报告中的错误信息，记录到对应的分配明细
		for(SourceBillReport billReport : stockPushResule.getBillReports()){
			String billReportMsg = billReport.toString();
			List<String> failMessages = billReport.getFailMessages();
			// Example: a report whose text contains the string and has no fail messages is skipped
			// entirely.
			boolean hasException = !billReportMsg.contains(getNotHaveExceptionStr());
			if(!hasException && failMessages.isEmpty()){
				continue;
			}
			StringBuilder errMsg = new StringBuilder();
			if(hasException) {
				errMsg.append(billReportMsg);
			}
			for(String failMessage : failMessages){
				errMsg.append(failMessage);
			}
			List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
			for(SourceRowReport linkEntityRowReport : linkEntityRowReports ){
				Object entryId = linkEntityRowReport.getEntryId();
				Set<DirDelOp> dirDelOps = stockEntryMapping.get(entryId);
				// Every DirDelOp sharing that stock row gets the same message.
				for(DirDelOp dirDelOp : dirDelOps){
					DirdelBill dirdelBill = dirdelBillMap.get(dirDelOp.getDirdelBillId());
					if(Objects.isNull(dirdelBill)){
						continue;
					}
					hasFailIds.add(dirDelOp.getDirdelBillId());
					alloEntryIdAndErrMsg.put(dirDelOp.getAlloEntryId(),errMsg.toString());
				}
			}
		}
	}

	/**
	 * Push arguments from pom_mftstock stockentry rows to production orders, built from tar_billid
	 * and tar_entryid of each DirDelOp.
	 */
	private PushArgs getPushArgs(Set<DirDelOp> needPushAllo) {
		PushArgs stockPushArgs = new PushArgs();
		stockPushArgs.setSourceEntityNumber("pom_mftstock");
		stockPushArgs.setTargetEntityNumber("im_mdc_mftproorder");
		stockPushArgs.setHasRight(false);
		String ruleId = "932403241491308544";
		stockPushArgs.setRuleId(ruleId);
		stockPushArgs.setBuildConvReport(true);
		// 封装需要生单的单据信息
		List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(10);
		for(DirDelOp dirDelOp : needPushAllo) {
			ListSelectedRow srcBill = new ListSelectedRow(dirDelOp.getTar_billid());
			srcBill.setEntryEntityKey("stockentry");
			srcBill.setEntryPrimaryKeyValue(dirDelOp.getTar_entryid());
			needPushRows.add(srcBill);
		}
		stockPushArgs.setSelectedRows(needPushRows);
		return stockPushArgs;
	}

	/**
	 * needPushAllo collects all DirDelOps of the given bills. stockEntryMapping groups only those
	 * whose allocation row lacks a production order, keyed by stockentry id; several allocation
	 * rows can share one stockentry.
	 */
	private void mergeStockInformation(List<DirdelBill> needPushStockBill, Map<Object,Set<DirDelOp>> stockEntryMapping,Set<DirDelOp> needPushAllo,Set<Long> needPushProAlloEntryIds) {
		for(DirdelBill dirdelBill : needPushStockBill) {
			List<DirDelOp> dirDelOps = dirdelBill.getDirDelOps();
			needPushAllo.addAll(dirDelOps);
			for (DirDelOp dirDelOp : dirDelOps){
				// The id is converted through its string form, so it matches the Long values
				// stored by collectInformation whatever numeric type the pk has.
				if(!needPushProAlloEntryIds.contains(Long.parseLong(dirDelOp.getAlloEntryId().toString()))){
					continue;
				}
				Object tar_entryid = dirDelOp.getTar_entryid();
				Set<DirDelOp> entryOps = stockEntryMapping.get(tar_entryid);
				if(Objects.isNull(entryOps)){
					entryOps = new HashSet<>(16);
					stockEntryMapping.put(tar_entryid,entryOps);
				}
				entryOps.add(dirDelOp);
			}
		}
	}

	/**
	 * Keeps the DirdelBills listed in needPushProIds. Those ids were stored as Long, so the lookup
	 * matches when the bill pk is a Long.
	 */
	private void collectNeedPushStockBill(List<DirdelBill> dirdelBills, List<DirdelBill> needPushStockBill, Set<Long> needPushProIds) {
		for(DirdelBill dirdelBill : dirdelBills) {
			if(needPushProIds.contains(dirdelBill.getId())) {
				needPushStockBill.add(dirdelBill);
			}
		}
	}

	/**
	 * Maps every sou_entry row id to the row and its 1-based position within its bill, across all
	 * bills of the batch.
	 */
	private void collectMapping(DynamicObject[] bills,Map<Object, DynamicObject> mapping,Map<Object, Integer> seqMapping) {
		for(DynamicObject bill : bills){
			DynamicObjectCollection souEntrys = bill.getDynamicObjectCollection("sou_entry");
			for(int i = 0 ; i < souEntrys.size(); i ++) {
				DynamicObject souEntry = souEntrys.get(i);
				Object pkValue = souEntry.getPkValue();
				seqMapping.put(pkValue,i+1);
				mapping.put(pkValue,souEntry);
			}
		}
	}
	/**
	 * Builds one DirdelBill per handover bill and one DirDelOp per allocation row still missing
	 * its inbound row. Each DirDelOp gets the source row values copied into properties and is
	 * sorted by sourcebill into one push list. The same pass fills the id, position and
	 * bill-number lookups and the production-order sets.
	 */
	private void collectInformation(DynamicObject[] bills,Map<Object, DynamicObject> mapping,Map<Object, Integer> seqMapping,
									List<DirDelOp> processReports,List<DirDelOp> pmPurOrders,List<DirDelOp> orderReportOrders,List<DirdelBill> dirdelBills,
									Set<Long> needPushProIds,Set<Long> needPushProAlloEntryIds,
									Map<Object, Integer> alloEntryIdAndSeq,Map<Object, Object> alloEntryIdAndId,Map<Object,String> idAndBillNo) {
		for(DynamicObject bill : bills) {
			DynamicObjectCollection allEntrys = bill.getDynamicObjectCollection("allo_entry");
			// The sourcebill pk is the entity name string that decides isNeedAdd and the target
			// list.
			String sourcebill = (String) bill.getDynamicObject("sourcebill").getPkValue();
			Object dirdelBillId = bill.getPkValue();
			String billNo = bill.getString("billno");
			idAndBillNo.put(dirdelBillId,billNo);
			DirdelBill dirdelBill = new DirdelBill(dirdelBillId,billNo);
			dirdelBills.add(dirdelBill);
			//分配明细的信息
			Object billtype = bill.get("billtype");
			ArrayList<DirDelOp> dirDelOps = new ArrayList<>(16);
			dirdelBill.setDirDelOps(dirDelOps);
			for(int i = 0 ; i < allEntrys.size() ; i++) {
				DynamicObject allEntry = allEntrys.get(i);
				Object allEntryPk = allEntry.getPkValue();
				alloEntryIdAndId.put(allEntryPk,dirdelBillId);
				alloEntryIdAndSeq.put(allEntryPk,i+1);
				// A zero proorderentryid puts the row up for production order generation. Only
				// rows that also pass isNeedAdd get a DirDelOp, and only DirDelOps are pushed
				// later.
				if(Long.compare(allEntry.getLong("proorderentryid"),0) == 0) {
					needPushProIds.add(Long.parseLong(dirdelBillId.toString()));
					needPushProAlloEntryIds.add(Long.parseLong(allEntry.getPkValue().toString()));
				}
				if(isNeedAdd(allEntry,sourcebill)) {
					Object souBillId = allEntry.get("allo_soubillid");
					Object sou_entryId = allEntry.get("allo_souentryid");
					Object tarBillId = allEntry.get("allo_tarbillid");
					Object tarEntryId = allEntry.get("allo_tarentryid");
					Object dirdelEntryId = allEntry.getPkValue();
					Object souEntryId = allEntry.get("allo_sourceid");
					//生成直接交接操作对象
					DirDelOp  dirDelOp  = new DirDelOp(dirdelBillId, dirdelEntryId, souEntryId, sourcebill, souBillId, sou_entryId, tarBillId, tarEntryId);
					dirDelOp.setAlloEntryId(allEntry.getPkValue());
					dirDelOp.setAllEntrySeq(i+1);
					// allo_sourceid must match a sou_entry row id registered by collectMapping,
					// since the values below are read from the result without a null check.
					DynamicObject souEntry = mapping.get(souEntryId);
					Integer seq = seqMapping.get(souEntryId);
					Map<String,Object> properties = new HashMap<>(16);
					BigDecimal alloBaseQty = allEntry.getBigDecimal("allo_allobaseqty");
					DynamicObject wareHouse = souEntry.getDynamicObject("sou_warehouse");
					DynamicObject location = souEntry.getDynamicObject("sou_location");
					DynamicObject auxProperty = souEntry.getDynamicObject("sou_auxproperty");
					String batchNo = souEntry.getString("sou_batchno");
					DynamicObject lot = souEntry.getDynamicObject("sou_lot");
					Date prodate = souEntry.getDate("sou_prodate");
					Date expireDate = souEntry.getDate("sou_expiredate");
					// A missing base quantity becomes zero, so later additions and assignments
					// work with a number.
					properties.put("allo_allobaseqty",alloBaseQty==null? BigDecimal.ZERO:alloBaseQty);
					properties.put("sou_warehouse",wareHouse);
					properties.put("sou_location",location);
					properties.put("sou_auxproperty",auxProperty);
					properties.put("sou_batchno",batchNo);
					properties.put("sou_lot",lot);
					properties.put("sou_prodate",prodate);
					properties.put("sou_expiredate",expireDate);
					// SOU_SEQ is the source row's position, used as bizsourceseq on manufacturing
					// inbound rows.
					properties.put("SOU_SEQ",seq);
					properties.put("billtype",billtype);
					dirDelOp.setProperties(properties);
					// A sourcebill matching none of these still gets its DirDelOp in dirDelOps but
					// joins no push list.
					if(StringUtils.equals(sourcebill, "sfc_processreportbill")) {
						processReports.add(dirDelOp);
					}else if(StringUtils.equals(sourcebill, "pm_purorderbill")){
						pmPurOrders.add(dirDelOp);
					}else if(StringUtils.equals(sourcebill, "pom_mftorderreport")){
						orderReportOrders.add(dirDelOp);
					}
					dirDelOps.add(dirDelOp);
				}
			}
		}
	}

	/**
	 * Purchase order rows are pending while purinbillentryid is zero; all other sources check
	 * manuinbillentryid. A non-zero id means an earlier run wrote the downstream row back, so the
	 * row is not pushed again.
	 */
	private boolean isNeedAdd(DynamicObject allEntry, String sourcebill) {
		if(StringUtils.equals(sourcebill,"pm_purorderbill")){
			return Long.compare(allEntry.getLong("purinbillentryid"),0) == 0;
		}
		return Long.compare(allEntry.getLong("manuinbillentryid"),0) == 0;
	}

	/**
	 * Saves, submits and audits the production orders, each step getting only the previous step's
	 * successes. Failing ids at each step get messages through addErrorMsg. Example: three saved,
	 * two succeed, so one failing id is reported and two are submitted. Owners of audited bills
	 * are marked successful, audited ids are added to mftproorderIds, and the rest are returned
	 * for revert.
	 */
	private Set<Object> stockGenAndAudit(Map<Long,Set<DirDelOp>> mftDirdelMapping,List<DynamicObject> entitys,Set<Object> hasSuccessIds,Set<Object> hasFailIds,Map<Object,String> alloEntryIdAndErrMsg,Set<Object> mftproorderIds) {
		OperationResult result = null;//操作结果
		int needDealBillSize = entitys.size();
		Set<Object> allIds = new HashSet<>(entitys.size());
		for(DynamicObject entity : entitys) {
			// allIds covers every built bill; subtracting the audited ids at the end yields
			// everything that needs reverting.
			allIds.add(entity.get("id"));
		}
		List<Object> ids=new ArrayList<>(16);
		try {
			result = SaveServiceHelper.saveOperate("im_mdc_mftproorder",
					entitys.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			// An exception from the call is rethrown as KDBizException, which reaches the caller's
			// catch and triggers full compensation.
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		List<Object> successPkIds = result.getSuccessPkIds();
		// Failures are identified by a count comparison: all entity pks minus the successful ones.
		if(needDealBillSize != successPkIds.size()) {
			//获取失败的，以方便获取错误信息
			ids = entitys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, mftDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// The next step's expected count is the number of successes of this step.
		needDealBillSize = successPkIds.size();

		try {
			result = OperationServiceHelper.executeOperate("submit","im_mdc_mftproorder", successPkIds.toArray(new Object[0]),
					SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		// The previous success list becomes the candidate list, so after removeAll only the ids
		// that failed this step remain.
		ids = successPkIds;
		successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, mftDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// 需要再次进行赋值，为了效率，且为了保持之前的信息
		needDealBillSize = successPkIds.size();
		// 获取到所有操作成功的id
		try {
			result = OperationServiceHelper.executeOperate("audit","im_mdc_mftproorder", successPkIds.toArray(new Object[0]),
					SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		ids = successPkIds;
		successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, mftDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// 标记成功的信息
		for(Object successPkId: successPkIds){
			Set<DirDelOp> dirDelOps = mftDirdelMapping.get(successPkId);
			if(dirDelOps != null){
				for(DirDelOp dirDelOp : dirDelOps){
					hasSuccessIds.add(dirDelOp.getDirdelBillId());
				}
			}
		}
		mftproorderIds.addAll(successPkIds);
		allIds.removeAll(successPkIds);
		return allIds;
	}

	/**
	 * Rebuilds purchase inbound bills per handover bill. Rows from the same pushed bill go into
	 * one generated bill, and allocation rows on the same purchase order entry are summed into one
	 * row. Each DirDelOp is bound to its generated bill and row, its owner values are saved, and
	 * generated bill ids are mapped to their DirDelOps.
	 */
	private Map<Long,Set<DirDelOp>> getOrderDirdelMapping(Map<Object, DirdelBill> billMapping, Map<Object, Set<DirDelOp>> orderEntryMapping, ConvertOperationResult orderPushResule,Map<Object, String> alloEntryIdAndErrMsg,Map<String,Object> targetNameAndAlloEntryId) {
		MainEntityType targetOrderMainType = EntityMetadataCache.getDataEntityType("im_purinbill");
		List<DynamicObject> dyns = orderPushResule.loadTargetDataObjects(BusinessDataReader::loadRefence, targetOrderMainType);
		Map<Long,Set<DirDelOp>> mftDirdelMapping =new HashMap<>(16);
		for(DynamicObject dyn : dyns) {
			DynamicObject clone = (DynamicObject) OrmUtils.clone(dyn, false, true);
			clone.getDynamicObjectCollection("billentry").clear();
			DynamicObjectCollection billentries = dyn.getDynamicObjectCollection("billentry");
			// Source entry ids of all rows in this pushed bill, used to find a generated bill
			// already holding one of them.
			Set<Long> entryCols = billentries.stream().map(t ->t.getLong("srcbillentryid")).collect(Collectors.toSet());
			for(int i = 0 ; i < billentries.size();i++){
				DynamicObject billentry = billentries.get(i);
				Long srcbillentryid = billentry.getLong("srcbillentryid");
 				Set<DirDelOp> dirDelOps = orderEntryMapping.get(srcbillentryid);
				// 找不到分录对应的操作对象时跳过
				if(Objects.isNull(dirDelOps)){
					continue;
				}
				for(DirDelOp dirDelOp : dirDelOps){
					Object dirdelBillId = dirDelOp.getDirdelBillId();
					DirdelBill dirdelBill = billMapping.get(dirdelBillId);
					// 如果异常信息存在着，则证明上游单据并没有生单成功
					if(Objects.isNull(dirdelBill) || alloEntryIdAndErrMsg.containsKey(dirDelOp.getAlloEntryId())){
						continue;
					}
					DynamicObject souResult = null;
					// 同一张目标单据的分录合并到已生成的结果中，只累加数量
					Map<Long, DynamicObject> orderSplitCool = dirdelBill.getOrderSplitCool();
					// Reuses the handover bill's generated bill whose registered source entry
					// belongs to this pushed bill. addOrderResult registers only the entry that
					// created each bill, so that entry serves as its marker.
					for (Map.Entry<Long, DynamicObject> splitEntry : orderSplitCool.entrySet()) {
						if (entryCols.contains(splitEntry.getKey())) {
							souResult = splitEntry.getValue();
						}
					}
					if(orderSplitCool.containsKey(srcbillentryid)) {
						souResult = orderSplitCool.get(srcbillentryid);
					}
					// 针对该分配明细是第一次生单
					if(Objects.isNull(souResult)){
						// A new bill is created from the empty-entry template with a pre-assigned
						// id and registered under this source entry.
						souResult = (DynamicObject) OrmUtils.clone(clone, false,true);
						dirdelBill.addOrderResult(souResult,srcbillentryid);
						souResult.set("id",ID.genLongId());
					}
					DynamicObjectCollection  tarBillEntry = souResult.getDynamicObjectCollection("billentry");
					// toMap needs unique srcbillentryid values among the rows; rows are only added
					// when none exists for the entry, which keeps them unique.
					Map<Long, DynamicObject> srcMapping = tarBillEntry.stream().collect(Collectors.toMap(t -> t.getLong("srcbillentryid"), t -> t));
					DynamicObject row = srcMapping.get(srcbillentryid);
					Map<String, Object> properties = dirDelOp.getProperties();
					if(Objects.isNull(row)){
						long genEntryId = ID.genLongId();
						row = (DynamicObject) OrmUtils.clone(billentry, false,true);
						row.set("id", genEntryId);
						tarBillEntry.add(row);
						// 公共信息
						row.set("warehouse",properties.get("sou_warehouse"));
						row.set("location",properties.get("sou_location"));
						row.set("auxpty",properties.get("sou_auxproperty"));
						row.set("lotnumber",properties.get("sou_batchno"));
						row.set("lot",properties.get("sou_lot"));
						row.set("producedate",properties.get("sou_prodate"));
						row.set("expirydate",properties.get("sou_expiredate"));
						// A new row starts at zero so the addition below is the same for new and
						// reused rows.
						row.set("baseqty",BigDecimal.ZERO);
					}
					BigDecimal baseqty = row.getBigDecimal("baseqty");
					// Example: allocation rows of 2 and 3 on the same purchase order entry yield
					// one row with base quantity 5, and qty is recomputed from the total.
					BigDecimal totalBaseQty = baseqty.add((BigDecimal) properties.get("allo_allobaseqty"));
					row.set("baseqty",totalBaseQty);
					row.set("qty",
							UnitConvertHelper.calculateNewQty(
									row.getBigDecimal("baseqty"),
									(Long)row.getDynamicObject("unit").getPkValue(),
									(Long)row.getDynamicObject("baseunit").getPkValue(),
									(Long)row.getDynamicObject("material").getDynamicObject("masterid").getPkValue(),
									new StringBuilder()));

					//进行关联关系建立
					dirDelOp.setBotp_billid(souResult.getLong("id"));
					dirDelOp.setBotp_billentryid(row.getLong("id"));
					// Stored for the production order stage, which copies them to outownertype and
					// outowner.
					properties.put("ownertype",row.get("ownertype"));
					properties.put("owner",row.get("owner"));
					Long souResultId = souResult.getLong("id");
					// The last DirDelOp bound to this bill wins the key used for revert logs.
					targetNameAndAlloEntryId.put("im_purinbill"+"-"+souResultId,dirDelOp.getAlloEntryId());
					if(mftDirdelMapping.containsKey(souResultId)) {
						mftDirdelMapping.get(souResultId).add(dirDelOp);
					}else {
						Set<DirDelOp> dirdelops = new HashSet<>();
						dirdelops.add(dirDelOp);
						mftDirdelMapping.put(souResultId, dirdelops);
					}
				}
			}
		}
		return mftDirdelMapping;
	}

	/**
	 * Same report check as anaylsePushResult, applied to a map keyed by source entry id. It serves
	 * the purchase order push directly and both inbound pushes through reportPushErrorDeal.
	 */
	private void dealOrderPush(ConvertOperationResult orderPushResule, Map<Object, Set<DirDelOp>> orderEntryMapping, Map<Object, DirdelBill> billMapping, Set<Object> hasFailIds, Map<Object, String> alloEntryIdAndErrMsg) {
		for(SourceBillReport billReport : orderPushResule.getBillReports()){
			String billReportMsg = billReport.toString();
			List<String> failMessages = billReport.getFailMessages();
			boolean hasException = !billReportMsg.contains(getNotHaveExceptionStr());
			if(!hasException && failMessages.isEmpty()){
				continue;
			}
			StringBuilder errMsg = new StringBuilder();
			if(hasException) {
				errMsg.append(billReportMsg);
			}
			for(String failMessage : failMessages){
				errMsg.append(failMessage);
			}
			List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
			for(SourceRowReport linkEntityRowReport : linkEntityRowReports ){
				Object entryId = linkEntityRowReport.getEntryId();
				// The report's entry ids must be keys of orderEntryMapping, since the set is
				// iterated without a null check.
				Set<DirDelOp> dirDelOps = orderEntryMapping.get(entryId);
				for(DirDelOp dirDelOp : dirDelOps){
					DirdelBill dirdelBill = billMapping.get(dirDelOp.getDirdelBillId());
					if(Objects.isNull(dirdelBill)){
						continue;
					}
					hasFailIds.add(dirDelOp.getDirdelBillId());
					alloEntryIdAndErrMsg.put(dirDelOp.getAlloEntryId(),errMsg.toString());
				}
			}
		}
	}

	/**
	 * Groups DirDelOps by source entry id; several allocation rows can share one purchase order or
	 * report entry.
	 */
	private Map<Object,Set<DirDelOp>> getOrderEntryMapping(List<DirDelOp> dirDelOpList) {
		Map<Object,Set<DirDelOp>> orderEntryMapping = new HashMap<>(16);
		for(DirDelOp dirDelOp : dirDelOpList){
			Set<DirDelOp> dirDelOps = orderEntryMapping.get(dirDelOp.getSou_entryId());
			if(Objects.isNull(dirDelOps)){
				dirDelOps = new HashSet<>(16);
				dirDelOps.add(dirDelOp);
				orderEntryMapping.put(dirDelOp.getSou_entryId(),dirDelOps);
			}else{
				dirDelOps.add(dirDelOp);
			}
		}
		return orderEntryMapping;
	}


	/**
	 * Push arguments from purchase order billentry rows to purchase inbound bills, one selected
	 * row per DirDelOp.
	 */
	private PushArgs getOrderPushArgs(List<DirDelOp> pmPurOrders) {
		PushArgs pushArg = new PushArgs();
		pushArg.setSourceEntityNumber("pm_purorderbill");
		pushArg.setTargetEntityNumber("im_purinbill");
		pushArg.setHasRight(false);
		// Fixed conversion rule id used for this push.
		String ruleId = "565033700123759616";
		pushArg.setRuleId(ruleId);
		pushArg.setBuildConvReport(true);
		// 封装需要生单的单据信息
		List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(10);
		for(DirDelOp pmPurOrder : pmPurOrders) {
			ListSelectedRow srcBill = new ListSelectedRow(pmPurOrder.getSou_billid());
			srcBill.setEntryEntityKey("billentry");
			srcBill.setEntryPrimaryKeyValue(pmPurOrder.getSou_entryId());
			needPushRows.add(srcBill);
		}
		pushArg.setSelectedRows(needPushRows);
		return pushArg;
	}

	/**
	 * Same save, submit and audit sequence as stockGenAndAudit, for purchase inbound bills.
	 * Audited ids go into purinbillIds, and the ids of bills not audited are returned for revert.
	 */
	private Set<Object> orderGenAndAudit(Map<Long,Set<DirDelOp>> orderDirdelMapping,Set<DynamicObject> orders,Set<Object> hasSuccessIds,Set<Object> hasFailIds,Map<Object,String> alloEntryIdAndErrMsg,Set<Object> purinbillIds) {
		OperationResult result = null;//操作结果
		int needDealBillSize = orders.size();
		List<Object> ids=new ArrayList<>(16);
		Set<Object> allIds = new HashSet<>(orders.size());
		for(DynamicObject entity : orders) {
			allIds.add(entity.get("id"));
		}
		try {
			result = SaveServiceHelper.saveOperate("im_purinbill",
					orders.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		List<Object> successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//获取失败的，以方便获取错误信息
			ids = orders.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, orderDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// 需要再次进行赋值，为了效率，且为了保持之前的信息
		needDealBillSize = successPkIds.size();

		try {
			result = OperationServiceHelper.executeOperate("submit", "im_purinbill",
					successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		ids = successPkIds;
		successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, orderDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// 需要再次进行赋值，为了效率，且为了保持之前的信息
		needDealBillSize = successPkIds.size();
		// 获取到所有操作成功的id
		try {
			result = OperationServiceHelper.executeOperate("audit", "im_purinbill",
					successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		ids = successPkIds;
		successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, orderDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// 标记成功的信息
		for(Object successPkId: successPkIds){
			Set<DirDelOp> dirDelOps = orderDirdelMapping.get(successPkId);
			if(dirDelOps != null){
				for(DirDelOp dirDelOp : dirDelOps){
					hasSuccessIds.add(dirDelOp.getDirdelBillId());
				}
			}
		}
		purinbillIds.addAll(successPkIds);
		allIds.removeAll(successPkIds);
		return allIds;
	}

	// 制造入库单的保存、提交、审核
	private Set<Object> reportGenAndAudit(Map<Long,Set<DirDelOp>> mftDirdelMapping,List<DynamicObject> entitys,Set<Object> hasSuccessIds,Set<Object> hasFailIds,Map<Object,String> alloEntryIdAndErrMsg,Set<Object> mftmanuinbillIds) {
		OperationResult result = null;//操作结果
		int needDealBillSize = entitys.size();
		List<Object> ids=new ArrayList<>(16);
		Set<Object> allIds = new HashSet<>(entitys.size());
		for(DynamicObject entity : entitys) {
			allIds.add(entity.get("id"));
			BigDecimal qty = entity.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty");
		}
		try {
			result = SaveServiceHelper.saveOperate("im_mdc_mftmanuinbill",
					entitys.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		List<Object> successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//获取失败的，以方便获取错误信息
			ids = entitys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, mftDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// 需要再次进行赋值，为了效率，且为了保持之前的信息
		needDealBillSize = successPkIds.size();

		try {
			result = OperationServiceHelper.executeOperate("submit", "im_mdc_mftmanuinbill",
					successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		ids = successPkIds;
		successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, mftDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}
		// 需要再次进行赋值，为了效率，且为了保持之前的信息
		needDealBillSize = successPkIds.size();
		// 获取到所有操作成功的id
		try {
			result = OperationServiceHelper.executeOperate("audit", "im_mdc_mftmanuinbill",
					successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
		} catch (Exception ex) {
			throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		ids = successPkIds;
		successPkIds = result.getSuccessPkIds();
		if(needDealBillSize != successPkIds.size()) {
			//移除成功的，以便获取失败的,以提示错误
			ids.removeAll(successPkIds);
			addErrorMsg(result, mftDirdelMapping, ids,hasFailIds,alloEntryIdAndErrMsg);
		}

		// 标记成功的信息
		 successPkIds = result.getSuccessPkIds();
		for(Object successPkId: successPkIds){
			Set<DirDelOp> dirDelOps = mftDirdelMapping.get(successPkId);
			if(dirDelOps != null){
				for(DirDelOp dirDelOp : dirDelOps){
					hasSuccessIds.add(dirDelOp.getDirdelBillId());
				}
			}
		}
		mftmanuinbillIds.addAll(successPkIds);
		allIds.removeAll(successPkIds);
		return allIds;
	}

	// 根据下推结果组装制造入库单
	private Map<Long,Set<DirDelOp>> dealPushSuccessReportBill(Map<Object,DirdelBill> billMapping,Map<Object,Set<DirDelOp>> subEntryMapping, ConvertOperationResult pushResult, MainEntityType targetMainType, Map<Object, String> alloEntryIdAndErrMsg,Map<String,Object> targetNameAndAlloEntryId) {
		List<DynamicObject> dyns = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
		Map<Long,Set<DirDelOp>> mftDirdelMapping =new HashMap<>(16);
		for(DynamicObject dyn : dyns) {
			DynamicObject clone = (DynamicObject) OrmUtils.clone(dyn, false, true);
			clone.getDynamicObjectCollection("billentry").clear();
			DynamicObjectCollection billentries = dyn.getDynamicObjectCollection("billentry");
			for(DynamicObject billentry : billentries){
				Long srcbillentryid = billentry.getLong("srcbillentryid");
				Set<DirDelOp> dirDelOps = subEntryMapping.get(srcbillentryid);
				// 找不到分录对应的操作对象时跳过
				if(Objects.isNull(dirDelOps)){
					continue;
				}
 				for(DirDelOp dirDelOp : dirDelOps){
					Object dirdelBillId = dirDelOp.getDirdelBillId();
					DirdelBill dirdelBill = billMapping.get(dirdelBillId);
					// 如果异常信息存在着，则证明上游单据并没有生单成功
					if(Objects.isNull(dirdelBill) || alloEntryIdAndErrMsg.containsKey(dirDelOp.getAlloEntryId())){
						continue;
					}
					// souResult is shared by both inbound branches, so the production order report
					// branch adds rows to a bill begun by the process report branch.
					DynamicObject souResult = dirdelBill.getSouResult();
					if(Objects.isNull(souResult)){
						souResult = (DynamicObject) OrmUtils.clone(clone, false,true);
						dirdelBill.setSouResult(souResult);
						souResult.set("id",ID.genLongId());
					}
					Map<Long, DynamicObject> souSplitCool = dirdelBill.getSouSplitCool();
					// souSplitCool maps the source entry id to the row already built for it, which
					// lets later allocation rows add to that row's quantity.
					DynamicObject row = souSplitCool.get(srcbillentryid);
					Map<String, Object> properties = dirDelOp.getProperties();
					if(Objects.isNull(row)){
	 					DynamicObjectCollection  tarBillEntry = souResult.getDynamicObjectCollection("billentry");
	 					long genId = ID.genLongId();
						row = (DynamicObject) OrmUtils.clone(billentry, false,true);
						row.set("id", genId);
						tarBillEntry.add(row);
						// 公共信息
						row.set("warehouse",properties.get("sou_warehouse"));
						row.set("location",properties.get("sou_location"));
						row.set("auxpty",properties.get("sou_auxproperty"));
						row.set("lotnumber",properties.get("sou_batchno"));
						row.set("lot",properties.get("sou_lot"));
						row.set("producedate",properties.get("sou_prodate"));
						row.set("expirydate",properties.get("sou_expiredate"));
						row.set("bizsourcebilltypee_id","pom_directdelbill");
						row.set("bizsourcenumber",dirdelBill.getBillno());
						row.set("bizsourcebillid",dirdelBill.getId());
						// bizsourceentryid is the sou_entry row id here and bizsourceseq its
						// position, unlike production order rows, which use the allocation row.
						row.set("bizsourceentryid",dirDelOp.getSouEntryId());
						row.set("bizsourceseq",properties.get("SOU_SEQ"));
						row.set("baseqty",BigDecimal.ZERO);
 						souSplitCool.put(srcbillentryid,row);
					}
					// Owner values of the row are stored for the production order stage, also for
					// allocation rows merged into an existing row.
					properties.put("ownertype",row.get("ownertype"));
					properties.put("owner",row.get("owner"));
					BigDecimal souBaseQty = row.getBigDecimal("baseqty");
					// Example: allocation rows of 1.5 and 2.5 on one source entry give a base
					// quantity of 4.0, and qty is converted from that total.
					BigDecimal totalBaseQty = souBaseQty.add((BigDecimal) properties.get("allo_allobaseqty"));
					row.set("baseqty",totalBaseQty);
					row.set("qty",
							UnitConvertHelper.calculateNewQty(
									row.getBigDecimal("baseqty"),
									(Long)row.getDynamicObject("unit").getPkValue(),
									(Long)row.getDynamicObject("baseunit").getPkValue(),
									(Long)row.getDynamicObject("material").getDynamicObject("masterid").getPkValue(),
									new StringBuilder()));
					//进行关联关系建立
					dirDelOp.setBotp_billid(souResult.getLong("id"));
					dirDelOp.setBotp_billentryid(row.getLong("id"));
					Long souResultId = souResult.getLong("id");
					targetNameAndAlloEntryId.put("im_mdc_mftmanuinbill" + "-"+souResultId,dirDelOp.getAlloEntryId());
					if(mftDirdelMapping.containsKey(souResultId)) {
						mftDirdelMapping.get(souResultId).add(dirDelOp);
					}else {
						Set<DirDelOp> dirdelops = new HashSet<>();
						dirdelops.add(dirDelOp);
						mftDirdelMapping.put(souResultId, dirdelops);
					}
				}
			}
		}
		return mftDirdelMapping;
	}

	/**
	 * Push arguments from process report sumentry rows to manufacturing inbound bills, one
	 * selected row per DirDelOp.
	 */
	private PushArgs pushReport(List<DirDelOp> processReports) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("sfc_processreportbill");
		pushArgs.setTargetEntityNumber("im_mdc_mftmanuinbill");
		pushArgs.setHasRight(false);
		//生息单到制造入库单
		String ruleId = "981797755360005120";
		pushArgs.setRuleId(ruleId);
		pushArgs.setBuildConvReport(true);
		// 封装需要生单的单据信息
		List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(10);
		for(DirDelOp processReport : processReports) {
			ListSelectedRow srcBill = new ListSelectedRow(processReport.getSou_billid());
			srcBill.setEntryEntityKey("sumentry");
			srcBill.setEntryPrimaryKeyValue(processReport.getSou_entryId());
			needPushRows.add(srcBill);
		}
		pushArgs.setSelectedRows(needPushRows);
		return pushArgs;
	}

	/**
	 * Delegates to dealOrderPush, which handles any map from entry id to DirDelOps.
	 */
	private void reportPushErrorDeal(Map<Object,DirdelBill> billMapping,Map<Object,Set<DirDelOp>> entryMapping, ConvertOperationResult pushResult,Set<Object> hasFailIds,Map<Object,String> alloEntryIdAndErrMsg) {
		dealOrderPush(pushResult, entryMapping, billMapping, hasFailIds, alloEntryIdAndErrMsg);
	}

	/**
	 * Groups process report DirDelOps by the sub-entry id set in queryReportSubEntry. Ops without
	 * a qualifying sub-entry all share the null key.
	 */
	private Map<Object,Set<DirDelOp>> getSubEntryIdMapping(List<DirDelOp> processReports) {
		Map<Object,Set<DirDelOp>> subEntryMapping = new HashMap<>(16);
		for(DirDelOp processReport : processReports){
			Object sub_entryId = processReport.getSub_entryId();
			Set<DirDelOp> dirDelOps = subEntryMapping.get(sub_entryId);
			if(Objects.isNull(dirDelOps)){
				Set<DirDelOp> newOps = new HashSet<DirDelOp>(16);
				newOps.add(processReport);
				subEntryMapping.put(sub_entryId,newOps);
				continue;
			}
			dirDelOps.add(processReport);
		}
		return subEntryMapping;
	}
	//关联查询，过滤类型为物料的条目
	private Map<Object,Set<DirDelOp>> queryReportSubEntry(List<DirDelOp> processReports) {

		// Queries the sub-entries with matertype3 equal to "C" for the given sumentry rows and
		// stores each one's id on all DirDelOps of that sumentry. It returns the DirDelOps grouped
		// by sumentry id.
		Set<Object >sumEntryIds = processReports.stream().map(DirDelOp::getSou_entryId).collect(Collectors.toSet());
		Map<Object,Set<DirDelOp>> entryMapping = getOrderEntryMapping(processReports);
		DataSet ds = QueryServiceHelper.queryDataSet("querysfc_processreportbill", "sfc_processreportbill", "id,sumentry.id,sumentry.subentryentity1.id",
				new QFilter[] {new QFilter("sumentry.id", "in", sumEntryIds), new QFilter("sumentry.subentryentity1.matertype3","=","C")}, null,
				-1);
		try {
			for (Row row : ds) {
				Object sumEntryId = row.get("sumentry.id");
				Set<DirDelOp> dirDelOps = entryMapping.get(sumEntryId);
				// Every row returned belongs to a queried sumentry, so the lookup finds a set. If
				// several sub-entries qualify, the last row read wins.
				for(DirDelOp dirDelOp : dirDelOps){
					dirDelOp.setSub_entryId(row.get("sumentry.subentryentity1.id"));
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return entryMapping;
	}


	/**
	 * Appends failure text to the allocation rows of each failed generated bill and marks their
	 * handover bills failed. The top-level message goes to every id in ids; each error or
	 * validation info adds its text to its own pk. Only when there are none is the interaction
	 * context's simple message used. Bill ids are turned into Long keys through their string form.
	 */
	private void addErrorMsg(OperationResult result, Map<Long, Set<DirDelOp>> mftDirdelMapping, List<Object> ids,Set<Object> hasFailIds,Map<Object,String> alloEntryIdAndErrMsg) {
 		String message = result.getMessage();
		if(StringUtils.isNotEmpty(message)){
			for(Object id : ids){
				Set<DirDelOp> dirDelOps = mftDirdelMapping.get(Long.parseLong(id+""));
 				if(dirDelOps!=null){
					for(DirDelOp dirDelOp : dirDelOps){
						hasFailIds.add(dirDelOp.getDirdelBillId());
						Object alloEntryId = dirDelOp.getAlloEntryId();
						StringBuilder stringBuilder = new StringBuilder();
						String errMsg = alloEntryIdAndErrMsg.get(alloEntryId);
						// 追加到已有的错误信息之后
						if(!StringUtils.isEmpty(errMsg)){
							stringBuilder.append(errMsg);
						}
						stringBuilder.append(repalceNull(message));
						alloEntryIdAndErrMsg.put(alloEntryId,stringBuilder.toString());
					}
				}
			}
		}
		List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
		if(!errors.isEmpty()){
			for(IOperateInfo error : errors){
				Set<DirDelOp> dirDelOps = mftDirdelMapping.get(Long.parseLong(error.getPkValue().toString()));
				if(dirDelOps!=null){
					for(DirDelOp dirDelOp : dirDelOps){
						hasFailIds.add(dirDelOp.getDirdelBillId());
						Object alloEntryId = dirDelOp.getAlloEntryId();
						StringBuilder stringBuilder = new StringBuilder();
						String errMsg = alloEntryIdAndErrMsg.get(alloEntryId);
						// 追加到已有的错误信息之后
						if(!StringUtils.isEmpty(errMsg)){
							stringBuilder.append(errMsg);
						}
						// The top-level message is repeated here per error, so a row listed in
						// both places receives it twice.
						if(!StringUtils.isEmpty(result.getMessage())){
							stringBuilder.append(result.getMessage());
						}
						if(!StringUtils.isEmpty(error.getMessage())){
							stringBuilder.append(error.getMessage());
						}
						alloEntryIdAndErrMsg.put(alloEntryId,stringBuilder.toString());
					}
				}
			}
		}else{
			InteractionContext interactionContext = result.getInteractionContext();
			if(null!= interactionContext){
				for(Object id : ids){
					Set<DirDelOp> dirDelOps = mftDirdelMapping.get(Long.parseLong(id+""));
					if(dirDelOps!=null){
						for(DirDelOp dirDelOp : dirDelOps){
							hasFailIds.add(dirDelOp.getDirdelBillId());
							Object alloEntryId = dirDelOp.getAlloEntryId();
							StringBuilder stringBuilder = new StringBuilder();
							String errMsg = alloEntryIdAndErrMsg.get(alloEntryId);
							// 追加到已有的错误信息之后
							if(!StringUtils.isEmpty(errMsg)){
								stringBuilder.append(errMsg);
							}
							stringBuilder.append(repalceNull(interactionContext.getSimpleMessage()));
							alloEntryIdAndErrMsg.put(alloEntryId,stringBuilder.toString());
						}
					}
				}
			}
		}
 	}
	/**
	 * Returns an empty string for null so appended messages never contain the text "null".
	 */
	private static String repalceNull(String str) {
		return null == str? "":str;
	}

	/**
	 * 获取操作报告中 无异常的字符串
	 *
	 * @return String
	 */
	private static String getNotHaveExceptionStr() {

		// Localized text that a conversion report contains when it has no exception; used by both
		// push-error handlers.
		return ResManager.loadKDString("无异常", "MoveMaterialsOp_1", "bd-mpdm-opplugin", new Object[0]);
	}


	/**
	 * Per-handover-bill accumulator, filled in collectInformation and the build steps. It holds
	 * the bill's DirDelOps and the downstream bills generated for it, with lookup maps that let
	 * allocation rows share bills and rows.
	 */
	class DirdelBill{
		// 分配明细对应的操作对象
		private List<DirDelOp> dirDelOps;
		private String errorMessage = "";
		private Object id;
		private String billno;
		// 制造入库单生成结果
		private DynamicObject souResult;
		/**
		 * Source entry id to the row already built in souResult, used to sum allocation rows on
		 * the same entry.
		 */
		private Map<Long,DynamicObject> souSplitCool = new HashMap<>(16);

		// 采购入库单生成结果
		private Set<DynamicObject> orderResult;
		/**
		 * Source entry id to generated purchase inbound bill; only the entry that created each
		 * bill is registered.
		 */
		private Map<Long,DynamicObject> orderSplitCool = new HashMap<>(16);
		// 生产订单生成结果
		private Set<DynamicObject> stockResult;
		/**
		 * Stock row id to generated production order, so allocation rows on the same stock row
		 * share one bill.
		 */
		private Map<Long,DynamicObject> stockSplitCool = new HashMap<>(16);


		public Map<Long, DynamicObject> getSouSplitCool() {
			return souSplitCool;
		}

		public void setSouSplitCool(Map<Long, DynamicObject> souSplitCool) {
			this.souSplitCool = souSplitCool;
		}

		public Set<DynamicObject> getStockResult() {
			return stockResult;
		}

		public void setStockResult(Set<DynamicObject> stockResult) {
			this.stockResult = stockResult;
		}

		public Map<Long, DynamicObject> getStockSplitCool() {
			return stockSplitCool;
		}

		public void setStockSplitCool(Map<Long, DynamicObject> stockSplitCool) {
			this.stockSplitCool = stockSplitCool;
		}

		public DirdelBill(Object id, String billno) {
			this.id = id;
			this.billno = billno;
		}

		public Map<Long, DynamicObject> getOrderSplitCool() {
			return orderSplitCool;
		}

		public void setOrderSplitCool(Map<Long, DynamicObject> orderSplitCool) {
			this.orderSplitCool = orderSplitCool;
		}

		public Set<DynamicObject> getOrderResult() {
			return orderResult;
		}

		/**
		 * Creates the set on first use and registers the bill under the source entry that created
		 * it.
		 */
		public  void addOrderResult(DynamicObject dyn,Long srcbillentryid) {
			if(orderResult == null){
				orderResult = new HashSet<>(16);
			}
			orderResult.add(dyn);
			orderSplitCool.put(srcbillentryid,dyn);
		}

		/**
		 * Same as addOrderResult for production orders; getStockResult stays null until the first
		 * call.
		 */
		public void addStockResult(DynamicObject dyn,Long srcbillentryid) {
			if(stockResult == null){
				stockResult = new HashSet<>(16);
			}
			stockResult.add(dyn);
			stockSplitCool.put(srcbillentryid,dyn);
		}

		public void setOrderResult(Set<DynamicObject> orderResult) {
			this.orderResult = orderResult;
		}

		public DynamicObject getSouResult() {
			return souResult;
		}

		public void setSouResult(DynamicObject souResult) {
			this.souResult = souResult;
		}

		public Object getId() {
			return id;
		}

		public void setId(Object id) {
			this.id = id;
		}

		public String getBillno() {
			return billno;
		}

		public void setBillno(String billno) {
			this.billno = billno;
		}

		public List<DirDelOp> getDirDelOps() {
			return dirDelOps;
		}

		public void setDirDelOps(List<DirDelOp> dirDelOps) {
			this.dirDelOps = dirDelOps;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
	 /**
	  * One pending allocation row. It holds the source and target rows it is pushed from, the
	  * values copied from its source row, and the downstream bills and rows it ends up in.
	  */
	 class DirDelOp{
		/**
		 * Values from the source row plus allo_allobaseqty, SOU_SEQ and billtype; the inbound
		 * stages add ownertype and owner.
		 */
		private Map<String,Object> properties;
		//直接交接单的分配明细主键
		private Object alloEntryId;
		//分配明细的序号
		private int allEntrySeq;
		//直接交接单的主键
		private Object dirdelBillId;
		//直接交接单分配明细的主键
		private Object dirdelEntryId;
		// 直接交接单来源分录id
		private Object souEntryId;
		// 源头单据类型
		private String sourcebill;
		// 源头单据id
		private Object sou_billid;
		// 源头单据分录id
		private Object sou_entryId;
		//子单据id
		private Object sub_entryId;
		// 目标单据id
		private Object tar_billid;
		// 目标单据分录id
		private Object tar_entryid;
		//生成结果中的单据id：制造入库单/采购入库单的主键
		private Object botp_billid;
		/**
		 * Entry id within botp_billid, written back as manuinbillentryid or purinbillentryid.
		 */
		private Object botp_billentryid;
		/**
		 * Generated production order id and, below, its entry id; kept apart from the inbound bill
		 * fields because one allocation row can get both.
		 */
		private Object botp_tarbillid;
		private Object botp_tarbillentryid;
		private String errorMessage = "";

		public Object getBotp_tarbillid() {
			return botp_tarbillid;
		}

		public void setBotp_tarbillid(Object botp_tarbillid) {
			this.botp_tarbillid = botp_tarbillid;
		}

		public Object getBotp_tarbillentryid() {
			return botp_tarbillentryid;
		}

		public void setBotp_tarbillentryid(Object botp_tarbillentryid) {
			this.botp_tarbillentryid = botp_tarbillentryid;
		}

		public Object getBotp_billid() {
			return botp_billid;
		}

		public void setBotp_billid(Object botp_billid) {
			this.botp_billid = botp_billid;
		}

		public Object getBotp_billentryid() {
			return botp_billentryid;
		}

		public void setBotp_billentryid(Object botp_billentryid) {
			this.botp_billentryid = botp_billentryid;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		/**
		 * alloEntryId and the row position are set separately after construction; sub_entryId and
		 * the botp fields are filled by later stages.
		 */
		public DirDelOp(Object dirdelBillId,Object dirdelEntryId, Object souEntryId,String sourcebill, Object sou_billid, Object sou_entryId, Object tar_billid, Object tar_entryid) {
			this.dirdelBillId = dirdelBillId;
			this.dirdelEntryId = dirdelEntryId;
			this.souEntryId = souEntryId;
			this.sourcebill = sourcebill;
			this.sou_billid = sou_billid;
			this.sou_entryId = sou_entryId;
			this.tar_billid = tar_billid;
			this.tar_entryid = tar_entryid;
		}

		public int getAllEntrySeq() {
			return allEntrySeq;
		}

		public void setAllEntrySeq(int allEntrySeq) {
			this.allEntrySeq = allEntrySeq;
		}

		public Object getAlloEntryId() {
			return alloEntryId;
		}

		public void setAlloEntryId(Object alloEntryId) {
			this.alloEntryId = alloEntryId;
		}

		public Object getSub_entryId() {
			return sub_entryId;
		}

		public void setSub_entryId(Object sub_entryId) {
			this.sub_entryId = sub_entryId;
		}

		public Object getSouEntryId() {
			return souEntryId;
		}

		public void setSouEntryId(Object souEntryId) {
			this.souEntryId = souEntryId;
		}

		public Map<String, Object> getProperties() {
			return properties;
		}

		public void setProperties(Map<String, Object> properties) {
			this.properties = properties;
		}

		public Object getDirdelBillId() {
			return dirdelBillId;
		}

		public void setDirdelBillId(Object dirdelBillId) {
			this.dirdelBillId = dirdelBillId;
		}

		public Object getDirdelEntryId() {
			return dirdelEntryId;
		}

		public void setDirdelEntryId(Object dirdelEntryId) {
			this.dirdelEntryId = dirdelEntryId;
		}

		public String getSourcebill() {
			return sourcebill;
		}

		public void setSourcebill(String sourcebill) {
			this.sourcebill = sourcebill;
		}

		public Object getSou_billid() {
			return sou_billid;
		}

		public void setSou_billid(Object sou_billid) {
			this.sou_billid = sou_billid;
		}

		public Object getSou_entryId() {
			return sou_entryId;
		}

		public void setSou_entryId(Object sou_entryId) {
			this.sou_entryId = sou_entryId;
		}

		public Object getTar_billid() {
			return tar_billid;
		}

		public void setTar_billid(Object tar_billid) {
			this.tar_billid = tar_billid;
		}

		public Object getTar_entryid() {
			return tar_entryid;
		}

		public void setTar_entryid(Object tar_entryid) {
			this.tar_entryid = tar_entryid;
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		int count = e.getDataEntities() != null ? e.getDataEntities().length : 0;
		BillOperPerfMetricsHelper.end(perfMetricKey, count, this.getOperationResult().isSuccess());
	}
}
