/*
 * Small replacement of the sister module's validator (not its real code): pick control of a
 * production-order change. A modified row (changetype "B") regenerates its order row's component
 * list for the new base quantity (see MPDMMftGenStocksUtils.genStocksNew), so a change is refused
 * when a variable component's demand, rescaled from the list's base quantity to the row's new
 * one, would fall below what has been issued net of returns (outqty - rejectedqty).
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderChgPickControlValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            int rowNo = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
                rowNo++;
                long srcEntryId = row.getLong("srcbillentryid");
                if (!"B".equals(row.getString("changetype")) || srcEntryId == 0L) {
                    continue;
                }
                BigDecimal newQty = row.getBigDecimal("baseqty");
                for (DynamicObject stock : BusinessDataServiceHelper.load("pom_mftstock", "id,baseqty,stockentry.seq,stockentry.qtytype,stockentry.demandqty,stockentry.outqty,stockentry.rejectedqty",
                        new QFilter[] {new QFilter("orderentryid", "=", srcEntryId)})) {
                    BigDecimal oldQty = stock.getBigDecimal("baseqty");
                    if (oldQty.signum() == 0) {
                        continue;
                    }
                    for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                        BigDecimal issued = entry.getBigDecimal("outqty").subtract(entry.getBigDecimal("rejectedqty"));
                        BigDecimal demand = entry.getBigDecimal("demandqty").multiply(newQty).divide(oldQty, MathContext.DECIMAL64);
                        if (!"B".equals(entry.getString("qtytype")) && demand.compareTo(issued) < 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "生产工单变更单“%1$s”第“%2$s”行，变更后组件清单第“%3$s”行的需求数量小于已领数量，审核不成功。",
                                    "OrderChgPickControlValidator_1", "bd-mpdm-opplugin"), bill.getString("billno"), rowNo, entry.getString("seq")));
                        }
                    }
                }
            }
        }
    }
}
