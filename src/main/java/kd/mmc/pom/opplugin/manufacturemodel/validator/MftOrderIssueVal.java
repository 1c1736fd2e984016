/*
 * Blocks issuing manufacturing order rows whose plan status is not C. The entry ids to check
 * arrive as a JSON array in the option variable entryids. One query keeps those rows still not in
 * status C. Each order in the batch then gets one error that lists the seq of its rows found in
 * that result.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MftOrderIssueVal extends AbstractValidator {
	@Override
	public void validate(){
		// Expected to hold JSON array text of entry ids; the parse result is cast to JSONArray.
		String entryIds = this.getOption().getVariableValue("entryids");
		JSONArray entryIdJSONArray = (JSONArray)JSON.parse(entryIds);
		QFilter qFilter = new QFilter("treeentryentity.id","in",entryIdJSONArray.toArray());
		qFilter.and("treeentryentity.planstatus","!=","C");
		DynamicObjectCollection orders = QueryServiceHelper.query("pom_mftorder",
				"treeentryentity.id,treeentryentity.seq", qFilter.toArray());
		Set<Long> entryIdSet = orders.stream()
				.map(m -> m.getLong("treeentryentity.id"))
				.collect(Collectors.toSet());
		// With no offending rows, no order is checked.
		if(!orders.isEmpty()) {
			for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				DynamicObjectCollection treeEntryEntity = dataEntity.getDynamicObjectCollection("treeentryentity");
				String seq = null;
				for (DynamicObject entryEntity : treeEntryEntity) {
					long entryId = entryEntity.getLong("id");
					if (entryIdSet.contains(entryId)) {
						if (seq == null) {
							seq = entryEntity.getString("seq");
						} else {
							// Seq values are joined with a full-width comma in row order, e.g.
							// 1，3.
							seq += "，" + entryEntity.getString("seq");
						}
					}
				}
				if (seq != null) {
					addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第“%1$s”行分录的“计划状态”必须为“已下达”才能下发。",
							"MftOrderIssueVal_0", "mmc-pom-opplugin", new Object[0]), seq));
				}
			}
		}
	}
}
