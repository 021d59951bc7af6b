/* Stand-in for the platform: the outcome of a conversion push, holding the target bills built in
 * memory. Their reference fields hold ids until the loader given to loadTargetDataObjects has
 * turned them into records. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], MainEntityType> loader,
            MainEntityType targetType) {
        loader.accept(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
