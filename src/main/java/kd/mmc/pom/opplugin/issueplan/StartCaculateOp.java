/*
 * Starts a plan calculation by creating and saving one calculation log record for the first
 * selected bill and then handing that log to a distributed-transaction service call. The log
 * number comes from the log entity's code rule for the bill's organization; without a number the
 * operation fails before anything is saved. After the call is registered, the new log id is put
 * into the operation options under "caculateLogId".
 */
package kd.mmc.pom.opplugin.issueplan;

import java.util.Date;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * desc: 计划运算
 */
public class StartCaculateOp extends AbstractOperationServicePlugIn {

    private static final String ALLOWDATE="isallowdateinpast";
    private static final String ORG="org";
    private static final String PLANPROGRAM="plangram";//计划方案
    private static final String MRP_CACULATE_LOG="mrp_caculate_log";//运算日志单据标识
    private static final String NUMBER="number";
    private static final String PLANDATE="plandate";
    private static final String PLANTYPE="plantype";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // Only the first bill's org, plan program and plan date are used; other selected bills are
        // not read here.
        if(bills!=null&&bills.length>0){
            DynamicObject org = bills[0].getDynamicObject(ORG);

            // 获取编码规则，在插件中生成单据编号。
            DynamicObject caculateLogTemp = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
            // A temporary, unsaved log object is passed so the code rule can build the number,
            // which createNewLog then stores.
            String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_LOG,caculateLogTemp,org.getPkValue().toString());
            // A blank number marks the result failed with a shown message and returns before any
            // log is created or service registered.
            if (StringUtils.isBlank(number)) {
                getOperationResult().setMessage(ResManager.loadKDString("运算日志编码规则不存在。", "IssuePlanCalcPlugin_2", "mmc-pom-formplugin"));
                getOperationResult().setShowMessage(true);
                getOperationResult().setSuccess(false);
                return;
            }

            // 记录运算方案, 新增运算日志单单据
            DynamicObject plangram = bills[0].getDynamicObject(PLANPROGRAM);
            DynamicObject caculateLogNew = createNewLog(bills[0], number, plangram);

            // 异步执行MRP运算
            if(getOption().containsVariable("exec_callback")&&"true".equals(getOption().getVariableValue("exec_callback"))){
                caculateLogNew.set(PLANPROGRAM, plangram.getLong("id"));
                caculateLogNew.set("creator", RequestContext.get().getUserId());
                caculateLogNew.set("runtype", "C");
            }
            registerRunItService(billEntityType.getName(),caculateLogNew);

            // 传递运算日志id
            getOption().setVariableValue("caculateLogId",caculateLogNew.getString("id"));
        }
    }

    private void registerRunItService(String entityName, DynamicObject caculateLogNew){
        // 调用运算服务
        CommonParam commonParam = new CommonParam();
        commonParam.put("id", caculateLogNew.getLong("id"));
        commonParam.put("entityName", caculateLogNew.getDataEntityType().getName());
        String logEntityName = caculateLogNew.getDataEntityType().getName();
        // The business id joins the log entity name and log id, e.g. "mrp_caculate_log#123".
        String bizId =logEntityName +"#"+ caculateLogNew.getLong("id");
        // Names the "pom_issueplancalc" "startCaculate" entry and the MRPRunnerServiceImpl class,
        // passing the operated entity name and, in commonParam, the log id and log entity name.
        KDTXUtils.executeEC("pom_issueplancalc", "startCaculate",
                "mmc", "pom", "scm", "kd.mmc.pom.mservice.dtx.MRPRunnerServiceImpl",
                entityName, null, commonParam, bizId, false);
    }

    private DynamicObject createNewLog(DynamicObject bill,String number,DynamicObject plangram) {
        // 保存运算日志
        DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
        DynamicObject org = bill.getDynamicObject(ORG);
        StringBuilder plantype = getPlanType(plangram);
        // The id is generated before saving so it is already set on the object that
        // registerRunItService reads for its parameters and business id.
        Long id = ORM.create().genLongId(MRP_CACULATE_LOG);
        caculateLog.set("id", id);
        caculateLog.set(NUMBER, number);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("runtype", "C");
        caculateLog.set(PLANTYPE, plantype.toString());
        caculateLog.set(PLANPROGRAM, plangram.getLong("id"));
        caculateLog.set("programnumber", plangram.getString("number"));
        caculateLog.set("programname", plangram.getString("name"));
        caculateLog.set("plangramentity", getPlanType()); //实体标识
        caculateLog.set(PLANDATE, bill.get(PLANDATE));
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("operatmode", billEntityType.getDisplayName().toString());
        caculateLog.set("operatmodekey", billEntityType.getName()); //操作方式
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());//开始时间
        caculateLog.set("ctrlstrategy", "7");
        caculateLog.set(ALLOWDATE, true);
        // The number is non-blank whenever this is reached from beginOperationTransaction, so the
        // log is saved and its cached base data cleared; a null number would return an unsaved
        // object.
        if (number != null) {
            ORM.create().save(caculateLog);
            BaseDataServiceHelper.clearCache(caculateLog);
        }
        return caculateLog;
    }

    /**
     * Joins the enabled plan types, giving each part after the first a leading slash. Because
     * isMrp, isMps and isReorder all return true, the result is always "MRP/MPS" followed by the
     * localized reorder label with its leading slash.
     */
    private StringBuilder getPlanType(DynamicObject plangram){
        //获取计划类型
        Boolean ismrp = isMrp(plangram);
        Boolean ismps = isMps(plangram);
        Boolean isreorder = isReorder(plangram);
        StringBuilder plantype = new StringBuilder();
        if(ismrp){
            plantype.append("MRP");
        }
        if(ismps && !"".equals(plantype.toString())){
            plantype.append("/MPS");
        } else if(ismps && "".equals(plantype.toString())) {
            plantype.append("MPS");
        }
        if(isreorder && !"".equals(plantype.toString())){
            plantype.append(ResManager.loadKDString("/再订货点","IssuePlanCalcPlugin_5", "mmc-pom-formplugin"));
        } else if(isreorder && "".equals(plantype.toString())){
            plantype.append(ResManager.loadKDString("再订货点","IssuePlanCalcPlugin_6", "mmc-pom-formplugin"));
        }
        return plantype;
    }

    private Boolean isMrp(DynamicObject plangram) {
        return true;
    }

    private Boolean isMps(DynamicObject plangram) {
        return true;
    }

    private Boolean isReorder(DynamicObject plangram) {
        return true;
    }

    /**
     * Entity key stored in "plangramentity" on the log.
     */
    private String getPlanType() {
        return "pom_planprogram";
    }

}
