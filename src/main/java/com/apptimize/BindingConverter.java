/*
 * Converts stored property values into URIs and hands each URI to the collector, and converts URIs
 * back to strings. create gives the single-string form, whose number type is String. converterFor
 * gives the list form, whose number type is JSONArray.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.URI;
import java.net.URISyntaxException;

// Converter for image-valued properties: each URI found in the value goes to the collector.
class BindingConverter implements ValueConverter<Object, URI> {
    final UriCollector collector;
    final Class<?> numberType;

    private BindingConverter(UriCollector collector, Class<?> numberType) {
        this.collector = collector;
        this.numberType = numberType;
    }

    static BindingConverter create(UriCollector collector) {
        return new BindingConverter(collector, String.class);
    }

    // a list of images is the other encoding
    ValueConverter converterFor(ValueHolder type) {
        // Only the LIST holder type gets a converter; every other type yields null.
        return type == ValueHolder.LIST ? new BindingConverter(collector, JSONArray.class) : null;
    }

    @Override
    public URI fromNumber(Object value) throws JSONException {
        // Each element of a list is converted recursively, so every URI reaches the collector. The
        // return value is null because a list has no single URI.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                fromNumber(array.getString(i));
            }
            return null;
        }
        try {
            URI uri = new URI((String) value);
            collector.add(uri);
            return uri;
        } catch (URISyntaxException e) {
            // A malformed URI is reported as a JSONException, so callers see the same exception
            // type as they do for bad JSON.
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public Object toNumber(URI value) {
        return value.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Object> getNumberType() {
        return (Class<Object>) numberType;
    }

    @Override
    public Class<URI> getEnumType() {
        return URI.class;
    }
}
