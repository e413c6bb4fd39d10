package app.beacon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteInternal;

import java.util.Date;

/**
 * Constructs Gson instances
 */
public class GsonProvider {
    public static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            // Built on first use and then reused. Date fields go through the GsonDates serializer
            // and deserializer for both writing and reading.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, GsonDates.dateSerializer)
                    .registerTypeAdapter(Date.class, GsonDates.dateDeserializer)
                    // A beacon's "site" is typed by the BCSite interface; it is read as its class.
                    .registerTypeAdapter(BCSite.class, (JsonDeserializer<BCSite>) (json, type, context) -> context.deserialize(json, BCSiteInternal.class))
                    .create();
        }

        return gson;
    }
}
