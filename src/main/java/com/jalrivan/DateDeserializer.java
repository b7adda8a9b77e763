/*
 * Gson deserializer that reads a JSON string as a Date by trying three patterns in order, all in
 * UTC with an English locale. The first pattern that parses wins, and if none does it returns null
 * instead of throwing.
 */
package com.jalrivan;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {
    private String[] dateFormats = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
        Date date = null;

        for (String format : dateFormats) {
            // A fresh formatter is built for each attempt, because SimpleDateFormat keeps mutable
            // state and the UTC zone must be set before parsing.
            SimpleDateFormat sdfDate = new SimpleDateFormat(format, Locale.ENGLISH);
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = sdfDate.parse(json.getAsString());
                break;
            } catch (ParseException e) {
                continue;
            }
        }
        return date;
    }
}
