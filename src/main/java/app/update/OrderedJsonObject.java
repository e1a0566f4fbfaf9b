/*
 * Extends JSONObject with a LinkedHashMap that mirrors each entry, so toString writes keys in
 * first-insertion order. Every put overload boxes its value and funnels into put(String, Object),
 * which validates it and then writes both the mirror map and the superclass; inherited getters
 * therefore still see the data. remove clears both stores. toString reads only the mirror map, so
 * entries added by any other route are missing from its output.
 */
package app.update;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OrderedJsonObject
        extends JSONObject {
    private LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>();

    /**
     * Rejects NaN and infinite Double or Float values and lets every other type through. It runs
     * before either store changes, so a rejected put leaves the object untouched.
     */
    static void checkFinite(Object object) throws JSONException {
        if (object instanceof Double) {
            Double d = (Double) object;
            if (d.isInfinite() || d.isNaN()) {
                throw new JSONException(new StringBuffer().append("JSON does not allow non-finite numbers.").toString());
            }
        } else {
            if (object instanceof Float) {
                Float f = (Float) object;
                if (f.isInfinite() || f.isNaN()) {
                    throw new JSONException(new StringBuffer().append("JSON does not allow non-finite numbers.").toString());
                }
            }
        }
    }

    static String valueToString(Object object) throws JSONException {
        Object text;
        String message;
        // JSONObject.NULL equals null, so it serializes as null just like a real null.
        if (object == null || object.equals(null)) {
            text = "null";
        } else if (object instanceof JSONStringer) {
            try {
                text = ((JSONStringer) object).toString();
            } catch (Exception exception) {
                throw new JSONException(exception.getMessage());
            }

            if (!(text instanceof String)) {
                message = "Bad value from toJSONString: " + text;
                throw new JSONException(message);
            }
        } else if (object instanceof Number) {
            text = JSONObject.numberToString((Number) object);
        } else if ((object instanceof Boolean) || (object instanceof JSONObject) || (object instanceof JSONArray)) {
            // A nested OrderedJsonObject falls in this branch and uses its own toString, so it
            // keeps its order too; plain Maps and Collections below are wrapped and serialized by
            // the library.
            text = object.toString();
        } else if (object instanceof Map) {
            text = new JSONObject((Map) object).toString();
        } else if (object instanceof Collection) {
            text = new JSONArray((Collection) object).toString();
        } else {
            // Anything else, including String, is written as its toString text, quoted and
            // escaped.
            text = JSONObject.quote(object.toString());
        }
        return (String) text;
    }

    @Override
    public JSONObject put(String key, boolean value) throws JSONException {
        this.put(key, new Boolean(value));
        return this;
    }

    @Override
    public Object remove(String key) {
        super.remove(key);
        return map.remove(key);
    }

    @Override
    public String toString() {
        // put("b", 1) followed by put("a", true) gives {"b":1,"a":true}. Putting "b" again
        // replaces its value but keeps its first position. A comma precedes every key except the
        // first, because sb holds only "{" until one entry is written.
        try {
            Iterator iterator = this.map.keySet().iterator();
            StringBuffer sb = new StringBuffer("{");
            Object key;
            while (iterator.hasNext()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                key = iterator.next();
                sb.append(JSONObject.quote(key.toString()));
                sb.append(':');
                sb.append(valueToString(this.map.get(key)));
            }

            return sb.append('}').toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject put(String key, double v) throws JSONException {
        put(key, new Double(v));
        return this;
    }

    @Override
    public JSONObject put(String key, int i) throws JSONException {
        this.put(key, new Integer(i));
        return this;
    }

    @Override
    public JSONObject put(String key, long i) throws JSONException {
        this.put(key, new Long(i));
        return this;
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        // A null key throws. A null value removes the key from both stores instead of storing it.
        if (key == null) {
            throw new JSONException("Null key.");
        } else {
            if (value != null) {
                checkFinite(value);
                this.map.put(key, value);
                super.put(key, value);
            } else {
                this.remove(key);
            }

            return this;
        }
    }
}
