package com.solmeria.solmeria.utilities.directions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a directions response (routes, their legs and steps, each step with an encoded polyline)
 * into one list of points per route; each point is a map with "lat" and "lng" as strings.
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    path.addAll(decodePoly(polyline));
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Decodes the encoded polyline format: each coordinate is the difference from the previous
     * one in 1e-5 degrees, sign-folded and written as 5-bit chunks offset by 63, with 0x20 marking
     * that another chunk follows.
     */
    private List<HashMap<String, String>> decodePoly(String encoded) {
        List<HashMap<String, String>> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] next = decodeValue(encoded, index);
            lat += next[0];
            next = decodeValue(encoded, next[1]);
            lng += next[0];
            index = next[1];

            HashMap<String, String> point = new HashMap<>();
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            points.add(point);
        }
        return points;
    }

    /** Returns the value that starts at index and the index after it. */
    private int[] decodeValue(String encoded, int index) {
        int result = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        int value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return new int[]{value, index};
    }
}
