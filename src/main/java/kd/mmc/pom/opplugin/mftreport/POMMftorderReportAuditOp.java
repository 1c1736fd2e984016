/*
 * Adds behaviour to the audit of completion report bills. It first declares the fields the
 * operation must load and registers two validators. When the operation transaction ends, it
 * gathers the order entry ids of summary entries whose material type is "C" and passes them, with
 * the bill numbers and a composite business id, to KDTXUtils.executeEC. After the transaction, and
 * only for the "audit" key, each bill's auto-warehouse entries that are not direct-sent are pushed
 * to im_mdc_mftmanuinbill and saved. Entries that qualify for direct send then cause one
 * "pom_mftorderreport.autosend" event per bill.
 */
package kd.mmc.pom.opplugin.mftreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.directsend.AutoDirectSendUtils;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mmc.pom.opplugin.mftreport.validator.POMMftorderReptBillValidator;
import kd.mmc.pom.opplugin.mftreport.validator.POMMftorderReptListValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 完工报告审核操作插件
 */
public class POMMftorderReportAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Compared with the operation key in afterExecuteOperationTransaction, so the push and the
     * direct-send steps run only for this operation.
     */
    private static final String AUDIT = "audit";
    private static Log logger = LogFactory.getLog(POMMftorderReportAuditOp.class);

    /**
     * Only the listed fields are loaded on the bills given to later events. For example,
     * isautowarehouse, matertype, mftentryid, ischargeoff and transactiontype.reportautodirectsend
     * are read in the transaction and after-transaction steps.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加需要加载的字段
        List<String> fieldKeys = e.getFieldKeys();
        // 分录：处理自动生成状态
        fieldKeys.add("sumentry.isautowarehouse");
        // 分录：完工生产通知单号
        fieldKeys.add("sumentry.manufacturenun");
        // 分录：生产订单分录id
        fieldKeys.add("sumentry.mftentryid");
        // 分录：完工数量
        fieldKeys.add("sumentry.completqty");
        // 分录：物料类型
        fieldKeys.add("sumentry.matertype");
        // The transaction type flag is read both per bill and per entry to decide between pushing
        // an entry and sending it directly.
        fieldKeys.add("transactiontype.reportautodirectsend");
        // 分录：合格数量
        fieldKeys.add("sumentry.qualifyqty");
        // 分录：让步合格数量
        fieldKeys.add("sumentry.concesionqty");
        // 分录：报废数量
        fieldKeys.add("sumentry.scrappedqty");
        // 分录：返修数量
        fieldKeys.add("sumentry.repairqty");
        // 分录：返工数量
        fieldKeys.add("sumentry.reworkqty");
        // 分录：完工数量基本计量
        fieldKeys.add("sumentry.completbsqty");
        // 分录：物料类型(扫条码使用)
        fieldKeys.add("sumentry.matertype");
        fieldKeys.add("sumentry.orgfield");
        fieldKeys.add("sumentry.material");
        fieldKeys.add("sumentry.seq");
        fieldKeys.add("sumentry.concesionbsqty");
        fieldKeys.add("sumentry.qualityorg");
        fieldKeys.add("sumentry.ischeckmaterial");
        // 单据头:自动生成完工入库单
        fieldKeys.add("reportautodirectsend");
        // 分录:生产订单生产订单条目id
        fieldKeys.add("sumentry.manufactureentryid");
        fieldKeys.add("sumentry.ischargeoffed");
        fieldKeys.add("sumentry.qualifybsqty");
        fieldKeys.add("sumentry.qualifywareqty");
        fieldKeys.add("reportdate");
        fieldKeys.add("ischargeoff");
        fieldKeys.add("completbsqty");
        fieldKeys.add("bookdate");
        // 单据头：单据类别
        fieldKeys.add("srctype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Base validators are added first; the list and bill validators then run before the audit
        // is carried out.
        super.onAddValidators(args);
        // 审核操作校验
        args.addValidator(new POMMftorderReptListValidator());
        args.addValidator(new POMMftorderReptBillValidator());
    }

    /**
     * 收集物料类型为"C"的分录对应的生产订单分录id
     *
     * @param sumColls 汇总分录
     * @param orderEntryIdList 生产订单分录id集合
     */
    private void setWipQty(DynamicObjectCollection sumColls, List<Long> orderEntryIdList) {
        // Appends to the caller's list without removing duplicates, so two entries on the same
        // order entry add its id twice.
        for (DynamicObject dyn : sumColls) {
            if (!dyn.getString("matertype").equals("C")) {
                continue;
            }
            orderEntryIdList.add(dyn.getLong("mftentryid"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /**
     * Runs inside the operation transaction, so the executeEC call below is made before
     * afterExecuteOperationTransaction.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取订单数据
        DynamicObject[] dataArray = e.getDataEntities();

        // 操作标识
        String activitykey = e.getOperationKey();

        // 构建数据集合，更新在制数量
        List<String> billnos = new ArrayList<>(dataArray.length);
        List<Long> ids = new ArrayList<>(dataArray.length);
        List<Long> orderEntryIdList = new ArrayList<>(10);
        // The entity name becomes the prefix of each part of the business id built below.
        String entityName = this.billEntityType.getName();

        for (DynamicObject mftReptBill : dataArray) {
            billnos.add(mftReptBill.getString("billno"));
            ids.add(mftReptBill.getLong("id"));
            DynamicObjectCollection sumColls = mftReptBill.getDynamicObjectCollection("sumentry");
            // Bills without entries still keep their number and id in billnos and ids. Only the
            // order entry id collection is skipped for them.
            if (sumColls == null || sumColls.isEmpty()) {
                continue;
            }
            //获取订单分录,并且构造在制数量
            setWipQty(sumColls, orderEntryIdList);
        }
        // The service call is made only when at least one "C" entry exists across all bills.
        if (orderEntryIdList.isEmpty()) {
            return;//无分录信息直接返回
        }
        CommonParam commonParam = new CommonParam();
        commonParam.put("orderEntryIdList", orderEntryIdList);
        // The service receives the order entity name as a parameter next to the id list.
        commonParam.put("orderName", "pom_mftorder");

        // Builds a comma-separated list in the form entity#id. For example, bills 10 and 11 of
        // pom_mftorderreport give "pom_mftorderreport#10,pom_mftorderreport#11".
        StringBuilder bizIdBuilder = new StringBuilder();
        for (Long id : ids) {
            if (bizIdBuilder.length() > 0) {
                bizIdBuilder.append(",");
            }
            bizIdBuilder.append(entityName).append("#").append(id);
        }
        // Hands the bill numbers, the parameters and the business id to KDTXUtils.executeEC, which
        // names kd.mmc.pom.mservice.dtx.BatchCulUseQtyImpl as the service class.
        KDTXUtils.executeEC("pom_mftorderreport", "audit_updateStock_qty", "mmc", "pom", "scm", "kd.mmc.pom.mservice.dtx.BatchCulUseQtyImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), true);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //审核后自动生成下游单据
        if (StringUtils.equals(AUDIT, e.getOperationKey())) {
            DynamicObject[] dataArray = e.getDataEntities();
            // One collection is reused for every bill; executePushOperate clears it before
            // refilling it for the next bill.
            DynamicObjectCollection notAllowColls = new DynamicObjectCollection();
            //组织ID
            Set<Long> orgIds = new HashSet<>(dataArray.length);
            for (DynamicObject bill : dataArray) {
                orgIds.add(bill.getLong("org.id"));
            }
            // Maps each organization to a rule id. A bill whose organization has no entry here is
            // never considered for direct send.
            Map<Long, Long> orgIdAndRuleId = AutoDirectSendUtils.getOrgIdAndRuleId("pom_mftorderreport", orgIds);
            //单据ID与需直送分录的映射
            Map<Object, Map<String, Set<Object>>> idAndMap = new HashMap<>(16);
            for (DynamicObject mftReptBill : dataArray) {
                Map<String, Set<Object>> orgAndEntryIds = new HashMap<>();
                Long orgId = mftReptBill.getLong("org.id");
                // A bill marked ischargeoff is excluded from direct send even when its transaction
                // type enables it.
                boolean ischargeoffed = mftReptBill.getBoolean("ischargeoff");
                DynamicObjectCollection sumColls = mftReptBill.getDynamicObjectCollection("sumentry");
                boolean reportautodirectsend = mftReptBill.getBoolean("transactiontype.reportautodirectsend");
                if (sumColls != null && !sumColls.isEmpty()) {//没有明细行直接去除
                    executePushOperate(notAllowColls,mftReptBill,sumColls);
                    sumColls.addAll(notAllowColls);
                }
                //检查是否需要执行
                if (reportautodirectsend && !ischargeoffed && orgIdAndRuleId.containsKey(orgId)) {
                    for (DynamicObject sumEntry : sumColls) {
                        if (AutoDirectSendUtils.isNeedDirectSend(sumEntry, "pom_mftorderreport")) {
                            // Groups entry keys by organization, entry orgfield and bill. For
                            // example, org 100, orgfield 200 and bill 5 give the key "100-200-5".
                            orgAndEntryIds.computeIfAbsent((orgId + "-" + sumEntry.get("orgfield.id") + "-" + mftReptBill.getPkValue()), k -> new HashSet<>()).add(sumEntry.getPkValue());
                        }
                    }
                }
                // Every bill gets a map, even an empty one; empty maps are filtered out when
                // events are fired.
                idAndMap.put(mftReptBill.getPkValue(), orgAndEntryIds);
            }
            //触发自动直送事件
            for (Map<String, Set<Object>> orgAndEntryIds : idAndMap.values()) {
                if (!orgAndEntryIds.isEmpty()) {
                    Map<String, Object> calparam = new HashMap<>(16);
                    calparam.put("appId", "pom");
                    calparam.put("orgAndEntryIds", orgAndEntryIds);
                    calparam.put("orgIdAndRuleId", orgIdAndRuleId);
                    calparam.put("entityName", "pom_mftorderreport");
                    EventServiceHelper.triggerEventSubscribe("pom_mftorderreport.autosend", SerializationUtils.toJsonString(calparam));
                }
            }
        }
    }

    /**
     * 执行完工报告单下推完工入库单
     *
     * @param notAllowColls 自动入库但不直送的分录
     */
    private void executePushOperate(DynamicObjectCollection notAllowColls,DynamicObject mftRepotDyObj,DynamicObjectCollection sumentryColl) {
        // Clearing the collection stops entries of the previous bill from being pushed again with
        // this bill.
        notAllowColls.clear();
        //筛选出自动入库但不直送的分录
        for (DynamicObject sumentryDyObj : sumentryColl) {
            boolean isautowarehouse = sumentryDyObj.getBoolean("isautowarehouse");
            boolean directsend = sumentryDyObj.getBoolean("manufactureentryid.directsend");
            boolean reportautodirectsend = mftRepotDyObj.getBoolean("transactiontype.reportautodirectsend");
            // An entry is pushed when it is set for auto warehouse and either its order entry or
            // the bill's transaction type does not enable direct send. For example,
            // isautowarehouse true, directsend true and reportautodirectsend false is still
            // pushed.
            if (isautowarehouse
                    && (!directsend || !reportautodirectsend)) {
                notAllowColls.add(sumentryDyObj);
            }
        }
        // 开始构建跨单据数据内容
        if (!notAllowColls.isEmpty()) {//存在未开启的分录
            // The conversion rule id is passed as a fixed string, so the push always uses that one
            // rule for the given source and target.
            pushAndSave("pom_mftorderreport","im_mdc_mftmanuinbill","1114515031602500608",mftRepotDyObj,notAllowColls);
        }
    }

    /**
     * 下推操作
     * @param sourceEntity  源单（如：pom_mftorderreport）
     * @param targetEntity  目标单据（如：im_mdc_mftmanuinbill）
     * @param ruleId 转换规则ID
     * @param info  源单单据信息
     * @param notAllowColls 编辑后的数据内容
     */
    private void pushAndSave(String sourceEntity, String targetEntity, String ruleId, DynamicObject info, DynamicObjectCollection notAllowColls) {
        // Adds one selected row per chosen entry. All rows point at the same source bill, and each
        // names its own sumentry primary key.
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (DynamicObject notAllowEntry : notAllowColls) {
            ListSelectedRow row = new ListSelectedRow(info.getPkValue());
            row.setEntryEntityKey("sumentry");
            row.setEntryPrimaryKeyValue(notAllowEntry.getPkValue());
            selectedRows.add(row);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // If the push fails, the method returns without saving and without raising an error, so
        // the audit goes on.
        if (!result.isSuccess()) {
            return;//下推失败直接返回
        }
        // Lets loadTargetDataObjects fill referenced data on the generated bills through
        // BusinessDataServiceHelper.loadRefence.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
            }
        };
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
        List<DynamicObject> dynamicresults = result.loadTargetDataObjects(refDataProvider, mainType);
        DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
        for (int i = 0; i < dynamicresults.size(); i++) {
            DynamicObject destBill = dynamicresults.get(i);
            dataEntities[i] = destBill;
            // The number comes from the target's code rule, using the generated bill's org primary
            // key. A target bill without an org would fail here.
            String billno = CodeRuleServiceHelper.getNumber(targetEntity, destBill, destBill.getDynamicObject("org").getPkValue().toString());
            // An empty number means no code rule gave a value. The whole method then stops with a
            // KDBizException before anything is saved.
            if (StringUtils.isEmpty(billno)) {
                throw new KDBizException(new ErrorCode("billNo", ResManager.loadKDString("下游单据缺少编码规则，无法生成。", "POMMftorderReportAuditOp_0", "mmc-pom-opplugin")));
            }
            dataEntities[i].set("billno", billno);
        }
        if (dataEntities.length > 0) {
            // All generated bills are saved in one save operation, and the target entity is named
            // directly here rather than through targetEntity.
            OperationResult processSave = OperationServiceHelper.executeOperate("save", "im_mdc_mftmanuinbill", dataEntities, null);
            if (!processSave.isSuccess()) {//保存失败获取错误信息
                // On failure, the operation message and each error or validation message are
                // joined into the thrown exception text.
                throw new KDBizException(String.format(ResManager.loadKDString("完工入库单保存失败%1$s", "POMMftorderReportAuditOp_2", "mmc-pom-opplugin"), getErrDetail(processSave)));
            }
        }
    }

    /**
     * 获取错误信息
     * @param optResult 当前保存的操作对象
     * @return 错误信息
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        // The messages are joined with no separator, one after another, starting with the overall
        // operation message.
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

}
