/*
 * Small replacement of the sister module's helper (not its real code): the book date of a new
 * inventory bill, the bill's business date (biztime) or else today, without the time of day.
 */
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class CloseDateHelper {
    public static void initBookDate(String targetEntity, DynamicObject targetBill, MainEntityType sourceType) {
        Calendar day = Calendar.getInstance();
        Date bizTime = targetBill.getDate("biztime");
        day.setTime(bizTime == null ? new Date() : bizTime);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        targetBill.set("bookdate", day.getTime());
    }
}
