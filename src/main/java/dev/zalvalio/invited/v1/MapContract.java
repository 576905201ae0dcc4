/*
 * Holds the channel and package names shared with Dart, and checks incoming values: city names,
 * search keywords, integer map points and a coarse grid cell. Each check returns null or false on
 * bad input instead of throwing.
 */
package dev.zalvalio.invited.v1;

import java.util.Arrays;
import java.util.List;

final class MapContract {
    static final String CHANNEL = "dev.zalvalio.invited.v1/map";
    static final String APP = "dev.zalvalio.invited.v1";

    private MapContract() {
    }

    /**
     * Accepts 2 to 40 Han characters or middle dots; Latin letters, digits or spaces give null.
     */
    static String city(Object value) {
        if (!(value instanceof String)) return null;
        String text = (String) value;
        return text.matches("[\\p{IsHan}·]{2,40}") ? text : null;
    }

    /**
     * Rejects empty, longer than 60, padded text and any control or format character.
     */
    static String keyword(Object value) {
        if (!(value instanceof String)) return null;
        String text = (String) value;
        return !text.isEmpty()
                && text.length() <= 60
                && text.equals(text.trim())
                && !text.matches("(?s).*[\\p{Cc}\\p{Cf}].*") ? text : null;
    }

    /**
     * Both entries must be Integer, so a Long fails; the origin pair 0,0 is rejected.
     */
    static boolean validPoint(Object value) {
        if (!(value instanceof List<?>)) return false;
        List<?> item = (List<?>) value;
        if (item.size() != 2 || !(item.get(0) instanceof Integer)
                || !(item.get(1) instanceof Integer)) {
            return false;
        }
        long latitude = (Integer) item.get(0);
        long longitude = (Integer) item.get(1);
        return Math.abs(latitude) <= 85_000_000L
                && Math.abs(longitude) <= 180_000_000L
                && (latitude != 0 || longitude != 0);
    }

    // Coarse location, rounded to a grid of 1/50 degree.
    static List<Integer> grid(double latitude, double longitude, long age,
            float accuracy, boolean mock, boolean visible, boolean granted) {
        // Null when the app is not visible, permission is off, the fix comes from a mock provider,
        // or it fails the checks below. For example, latitude 30.5 and longitude 120.25 give 1525
        // and round(6012.5) = 6013.
        if (!visible || !granted || mock || age < 0 || age > 90_000_000_000L
                || !(accuracy > 0) || accuracy > 5000 || !Double.isFinite(latitude)
                || !Double.isFinite(longitude) || Math.abs(latitude) > 85
                || Math.abs(longitude) > 180
                || latitude == 0 && longitude == 0) {
            return null;
        }
        return Arrays.asList((int) Math.round(latitude * 50),
                (int) Math.round(longitude * 50));
    }
}
