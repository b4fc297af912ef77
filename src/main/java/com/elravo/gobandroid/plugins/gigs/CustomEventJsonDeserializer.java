/*
 * Reads a CustomEvent in one pass: attributes first, then metrics, then the name, keeping array
 * order. A missing key, a wrong type or a non-object element makes org.json throw. That is
 * rethrown as SerializationException, so no partially built event is returned.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * name, attributes ([{name, value string}]) and metrics ([{name, value number}]) are all required.
 */
final class CustomEventJsonDeserializer extends JsonDeserializer<CustomEvent> {
    @Override
    public CustomEvent fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            JSONArray attributesJson = json.getJSONArray("attributes");
            List<CustomEvent.Attribute> attributes = new ArrayList<>();
            // Empty arrays are accepted and give empty lists. Attributes that share a name are all
            // kept, in order.
            for (int i = 0; i < attributesJson.length(); i++) {
                JSONObject attribute = attributesJson.getJSONObject(i);
                attributes.add(new CustomEvent.Attribute(attribute.getString("name"), attribute.getString("value")));
            }
            JSONArray metricsJson = json.getJSONArray("metrics");
            List<CustomEvent.Metric> metrics = new ArrayList<>();
            for (int i = 0; i < metricsJson.length(); i++) {
                JSONObject metric = metricsJson.getJSONObject(i);
                // An integer metric such as {"name":"score","value":3} is widened to 3.0.
                metrics.add(new CustomEvent.Metric(metric.getString("name"), metric.getDouble("value")));
            }
            return new CustomEvent(json.getString("name"), attributes, metrics);
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
