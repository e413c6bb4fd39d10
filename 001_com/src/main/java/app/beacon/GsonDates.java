/*
 * Converts java.util.Date to and from JSON strings for Gson, using the UTC pattern
 * yyyy-MM-dd'T'HH:mm:ss'Z'. The serializer formats the date directly, while the deserializer goes
 * through parseDate, which also accepts values that carry fractional seconds.
 */
package app.beacon;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GsonDates {
    public static JsonSerializer<Date> dateSerializer = new JsonSerializer<Date>() {
        public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
            if(date == null) {
                return null;
            }

            // A new formatter is built on each call because SimpleDateFormat is not thread-safe,
            // and its zone is set to UTC so that the literal Z suffix is accurate.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JsonPrimitive(format.format(date));
        }
    };

    public static JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if(json == null) {
                return null;
            }

            return GsonDates.parseDate("yyyy-MM-dd'T'HH:mm:ss'Z'", json.getAsString());
        }
    };

    public GsonDates() {
    }

    /**
     * Returns null for null or empty input, and for text that fails both parse attempts.
     */
    public static Date parseDate(String pattern, String value) {
        if(TextUtils.isEmpty(value)) {
            return null;
        } else {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                return format.parse(value);
            } catch(ParseException e) {
                // fall through and retry without fractional seconds
            }

            // The pattern has no field for fractions of a second, so a value ending in ":ss.123Z"
            // fails the first parse at the dot. Replacing ".123Z" with "Z" lets the second attempt
            // succeed.
            String withoutFraction = value.replaceAll("\\.\\d*Z", "Z");

            try {
                return format.parse(withoutFraction);
            } catch(ParseException e) {
                return null;
            }
        }
    }

}
