/*
 * After the issue operation commits, reads the entry ids from the option variable entryids,
 * keeping only pom_mftorder entries whose plan status is C. The ids are sent in batches of 100 to
 * the integration flow MMC_POM_PROC_MFTORDER2MES, with a one-second pause after each call. A
 * failed batch is logged, and the loop goes on with the next one.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.opplugin.manufacturemodel.validator.MftOrderIssueVal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 下发MES 操作插件
 *
 */
public class MftOrderIssueOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MftOrderIssueOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("treeentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MftOrderIssueVal());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Expected to hold a JSON array of entry ids. The cast assumes the parse result is a
        // JSONArray.
        String entryIds = this.getOption().getVariableValue("entryids");
        JSONArray entryIdJSONArray = (JSONArray) JSON.parse(entryIds);

        // 构建 QFilter 对象，添加查询条件
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIdJSONArray.toArray());

        // 仅查询计划状态为 C 的分录
        qFilter.and("treeentryentity.planstatus", "=", "C");
        // Returns one row per matching entry, holding only the entry id.
        DynamicObjectCollection orders = QueryServiceHelper.query("pom_mftorder", "treeentryentity.id", qFilter.toArray());

        // For example, 250 ids give batches of 100, 100 and 50.
        List<Object[]> entryIdSplitList = splitArray(orders.stream().map(m -> {
            return m.get("treeentryentity.id");
        }).toArray(), 100);

        for (Object[] entryIdArray : entryIdSplitList) {
            HashMap<String, String> inputs = new HashMap<>(1);
            // Arrays.toString sends the batch as one bracketed, comma-separated string under the
            // key entryid.
            inputs.put("entryid", Arrays.toString(entryIdArray));
            ArrayList<Map<String, String>> inputList = new ArrayList<>(1);
            inputList.add(inputs);

            try {
                DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute", new Object[]{"MMC_POM_PROC_MFTORDER2MES", inputList});
                // The sleep sits inside the try block. It runs only after a call that did not
                // throw.
                Thread.sleep(1000L);
            } catch (Exception ex) {
                // Exceptions are logged, not rethrown, so the operation still succeeds when a
                // batch fails.
                log.error("工单下发服务流程执行失败。", ex);
            }
        }

    }

    private List<Object[]> splitArray(Object[] originalArray, int chunkSize) {
        List<Object[]> chunks = new ArrayList<>(16);
        int length = originalArray.length;

        // chunkSize must be positive, because with zero the index never advances. An empty input
        // gives an empty list.
        for (int i = 0; i < length; i += chunkSize) {
            Object[] chunk = new Object[Math.min(chunkSize, length - i)];
            System.arraycopy(originalArray, i, chunk, 0, chunk.length);
            chunks.add(chunk);
        }

        return chunks;
    }
}
