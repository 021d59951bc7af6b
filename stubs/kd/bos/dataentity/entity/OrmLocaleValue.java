/* Stand-in for the platform: a multilingual text, one value per locale. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
