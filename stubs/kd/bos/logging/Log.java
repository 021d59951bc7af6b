/* Stand-in for the platform: a logger, handing on to commons-logging. */
package kd.bos.logging;

public class Log {
    private final org.apache.commons.logging.Log target;

    Log(org.apache.commons.logging.Log target) {
        this.target = target;
    }

    public void info(String message) {
        target.info(message);
    }

    public void info(String message, Throwable e) {
        target.info(message, e);
    }
}
