/*
 * Small replacement of the sister module's helper (not its real code): pushes whole bills through
 * a conversion rule (the host's push) and hands back the target bills, not saved.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BillPushUtils {
    /**
     * The target bills built from the source bills of these ids by the rule; none when no id is
     * given. A failed push throws KDBizException with the push's report. The last argument is false
     * at every call in the module (the caller saves the bills itself); this replacement never saves.
     */
    public static List<DynamicObject> pushBillById(List<Object> srcIds, String ruleId, String srcEntity, String tgtEntity, boolean save) {
        if (srcIds.isEmpty()) {
            return new ArrayList<>();
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setRuleId(ruleId);
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tgtEntity);
        pushArgs.setHasRight(true);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object srcId : srcIds) {
            rows.add(new ListSelectedRow(srcId));
        }
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (!result.isSuccess()) {
            throw new KDBizException(MPDMMftGenStocksUtils.getErrByRes(result));
        }
        return result.loadTargetDataObjects(BusinessDataReader::loadRefence, EntityMetadataCache.getDataEntityType(tgtEntity));
    }
}
