/*
 * Small replacement of the sister module's helper (not its real code): the inventory information
 * of materials in an organisation. The module never names the entity that holds it; this
 * replacement reads records of "bd_materialinvinfo" {masterid (the material), createorg,
 * enablelot, ...}, one or more per material.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialInvInfoHelper {
    /**
     * Organisation id to (material id to that material's inventory information), with a key for
     * every organisation asked about. A record created by the organisation itself wins over one of
     * another organisation; a material without any record is left out.
     */
    public static Map<Long, Map<Long, DynamicObject>> batchGetMaterialInvInfo(Map<Long, List<Long>> orgToMaterialIds) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>();
        orgToMaterialIds.forEach((orgId, materialIds) -> {
            Map<Long, DynamicObject> infos = new HashMap<>();
            for (DynamicObject info : QueryServiceHelper.query("bd_materialinvinfo", "id,masterid,createorg,enablelot",
                    new QFilter[] {new QFilter("masterid", "in", materialIds)})) {
                if (Objects.equals(info.getLong("createorg"), orgId)) {
                    infos.put(info.getLong("masterid"), info);
                } else {
                    infos.putIfAbsent(info.getLong("masterid"), info);
                }
            }
            result.put(orgId, infos);
        });
        return result;
    }
}
