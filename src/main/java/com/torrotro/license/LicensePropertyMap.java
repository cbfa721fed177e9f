package com.torrotro.license;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * A license's values, stored typed: EXPIRES_AFTER as a LocalDate, MAX_NUMBER_OF_CIS as a map from
 * CI type name to the most CIs of that type, LICENSED_PLUGINS as a list and all others as text.
 * getAsString writes each value in the syntax that set reads.
 */
public class LicensePropertyMap {

    private static final Splitter LIST_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();
    private static final Splitter KEY_VALUE_SPLITTER = Splitter.on('=').trimResults();
    private static final Joiner LIST_JOINER = Joiner.on(',');

    private final Map<LicenseProperty, Object> values = new EnumMap<>(LicenseProperty.class);

    public void set(LicenseProperty property, String value) {
        try {
            values.put(property, parse(property, value));
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException(String.format("Invalid value '%s' for '%s'", value, property.getName()), e);
        }
    }

    private static Object parse(LicenseProperty property, String value) {
        switch (property) {
            case EXPIRES_AFTER:
                return License.LICENSE_DATE_FORMAT.parseLocalDate(value);
            case MAX_NUMBER_OF_CIS:
                Map<String, Integer> amounts = new LinkedHashMap<>();
                for (Map.Entry<String, String> entry : LIST_SPLITTER.withKeyValueSeparator(KEY_VALUE_SPLITTER).split(value).entrySet()) {
                    amounts.put(entry.getKey(), Integer.valueOf(entry.getValue()));
                }
                return amounts;
            case LICENSED_PLUGINS:
                return LIST_SPLITTER.splitToList(value);
            default:
                return value;
        }
    }

    public Object get(LicenseProperty property) {
        return values.get(property);
    }

    public String getAsString(LicenseProperty property) {
        Object value = values.get(property);
        if (value instanceof LocalDate) {
            return License.LICENSE_DATE_FORMAT.print((LocalDate) value);
        } else if (value instanceof Map) {
            return LIST_JOINER.withKeyValueSeparator('=').join((Map<?, ?>) value);
        } else if (value instanceof List) {
            return LIST_JOINER.join((List<?>) value);
        }
        return (String) value;
    }

    public boolean containsKey(LicenseProperty property) {
        return values.containsKey(property);
    }

    /**
     * Appends the property's name and text through the format; a property that is absent adds
     * nothing.
     */
    public void format(StringBuilder collector, String format, LicenseProperty property) {
        if (containsKey(property)) {
            collector.append(String.format(format, property.getName(), getAsString(property)));
        }
    }
}
