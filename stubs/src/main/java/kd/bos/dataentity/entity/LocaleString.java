// Stand-in for the host's LocaleString: a text with one value for the current locale.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

public class LocaleString implements Serializable {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    public String getLocaleValue() { return value; }

    /** The text in a language: the stand-in keeps one text for all. */
    public String get(String lang) { return value; }

    @Override
    public String toString() { return value == null ? "" : value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() { return Objects.hashCode(value); }
}
