/* Stand-in for the platform: the type of an entity, or of the rows of one of its entries, as the
 * schema file describes it. Every type has the field id. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final DynamicPropertyCollection properties = new DynamicPropertyCollection();

    public MainEntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    /** The field of that name; an unknown name is a schema error. */
    public IDataEntityProperty getProperty(String property) {
        IDataEntityProperty found = properties.get(property);
        if (found == null) {
            throw new IllegalArgumentException(name + " has no field " + property);
        }
        return found;
    }
}
