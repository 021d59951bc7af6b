/* Stand-in for the platform: a user's formats. The date pattern is the dateformat field of the
 * user's bos_user record, yyyy-MM-dd where the user or the field is missing. */
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class InteServiceHelper {

    public static UserFormat getUserFormat(long userId) {
        DynamicObject user = DataStore.loadSingle("bos_user", userId);
        String pattern = user == null ? null : user.getString("dateformat");
        return new UserFormat(new DateFormat(pattern == null || pattern.isEmpty() ? "yyyy-MM-dd" : pattern));
    }

    public static class UserFormat {
        private final DateFormat dateFormat;

        UserFormat(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        public DateFormat getDateFormat() {
            return dateFormat;
        }
    }

    public static class DateFormat {
        private final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }

        public String getDateFormat() {
            return pattern;
        }
    }
}
