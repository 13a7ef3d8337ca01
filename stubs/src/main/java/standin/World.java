// The world file a run starts from: entity metadata, records (into the store), params, SQL, forms and any other
// section the stand-in's helpers answer from.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public class World {
    private JSONObject json = new JSONObject();
    private final Map<String, MainEntityType> types = new LinkedHashMap<>();
    private final Map<DynamicObjectType, Map<String, Object>> defaults = new LinkedHashMap<>();
    private java.sql.Connection connection;

    public void load(Path file, Store store) throws IOException {
        json = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject entities = section("entities");
        for (String name : entities.keySet()) {
            MainEntityType t = new BasedataEntityType(name);
            fields(t, entities.getJSONObject(name), "fid");
            types.put(name, t);
        }
        JSONObject records = section("records");
        for (String name : records.keySet()) {
            MainEntityType t = type(name);
            for (Object rec : records.getJSONArray(name)) {
                store.save(record(t, (JSONObject) rec, null));
            }
        }
        if (!list("sql").isEmpty()) {
            Sql.run(list("sql").toJavaList(String.class));
        }
        if (json.containsKey(BeBankServer.SECTION)) {
            BeBankServer.serve(this);
        }
    }

    /** The H2 database of this world (made when a statement first needs it). */
    public java.sql.Connection connection() {
        if (connection == null) {
            connection = Sql.open();
        }
        return connection;
    }

    public java.util.Set<String> entityNames() { return types.keySet(); }

    public JSONObject json() { return json; }

    /** A top-level section of the world file (empty when absent). */
    public JSONObject section(String name) {
        JSONObject s = json.getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    public JSONArray list(String name) {
        JSONArray a = json.getJSONArray(name);
        return a == null ? new JSONArray() : a;
    }

    public boolean has(String entity) { return types.containsKey(entity); }

    public MainEntityType type(String entity) {
        MainEntityType t = types.get(entity);
        if (t == null) {
            throw new IllegalArgumentException("entity " + entity + " is not declared in the world file");
        }
        return t;
    }

    /** A new object of the type with the world's declared defaults. */
    public DynamicObject newObject(DynamicObjectType t) {
        DynamicObject o = new DynamicObject(t);
        defaults.getOrDefault(t, Map.of()).forEach(o::set);
        return o;
    }

    private void fields(EntityType t, JSONObject spec, String pkColumn) {
        if (spec.containsKey("$table")) {
            t.setAlias(spec.getString("$table"));
        }
        if (spec.containsKey("$name")) {
            t.setDisplayName(new LocaleString(spec.getString("$name")));
        }
        if (spec.containsKey("$app")) {
            ((MainEntityType) t).setAppId(spec.getString("$app"));
        }
        if (!spec.containsKey("id")) {
            LongProp id = new LongProp();
            id.setName("id");
            id.setAlias(pkColumn);
            t.addProperty(id);
        }
        if (t instanceof EntryType && !spec.containsKey("seq")) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            t.addProperty(seq);
        }
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            String name = e.getKey();
            if (name.startsWith("$")) {
                continue;
            }
            Object s = e.getValue();
            if (s instanceof JSONObject && !((JSONObject) s).containsKey("type")) {
                EntryType et = new EntryType(name);
                et.setParent(t);
                fields(et, (JSONObject) s, "fentryid");
                EntryProp ep = new EntryProp();
                ep.setName(name);
                ep.setItemType(et);
                t.addProperty(ep);
            } else {
                t.addProperty(field(t, name, s));
            }
        }
    }

    private DynamicProperty field(DynamicObjectType t, String name, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String[] words = (spec instanceof JSONObject ? o.getString("type") : spec.toString()).trim().split("\\s+");
        int next = 1;
        FieldProp p;
        switch (words[0]) {
            case "text": p = new TextProp(); break;
            case "localetext": p = new TextProp(); ((TextProp) p).setLocalized(true); break;
            case "boolean": p = new BooleanProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "amount": p = new AmountProp(); break;
            case "qty": p = new QtyProp(); ((QtyProp) p).setRelatedUnit(o.getString("unit")); break;
            case "price": p = new PriceProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo": p = new ComboProp(); break;
            case "mulcombo": p = new MulComboProp(); break;
            case "basedata": p = new BasedataProp(); ((BasedataProp) p).setBaseEntityId(words[next++]); break;
            case "materiel": p = new MaterielProp(); ((BasedataProp) p).setBaseEntityId(words[next++]); break;
            case "mulbasedata": p = new MulBasedataProp(); ((MulBasedataProp) p).setBaseEntityId(words[next++]); break;
            case "org": p = new OrgProp(); ((OrgProp) p).setOrgFunc(o.getString("orgfunc") == null ? "" : o.getString("orgfunc")); break;
            case "user": p = new UserProp(); break;
            case "assistant": p = new AssistantProp(); ((AssistantProp) p).setAsstTypeId(o.getString("asstype")); break;
            case "itemclass": p = new ItemClassProp(); ((BasedataProp) p).setBaseEntityId(o.getString("entity"));
                ((ItemClassProp) p).setTypePropName(o.getString("typefield")); break;
            case "itemclasstype": p = new ItemClassTypeProp(); break;
            case "flex": p = new FlexProp(); break;
            case "attachment": p = new AttachmentProp(); break;
            default: throw new IllegalArgumentException("unknown field type " + words[0] + " of " + t.getName() + "." + name);
        }
        p.setName(name);
        p.setAlias(next < words.length ? words[next] : "f" + name);
        if (o.containsKey("caption")) {
            p.setDisplayName(new LocaleString(o.getString("caption")));
        }
        if (p instanceof ComboProp && o.containsKey("items")) {
            JSONObject items = o.getJSONObject("items");
            for (String value : items.keySet()) {
                ((ComboProp) p).getComboItems().add(new ValueMapItem(null, value, new LocaleString(items.getString(value))));
            }
        }
        if (o.containsKey("default")) {
            defaults.computeIfAbsent(t, k -> new LinkedHashMap<>()).put(name, o.get("default"));
        }
        return p;
    }

    private DynamicObject record(DynamicObjectType t, JSONObject rec, Object parent) {
        DynamicObject o = newObject(t);
        o.setParent(parent);
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            IDataEntityProperty p = t.getProperty(e.getKey());
            if (p == null) {
                throw new IllegalArgumentException("records of " + t.getName() + ": no field " + e.getKey());
            }
            if (p instanceof EntryProp) {
                for (Object row : (JSONArray) e.getValue()) {
                    o.getDynamicObjectCollection(p.getName()).add(record(((EntryProp) p).getItemType(), (JSONObject) row, o));
                }
            } else {
                o.set(p, e.getValue());
            }
        }
        return o;
    }
}
