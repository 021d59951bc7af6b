/* Stand-in for the platform's database: every record of every entity, held in memory, read from a
 * JSON data file ({"entity": [records]}) and written back to it by flush. A stored record holds
 * the id of each record it refers to and its entries as arrays of rows; a loaded record holds the
 * referenced records themselves. */
package kd.bos.orm;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class DataStore {
    private static Path file;
    private static Map<String, Map<Long, JsonObject>> records = new LinkedHashMap<>();
    private static long nextId = 100000L;

    /** Reads the data file; what was held before is dropped. */
    public static synchronized void open(Path dataFile) throws IOException {
        file = dataFile;
        records = new LinkedHashMap<>();
        nextId = 100000L;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entity : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                Map<Long, JsonObject> byId = table(entity.getKey());
                for (JsonElement record : entity.getValue().getAsJsonArray()) {
                    byId.put(record.getAsJsonObject().get("id").getAsLong(), record.getAsJsonObject());
                    countIds(record);
                }
            }
        }
    }

    /** Writes every record back to the data file. */
    public static synchronized void flush() throws IOException {
        JsonObject all = new JsonObject();
        records.forEach((entity, byId) -> {
            JsonArray array = new JsonArray();
            byId.values().forEach(array::add);
            all.add(entity, array);
        });
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(all, writer);
        }
    }

    public static synchronized long[] genIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    /** Every record of the entity, loaded with the records it refers to. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        Map<String, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Long id : table(entity).keySet()) {
            result.add(load(entity, id, loaded));
        }
        return result;
    }

    /** The record with that id, or null. */
    public static synchronized DynamicObject loadSingle(String entity, Object id) {
        return id == null ? null : load(entity, Long.valueOf(id.toString()), new HashMap<>());
    }

    /** Stores the records, giving ids to new records and rows. */
    public static synchronized void save(DynamicObject[] objects) {
        // Only the in-memory map changes, and the data file keeps its old content until flush
        // runs, unlike a save on the platform, which writes to the database.
        for (DynamicObject object : objects) {
            JsonObject json = toJson(object);
            table(object.getDataEntityType().getName()).put(json.get("id").getAsLong(), json);
        }
    }

    /** Removes the records of the entity that match; returns how many were removed. */
    public static synchronized int delete(String entity, Predicate<DynamicObject> match) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            if (match.test(object)) {
                ids.add((Long) object.getPkValue());
            }
        }
        ids.forEach(table(entity)::remove);
        return ids.size();
    }

    /**
     * Turns reference fields that hold a bare id into the referenced record, in the object and in
     * all its rows.
     */
    public static synchronized void resolveReferences(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof EntryProp) {
                ((DynamicObjectCollection) value).forEach(DataStore::resolveReferences);
            } else if (((DynamicProperty) property).getRefEntity() != null && value != null
                    && !(value instanceof DynamicObject)) {
                object.set(property.getName(), loadSingle(((DynamicProperty) property).getRefEntity(), value));
            }
        }
    }

    /**
     * The values a path reaches from the object: through references and through every row of an
     * entry on the way ("oprentryentity.oprno", "material.number").
     */
    public static List<Object> values(Object start, String path) {
        List<Object> current = new ArrayList<>();
        current.add(start);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object object : current) {
                Object value = object instanceof DynamicObject ? ((DynamicObject) object).get(segment) : null;
                if (value instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) value);
                } else if (value != null) {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private static Map<Long, JsonObject> table(String entity) {
        return records.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void countIds(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(DataStore::countIds);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("id")) {
                nextId = Math.max(nextId, object.get("id").getAsLong() + 1);
            }
            object.entrySet().forEach(e -> countIds(e.getValue()));
        }
    }

    private static DynamicObject load(String entity, Long id, Map<String, DynamicObject> loaded) {
        String key = entity + "#" + id;
        if (loaded.containsKey(key)) {
            return loaded.get(key);
        }
        JsonObject json = table(entity).get(id);
        if (json == null) {
            return null;
        }
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        loaded.put(key, object);
        fill(object, json, loaded);
        return object;
    }

    private static void fill(DynamicObject object, JsonObject json, Map<String, DynamicObject> loaded) {
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            DynamicProperty property = (DynamicProperty) ((MainEntityType) object.getDataEntityType())
                    .getProperty(field.getKey());
            JsonElement value = field.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (JsonElement rowJson : value.getAsJsonArray()) {
                    DynamicObject row = new DynamicObject(
                            (MainEntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType());
                    fill(row, rowJson.getAsJsonObject(), loaded);
                    rows.add(row);
                }
            } else if (property.getRefEntity() != null) {
                object.set(property.getName(), load(property.getRefEntity(), value.getAsLong(), loaded));
            } else {
                object.set(property.getName(), value.getAsString());
            }
        }
    }

    private static JsonObject toJson(DynamicObject object) {
        if (Long.valueOf(0L).equals(object.getPkValue())) {
            object.set("id", genIds(1)[0]);
        }
        JsonObject json = new JsonObject();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                JsonArray rows = new JsonArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                json.add(property.getName(), rows);
            } else if (value instanceof DynamicObject) {
                json.addProperty(property.getName(), (Number) ((DynamicObject) value).getPkValue());
            } else if (value instanceof Date) {
                json.addProperty(property.getName(), new SimpleDateFormat(DynamicProperty.DATE_FORMAT).format(value));
            } else if (value instanceof BigDecimal) {
                json.add(property.getName(), new JsonPrimitive(
                        new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString())));
            } else if (value instanceof Number) {
                json.addProperty(property.getName(), (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(property.getName(), (Boolean) value);
            } else if (value != null) {
                json.addProperty(property.getName(), value.toString());
            }
        }
        return json;
    }
}
