/* Stand-in for the platform: the server's time. */
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DynamicProperty.DATE_FORMAT).format(date);
    }
}
