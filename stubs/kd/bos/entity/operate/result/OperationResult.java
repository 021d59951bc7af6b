/* Stand-in for the platform: the outcome of an operation and its error messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<String> getAllErrorInfo() {
        return errors;
    }
}
