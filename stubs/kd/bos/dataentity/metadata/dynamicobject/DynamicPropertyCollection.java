/* Stand-in for the platform: the fields of a dynamic entity type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicPropertyCollection extends DataEntityPropertyCollection {
    private static final long serialVersionUID = 1L;
}
