/* Stand-in for the platform: the rows of an entry. Rows added to it know the owner as parent. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private MainEntityType itemType;
    private DynamicObject owner;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(MainEntityType itemType, DynamicObject owner) {
        this.itemType = itemType;
        this.owner = owner;
    }

    /** Called when the collection is set as an entry's value: its rows now belong to that owner. */
    void adopt(MainEntityType type, DynamicObject newOwner) {
        this.itemType = type;
        this.owner = newOwner;
        forEach(row -> row.setParent(newOwner));
    }

    @Override
    public boolean add(DynamicObject row) {
        if (owner != null) {
            row.setParent(owner);
        }
        return super.add(row);
    }

    /** Adds an empty row; where the row type has a seq, the row's position is its seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        if (row.containsProperty("seq")) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
