/* Part of the platform stand-in: the metadata of one form or entity, read from metadata/<id>.json on the class path. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    private final String id;
    private final JSONObject json;
    private MainEntityType entityType;

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public static synchronized FormMeta get(String id) {
        FormMeta meta = CACHE.get(id);
        if (meta == null) {
            String path = "metadata/" + id + ".json";
            try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for form " + id + " (" + path + ")");
                }
                byte[] bytes = new byte[in.available()];
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
                meta = new FormMeta(id, JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, meta);
        }
        return meta;
    }

    /** The ids of all metadata files on the class path. */
    public static List<String> allIds() {
        List<String> ids = new ArrayList<>();
        try {
            java.util.Enumeration<java.net.URL> dirs = FormMeta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                java.io.File[] files = new java.io.File(dirs.nextElement().toURI()).listFiles();
                for (java.io.File file : files == null ? new java.io.File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        ids.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return json.getString("name");
    }

    /** The entity whose rows this form shows: its own id unless it names another. */
    public String getEntityId() {
        return json.getString("entity") == null ? id : json.getString("entity");
    }

    /** The custom parameter that names the record a form shows, when the form loads it from one. */
    public String getPkParam() {
        return json.getString("pkParam");
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    /** The fields a list shows of each row: "listFields", or else its number and name. */
    public List<String> getListFields() {
        if (json.containsKey("listFields")) {
            return strings("listFields");
        }
        List<String> fields = new ArrayList<>();
        for (String field : new String[]{"number", "name"}) {
            if (getEntityType().getProperty(field) != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    public List<String> getImportPlugins() {
        return strings("importPlugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    private List<String> strings(String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : new ArrayList<>();
    }

    /** The controls of the form, or of its list ("listControls" where the list has its own). */
    private JSONObject controls(boolean list) {
        return list && json.containsKey("listControls") ? json.getJSONObject("listControls") : json.getJSONObject("controls");
    }

    /** The declared control of that key: its type, and for a toolbar its items with their operations. */
    public JSONObject getControl(String key, boolean list) {
        Object control = controls(list) == null ? null : controls(list).get(key);
        if (control instanceof String) {
            JSONObject plain = new JSONObject();
            plain.put("type", control);
            return plain;
        }
        return (JSONObject) control;
    }

    /** The toolbar that holds an item, or null. */
    public String getToolbarOf(String itemKey, boolean list) {
        JSONObject controls = controls(list);
        if (controls != null) {
            for (String key : controls.keySet()) {
                JSONObject control = getControl(key, list);
                if (control.getJSONObject("items") != null && control.getJSONObject("items").containsKey(itemKey)) {
                    return key;
                }
            }
        }
        return null;
    }

    public JSONObject getOperation(String opKey) {
        JSONObject operations = json.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(opKey);
    }

    public synchronized MainEntityType getEntityType() {
        if (!getEntityId().equals(id)) {
            return get(getEntityId()).getEntityType();
        }
        if (entityType == null) {
            entityType = new MainEntityType(id);
            entityType.setPrimaryKey("id", "string".equals(json.getString("pk")));
            if (json.containsKey("dbRoute")) {
                entityType.setDBRouteKey(json.getString("dbRoute"));
            }
            addFields(entityType, json.getJSONObject("fields"));
        }
        return entityType;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            JSONObject field = entry.getValue() instanceof String
                    ? new JSONObject(java.util.Collections.singletonMap("type", entry.getValue()))
                    : (JSONObject) entry.getValue();
            String name = entry.getKey();
            String kind = field.getString("type");
            FieldProp prop;
            if ("entry".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                addFields(rowType, field.getJSONObject("fields"));
                prop = new EntryProp(name, rowType);
            } else if ("mulbasedata".equals(kind)) {
                prop = new MulBasedataProp(name, field.getString("entity"));
            } else if ("basedata".equals(kind)) {
                prop = new BasedataProp(name, field.getString("entity"));
            } else if ("combo".equals(kind)) {
                prop = new ComboProp(name);
                JSONObject items = field.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, caption) -> ((ComboProp) prop).getItems().put(value, String.valueOf(caption)));
                }
            } else {
                prop = new FieldProp(name, kind);
            }
            prop.setDisplayName(new LocaleString(field.getString("caption") == null ? name : field.getString("caption")));
            prop.setDefaultValue(field.get("default"));
            prop.setExtension(field.getBooleanValue("isv"));
            prop.setMustInput(field.getBooleanValue("required"));
            type.addProperty(prop);
        }
    }
}
