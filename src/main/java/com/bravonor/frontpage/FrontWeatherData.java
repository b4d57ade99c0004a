/*
 * Fetches the current temperature, condition code and day/night flag from a fixed forecast URL and
 * turns them into an immutable record. fetch opens the connection, reads a bounded body and passes
 * it to parse, which checks the unit, the ranges and the observation time before building the
 * record. The static helpers symbol, condition, expired and stale work on stored values alone, so
 * callers can render a saved observation without an instance.
 */
package com.bravonor.frontpage;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FrontWeatherData {
    /**
     * One hour in milliseconds, also used as the periodic job interval and in the freshness
     * windows of the weather job.
     */
    static final long HOUR = 60L * 60L * 1000L;
    static final String URL_STRING = "https://api.open-meteo.com/v1/forecast"
            + "?latitude=44.86&longitude=-92.62"
            + "&current=temperature_2m,weather_code,is_day"
            + "&temperature_unit=fahrenheit"
            + "&timeformat=unixtime"
            + "&timezone=America%2FChicago"
            + "&forecast_days=1";

    final double temperature;
    final int code;
    final boolean day;
    /**
     * Observation time in epoch milliseconds, converted from the seconds in the response.
     */
    final long observed;

    FrontWeatherData(double temperature, int code, boolean day, long observed) {
        this.temperature = temperature;
        this.code = code;
        this.day = day;
        this.observed = observed;
    }

    static FrontWeatherData parse(String body, long now) throws Exception {
        JSONObject root = new JSONObject(body);
        JSONObject current = root.getJSONObject("current");
        if (!"°F".equals(root.getJSONObject("current_units").getString("temperature_2m")))
            throw new IOException("Unexpected temperature unit");
        double temperature = current.getDouble("temperature_2m");
        int code = current.getInt("weather_code");
        int day = current.getInt("is_day");
        long observed = current.getLong("time");
        // Rejects out-of-range readings and observation times more than 900 s ahead of now or
        // 86,400 s behind it; with now = 1,000,000,000 ms the accepted seconds run from 913,600 to
        // 1,000,900.
        if (!Double.isFinite(temperature) || temperature < -150 || temperature > 160
                || code < 0 || code > 99 || day != 0 && day != 1 || observed <= 0
                || observed > now / 1000 + 900 || observed < now / 1000 - 86_400)
            throw new IOException("Invalid or outdated weather");
        return new FrontWeatherData(temperature, code, day == 1, observed * 1000);
    }

    static FrontWeatherData fetch() throws Exception {
        NetGate.check(URL_STRING);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(URL_STRING).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // With redirects off, a 3xx response fails the 200 check below and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200)
                throw new IOException("Weather unavailable");
            String body;
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checks before writing, so the buffer never passes 32,768 bytes: 32,000
                    // already buffered plus a 2,048-byte read gives 34,048 and throws.
                    if (output.size() + read > 32_768)
                        throw new IOException("Weather response too large");
                    output.write(buffer, 0, read);
                }
                body = output.toString(StandardCharsets.UTF_8.name());
            }
            return parse(body, System.currentTimeMillis());
        } finally {
            // Runs on success and on every thrown error, so the connection is released either way.
            connection.disconnect();
        }
    }

    static String symbol(int code, boolean day) {
        if (code == 0) return day ? "☀" : "☽";
        if (code <= 3) return "☁";
        if (code == 45 || code == 48) return "☰";
        // Snow codes are tested before the 51–82 rain range, so 85 and 86 get the snow symbol;
        // codes outside every listed range fall through to the question mark.
        if (code >= 71 && code <= 77 || code == 85 || code == 86) return "❄";
        if (code >= 95) return "⚡";
        if (code >= 51 && code <= 82) return "☂";
        return "?";
    }

    static String condition(int code) {
        if (code == 0) return "Clear";
        if (code <= 2) return "Partly cloudy";
        if (code == 3) return "Overcast";
        if (code == 45 || code == 48) return "Fog";
        if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Snow";
        if (code >= 95) return "Thunderstorms";
        if (code >= 51 && code <= 82) return "Rain";
        return "Weather";
    }

    /**
     * An observation that is missing (0), over 24 hours old or more than 15 minutes in the future
     * is not shown; stale uses the same rule with a 2-hour window, so a reading 3 hours old is
     * stale but not expired.
     */
    static boolean expired(long observed, long now) {
        return observed <= 0 || now - observed > 24L * HOUR
                || observed > now + 15 * 60_000;
    }

    static boolean stale(long observed, long now) {
        return observed <= 0 || now - observed > 2 * HOUR
                || observed > now + 15 * 60_000;
    }
}
