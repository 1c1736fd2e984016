/*
 * Rejects saving a part replacement record when any of its entry rows has a material entry
 * sequence already used by another saved part replacement record. Each entry row of each bill gets
 * its own query against pom_partreplacerecord, and the current bill number is excluded from it. A
 * conflicting row adds one error naming the most recently created record that holds it.
 */
package kd.mmc.pom.opplugin.manufacturechange.validator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PartReplaceRecordSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject partBill = dataEntities[i].getDataEntity();
			String partBillNo = partBill.getString("billno");
			if (null != partBill) {
				DynamicObjectCollection entryCol = partBill.getDynamicObjectCollection("entryentity");
				if (null != entryCol) {
					for (int j = 0; j < entryCol.size(); ++j) {
						if (null != entryCol) {
							DynamicObject partEntry = entryCol.get(j);
							if (null != partEntry) {
								//物料分录编码
								String materialseq = partEntry.getString("materialseq");
								// The filter matches any record having an entry with this
								// materialseq, and excluding the bill's own billno keeps a
								// re-saved record from matching itself.
								QFilter qFilter = new QFilter("entryentity.materialseq", "in", materialseq);
								qFilter.and("billno", "!=", partBillNo);//排除当前单据
								// One query runs per entry row, and sorting by createtime
								// descending puts the newest matching record first.
								DataSet ds = QueryServiceHelper.queryDataSet("querypartorg", "pom_partreplacerecord",
										"billno,entryentity,entryentity.materialseq", new QFilter[] { qFilter },
										"createtime desc");
								try {
									// Only the first row is read, so a row gets one error however
									// many records match. It is reported 1-based, so entry j=2
									// shows as row 3.
									if (ds.hasNext()) {
										Row next = ds.next();
										String billNO = next.getString("billno");
										this.addErrorMessage(dataEntities[i],
												String.format(ResManager.loadKDString(
														"部件更换清单的第%1$d行分录数据，在部件更换记录“%2$s”中已存在，请重新选择数据。",
														"PartReplaceRecordSaveValidator_0", "mmc-pom-opplugin"),
														(j + 1), billNO));
									}
								} finally {
									// The finally block closes the data set even when adding the
									// error throws.
									if (ds != null) {
										ds.close();
									}
								}
							}
						}
					}
					
				}
			}
		}
	}
}
