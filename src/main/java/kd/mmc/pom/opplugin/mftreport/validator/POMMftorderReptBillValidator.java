/*
 * Checks the quantities on each row of a completion report, with no query. No reported quantity
 * (completed, qualified, concession, scrapped, repair, rework) may be negative; the completed
 * quantity must equal the sum of the other five; and the qualified quantity to stock in must not
 * exceed the qualified plus concession base quantities. Each bill gets at most one message per
 * check, listing the seq of its failing rows.
 */
package kd.mmc.pom.opplugin.mftreport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 完工报告审核校验：分录数量
 */
public class POMMftorderReptBillValidator extends AbstractValidator {

    /** 完工数量之外，组成完工数量的各数量：合格、让步合格、报废、返修、返工 */
    private static final String[] PART_QTYS = {"qualifyqty", "concesionqty", "scrappedqty", "repairqty", "reworkqty"};

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            List<String> negativeRows = new ArrayList<>();
            List<String> sumRows = new ArrayList<>();
            List<String> wareRows = new ArrayList<>();
            for (DynamicObject sumEntry : dataEntity.getDataEntity().getDynamicObjectCollection("sumentry")) {
                String seq = sumEntry.getString("seq");
                BigDecimal completqty = sumEntry.getBigDecimal("completqty");
                BigDecimal partSum = BigDecimal.ZERO;
                boolean negative = completqty.signum() < 0;
                for (String qtyField : PART_QTYS) {
                    BigDecimal qty = sumEntry.getBigDecimal(qtyField);
                    negative = negative || qty.signum() < 0;
                    partSum = partSum.add(qty);
                }
                if (negative) {
                    negativeRows.add(seq);
                } else if (completqty.compareTo(partSum) != 0) {
                    sumRows.add(seq);
                }
                // 合格入库数量不能大于合格数量与让步合格数量（基本单位）之和
                BigDecimal wareMax = sumEntry.getBigDecimal("qualifybsqty").add(sumEntry.getBigDecimal("concesionbsqty"));
                if (sumEntry.getBigDecimal("qualifywareqty").compareTo(wareMax) > 0) {
                    wareRows.add(seq);
                }
            }
            if (!negativeRows.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的完工、合格、让步合格、报废、返修或返工数量不能为负数。",
                        "POMMftorderReptBillValidator_0", "mmc-pom-opplugin", new Object[0]), String.join("，", negativeRows)));
            }
            if (!sumRows.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的完工数量须等于合格、让步合格、报废、返修与返工数量之和。",
                        "POMMftorderReptBillValidator_1", "mmc-pom-opplugin", new Object[0]), String.join("，", sumRows)));
            }
            if (!wareRows.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的合格入库数量不能大于合格数量与让步合格数量（基本单位）之和。",
                        "POMMftorderReptBillValidator_2", "mmc-pom-opplugin", new Object[0]), String.join("，", wareRows)));
            }
        }
    }
}
