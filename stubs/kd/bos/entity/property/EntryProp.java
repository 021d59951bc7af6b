/* Stand-in for the platform: an entry field, whose value is a collection of rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final IDataEntityType itemType;

    public EntryProp(String name, String displayName, IDataEntityType itemType) {
        super(name, displayName, "entry");
        this.itemType = itemType;
    }

    public IDataEntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
