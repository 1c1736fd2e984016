/*
 * Small replacement of the sister module's service (not its real code): the book dates of the
 * source order rows of change-bill rows, read before the change is written back.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderBookDateService {
    /**
     * Change-row id to the start book date (beginbookdate) of its source row in srcEntity, for the
     * rows of the selected change bills whose source row exists and has one.
     */
    public static Map<Long, Date> queryXbillEntryAndSrcBookDate(List<ExtendedDataEntity> selectedRows, String srcEntity) {
        Map<Long, Long> srcEntryByRow = new LinkedHashMap<>();
        for (ExtendedDataEntity selected : selectedRows) {
            for (DynamicObject row : selected.getDataEntity().getDynamicObjectCollection("treeentryentity")) {
                long srcEntryId = row.getLong("srcbillentryid");
                if (srcEntryId != 0L) {
                    srcEntryByRow.put(row.getLong("id"), srcEntryId);
                }
            }
        }
        Map<Long, Date> bookDates = new HashMap<>();
        if (srcEntryByRow.isEmpty()) {
            return bookDates;
        }
        Map<Long, Date> srcDates = new HashMap<>();
        for (DynamicObject src : QueryServiceHelper.query(srcEntity, "treeentryentity.id,treeentryentity.beginbookdate",
                new QFilter[] {new QFilter("treeentryentity.id", "in", srcEntryByRow.values())})) {
            srcDates.put(src.getLong("treeentryentity.id"), src.getDate("treeentryentity.beginbookdate"));
        }
        srcEntryByRow.forEach((rowId, srcEntryId) -> {
            if (srcDates.get(srcEntryId) != null) {
                bookDates.put(rowId, srcDates.get(srcEntryId));
            }
        });
        return bookDates;
    }
}
