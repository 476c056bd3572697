/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * one group of container properties (base, core or a named extended group), key to value.
 */
package lv.pasts.eme.edoc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EDOCProperties {

    static final String BASE = "base";
    static final String CORE = "core";
    static final String EXTENDED = "extended";

    private final String kind;
    private final String name;
    final Map<String, String> values = new LinkedHashMap<>();
    final Map<String, String> descriptions = new LinkedHashMap<>();

    EDOCProperties(String kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return values.size();
    }

    /** Keys in the order they were stored. */
    public List<String> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    public String get(String key) throws EDOCException {
        if (!values.containsKey(key)) {
            throw new EDOCException("No property '" + key + "' in the " + name + " properties", 0);
        }
        return values.get(key);
    }

    /** The stored description, or the key itself when there is none. */
    public String getDescription(String key) {
        String description = descriptions.get(key);
        return description != null ? description : key;
    }

    public boolean isBaseProperties() {
        return BASE.equals(kind);
    }

    public boolean isCoreProperties() {
        return CORE.equals(kind);
    }

    public boolean isExtendedProperties() {
        return EXTENDED.equals(kind);
    }

    void set(String key, String value) {
        values.put(key, value);
    }
}
