/* Stand-in for the platform: the entity types, read once from schema.json on the class path.
 * Each entity there lists its fields: {"type": ..., "name": display name} for a field and
 * {"name": ..., "fields": {...}} for an entry; id is added to every entity and entry. */
package kd.bos.entity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        if (types == null) {
            types = new HashMap<>();
            try (Reader reader = new InputStreamReader(
                    EntityMetadataCache.class.getResourceAsStream("/schema.json"), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entity : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    types.put(entity.getKey(), build(entity.getKey(), entity.getValue().getAsJsonObject()));
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("schema.json cannot be read", e);
            }
        }
        MainEntityType type = types.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entityName);
        }
        return type;
    }

    private static MainEntityType build(String name, JsonObject fields) {
        MainEntityType type = new MainEntityType(name);
        type.getProperties().add(new DynamicProperty("id", "ID", "long"));
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            JsonObject spec = field.getValue().getAsJsonObject();
            String displayName = spec.has("name") ? spec.get("name").getAsString() : null;
            if (spec.has("fields")) {
                type.getProperties().add(new EntryProp(field.getKey(), displayName,
                        build(field.getKey(), spec.getAsJsonObject("fields"))));
            } else {
                type.getProperties().add(new DynamicProperty(field.getKey(), displayName, spec.get("type").getAsString()));
            }
        }
        return type;
    }
}
