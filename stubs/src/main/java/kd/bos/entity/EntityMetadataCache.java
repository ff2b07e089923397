// Stand-in for the host platform's class of this name: entity metadata read from metadata/<entity>.json on the
// classpath (DESIGN.md "Metadata files"); null for an entity without such a file.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.standin.Prop;

/**
 * Results are cached per entity name, with a missing file cached as an empty Optional; a failed
 * read stores nothing. read builds a MainEntityType from alias, fields, operations and combos.
 * fields recurses: a nested object becomes an entry type, an array becomes a multi-basedata field
 * with fbasedataid rows, a listed type name becomes a plain property, and any other string becomes
 * a basedata reference to that entity. Read or parse failures surface as IllegalStateException.
 */
public class EntityMetadataCache {
    private static final Set<String> TYPES = Set.of("text", "int", "long", "decimal", "boolean", "date", "combo", "mulcombo");
    private static final Map<String, Optional<MainEntityType>> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        if (entity == null) return null;
        return CACHE.computeIfAbsent(entity, EntityMetadataCache::read).orElse(null);
    }

    /** Stand-in: every metadata read so far. */
    public static Collection<MainEntityType> loaded() {
        Collection<MainEntityType> list = new ArrayList<>();
        for (Optional<MainEntityType> t : CACHE.values()) t.ifPresent(list::add);
        return list;
    }

    private static Optional<MainEntityType> read(String entity) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = EntityMetadataCache.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) return Optional.empty();
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType t = new MainEntityType(entity, json.getString("alias"));
            JSONObject fields = json.getJSONObject("fields");
            if (fields != null) fields(t, fields);
            JSONObject ops = json.getJSONObject("operations");
            if (ops != null) {
                for (String key : ops.keySet()) t.addOperation(key, ops.getJSONObject(key));
            }
            JSONObject combos = json.getJSONObject("combos");
            if (combos != null) {
                for (String field : combos.keySet()) {
                    Prop p = (Prop) t.findProperty(field);
                    JSONObject items = combos.getJSONObject(field);
                    if (p == null) throw new IllegalStateException(entity + ": combos names undeclared field " + field);
                    for (String v : items.keySet()) p.items.put(v, items.getString(v));
                }
            }
            return Optional.of(t);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("bad metadata/" + entity + ".json: " + e.getMessage(), e);
        }
    }

    private static void fields(EntityType t, JSONObject fields) {
        for (String key : fields.keySet()) {
            String name = key.toLowerCase(Locale.ROOT);
            Object v = fields.get(key);
            Prop p;
            if (v instanceof JSONObject) {
                EntityType entry = new EntityType(name, t);
                p = new Prop(name, Prop.ENTRY, null, t);
                p.itemType = entry;
                entry.setHolder(p);
                fields(entry, (JSONObject) v);
            } else if (v instanceof JSONArray) {
                String ref = ((JSONArray) v).getString(0);
                p = new Prop(name, Prop.MULREF, ref, t);
                DynamicObjectType row = new DynamicObjectType(name);
                row.addProp(new BasedataProp("fbasedataid", ref, row));
                row.setHolder(p);
                p.itemType = row;
            } else {
                String type = String.valueOf(v).trim();
                String lower = type.toLowerCase(Locale.ROOT);
                if ("mulcombo".equals(lower)) p = new MulComboProp(name, t);
                else if (TYPES.contains(lower)) p = new Prop(name, lower, null, t);
                else p = new BasedataProp(name, type, t);
            }
            t.addProp(p);
        }
    }
}
