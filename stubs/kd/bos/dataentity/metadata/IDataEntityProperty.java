/* Stand-in for the platform: one field of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getDisplayName();
}
