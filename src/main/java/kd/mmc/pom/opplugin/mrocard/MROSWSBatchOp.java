/*
 * Pushes maintenance work orders (pom_mroorder) into supplementary work sheets (pom_mrosws) and
 * saves them before the operation's transaction begins. The order ids come from the "orderids"
 * text of the operated bills, and the push runs through one fixed conversion rule. The generated
 * sheets are kept in savedataEntities. setSWSValue then replaces each sheet's entries with copies
 * of the entries of the operated bill that names its order, and the sheets are saved with options
 * that skip warnings and interaction. A failed push or save is logged and raised as
 * KDBizException, which stops the operation.
 */
package kd.mmc.pom.opplugin.mrocard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.mro.utils.MROToolUtils;

public class MROSWSBatchOp extends AbstractOperationServicePlugIn {
    /**
     * Generated sheets loaded from the push result; setSWSValue rewrites their entries in place,
     * and the same objects are then handed to the save.
     */
    private List<DynamicObject> savedataEntities = new ArrayList<>();
    private final static Log logger = LogFactory.getLog(MROSWSBatchOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Added to the fields loaded for the operated bills, so the entry rows copied in
        // setSWSValue carry these values.
        e.getFieldKeys().add("isexistorder");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("progroup");
        e.getFieldKeys().add("professiona");
        e.getFieldKeys().add("workhours");
        e.getFieldKeys().add("enworkhourunit");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<String> billIdList = new ArrayList<>(16);
        for (DynamicObject obj : e.getDataEntities()) {
            // getBillnoList turns this text into id strings; each must be numeric, since
            // Long.parseLong below throws NumberFormatException otherwise. The ids of all bills
            // are pushed together.
            String orderids = obj.getString("orderids");
            billIdList.addAll(MROToolUtils.getBillnoList(orderids));
        }

        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber("pom_mrosws");//目标单据标识
        pushArgs.setHasRight(true);//有权限才可以转换
        pushArgs.setRuleId("1442611280966856704");//下推规则ID决定了下推结果应该查看哪个拉单规则
        pushArgs.setBuildConvReport(true);//生成返回报告,设置true生成下推的结果
        pushArgs.setSourceEntityNumber("pom_mroorder");//源单
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (String billId : billIdList) {
            // Each id becomes a selected source row identified by its primary key alone.
            ListSelectedRow srcBill = new ListSelectedRow(Long.parseLong(billId));
            needPushRows.add(srcBill);
        }
        pushArgs.setSelectedRows(needPushRows);//设置需下推的源单实体数据包
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_mrosws");
        // On failure nothing is loaded or saved; the conversion report text is both logged and
        // embedded in the exception message.
        if (!pushResult.isSuccess()) {
            logger.info(MPDMMftGenStocksUtils.getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("MROSWSBatchOp",
                String.format(ResManager.loadKDString("检修工单下推失败：补充工作单%s", "MROSWSBatchOp_0", "mmc-pom-opplugin", new Object[] {}),
                    MPDMMftGenStocksUtils.getErrByRes(pushResult))),
                new Object[] {});
        }
        //下推生成的所有单据
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        for (DynamicObject targetBillObj : targetBillObjs) {
            savedataEntities.add(targetBillObj);
        }

        // Empty when the push produced no sheets, in which case nothing is saved and the operation
        // proceeds without error.
        if (!savedataEntities.isEmpty()) {
            OperateOption saveOption = OperateOption.create();
            // 表示使用有权限的操作选项
            saveOption.setVariableValue("ishasright", "true");
            // 参数表示允许忽略预警信息，强制保存/提交
            saveOption.setVariableValue("ignorewarn", "true");
            // 参数表示忽略交互，所有的预警类信息都忽略。
            saveOption.setVariableValue("ignoreinteraction", "true");
            // Entries are replaced before saving because the save writes the in-memory sheets
            // exactly as they stand at this point.
            setSWSValue(e.getDataEntities(), savedataEntities);
            OperationResult saveOperate = SaveServiceHelper.saveOperate("pom_mrosws", savedataEntities.toArray(new DynamicObject[savedataEntities.size()]),
                saveOption);
            if (!saveOperate.isSuccess()) {
                logger.info("补充工作单保存失败：" + OrderOpUtils.getErrDetail(saveOperate));
                throw new KDBizException(new ErrorCode("AutoGenerateStock3",
                    String.format(ResManager.loadKDString("补充工作单保存失败：%s", "MROSWSBatchOp_1", "mmc-pom-opplugin", new Object[] {}), OrderOpUtils.getErrDetail(saveOperate))),
                    new Object[] {});
            }
        }
    }

    /**
     * 设置补充工作单分录数据
     */
    private void setSWSValue(DynamicObject[] dataEntities, List<DynamicObject> savedataList) {
        // 获取明细数据
        // Each generated sheet receives the entries of the operated bill whose orderids name the
        // sheet's source order, found through the sheet's header link.
        for (DynamicObject savedata : savedataList) {
            String srcOrderId = String.valueOf(savedata.getDynamicObjectCollection("billhead_lk").get(0).get("sbillid"));
            DynamicObject obj = Arrays.stream(dataEntities).filter(k -> MROToolUtils.getBillnoList(k.getString("orderids")).contains(srcOrderId)).findFirst().get();
            DynamicObjectCollection billentry = savedata.getDynamicObjectCollection("billentry");
            // Clearing discards the rows the conversion produced, so the result is a copy of the
            // source rows rather than a merge with them.
            billentry.clear();
            for (DynamicObject entry : obj.getDynamicObjectCollection("billentry")) {
                DynamicObject newEntry = billentry.addNew();
                // Property names come from the target entry type, so each target field is filled
                // from the source field of the same name.
                DataEntityPropertyCollection properties = newEntry.getDataEntityType().getProperties();
                for (IDataEntityProperty propertie : properties) {
                    // The attachment field holds a collection, so instead of setting it, one new
                    // row is added per source attachment carrying only its fbasedataid.
                    if ("attachment".equals(propertie.getName())) {
                        DynamicObjectCollection attachments = entry.getDynamicObjectCollection("attachment");
                        DynamicObjectCollection newAttachments = newEntry.getDynamicObjectCollection("attachment");
                        for (DynamicObject attach : attachments) {
                            newAttachments.addNew().set("fbasedataid", attach.get("fbasedataid"));
                        }
                    } else {
                        newEntry.set(propertie.getName(), entry.get(propertie.getName()));
                    }
                }

            }
        }
    }
}
