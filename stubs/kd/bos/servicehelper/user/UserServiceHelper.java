/* Stand-in for the platform's sign-in: the current user is the bos_user whose id the system
 * property kd.userid gives (0, no user, when it is not set). */
package kd.bos.servicehelper.user;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Long.getLong("kd.userid", 0L);
    }
}
