/* Stand-in for the platform: marks an object the ORM can clone. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataEntityBase {

    IDataEntityType getDataEntityType();
}
