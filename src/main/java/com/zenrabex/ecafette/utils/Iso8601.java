package com.zenrabex.ecafette.utils;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Lecture des dates ISO-8601 envoyées par le serveur (avec décalage ou Z).
 */
public final class Iso8601 {

    private Iso8601() {}

    /** Date ISO-8601 en ms epoch ; fallback si null ou illisible. */
    public static long toEpochMillis(String iso, long fallback) {
        if (iso == null) return fallback;
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }
}
