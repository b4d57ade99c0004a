/*
 * Stand-in for the Open-Meteo forecast API (api.open-meteo.com): GET /v1/forecast with latitude,
 * longitude, current=<variables>, temperature_unit, timeformat, timezone, as FrontWeatherData asks.
 *
 * It holds a few weather stations (place, position, mean temperature, daily swing, sky code) and
 * answers from the station nearest the requested point: the current quarter hour, a temperature
 * that follows the local hour in the requested time zone, in the requested unit, the station's sky
 * code and whether the sun is up there. Bad coordinates or an unknown variable get Open-Meteo's
 * 400 {"error":true,"reason":...}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;

public final class OpenMeteo {
    /** name, latitude, longitude, elevation m, mean °C, daily swing °C, WMO code, sunrise h, sunset h */
    static final Object[][] STATIONS = {
        {"River Falls", 44.86, -92.62, 274.0, 4.0, 6.0, 3, 7, 17},
        {"Cedar Hollow", 45.10, -92.30, 290.0, 2.5, 5.0, 71, 7, 17},
        {"Green Bay", 44.51, -88.02, 177.0, 3.0, 5.5, 61, 7, 17},
        {"Milwaukee", 43.04, -87.91, 188.0, 5.0, 5.0, 0, 7, 17},
    };

    static void mount(HttpServer server) {
        server.createContext("/v1/forecast", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 400, error(String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = Stubs.form(x.getRequestURI().getRawQuery());
        double lat, lon;
        try {
            lat = Double.parseDouble(q.getOrDefault("latitude", ""));
            lon = Double.parseDouble(q.getOrDefault("longitude", ""));
        } catch (NumberFormatException e) {
            reply(x, 400, error("Parameter 'latitude' and 'longitude' must be numbers."));
            return;
        }
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            reply(x, 400, error("Latitude must be in range of -90 to 90°. Given: " + lat + "."));
            return;
        }
        boolean fahrenheit = "fahrenheit".equals(q.get("temperature_unit"));
        boolean unix = "unixtime".equals(q.get("timeformat"));
        ZoneId zone = ZoneId.of(q.getOrDefault("timezone", "GMT"));
        Object[] s = nearest(lat, lon);
        long now = System.currentTimeMillis() / 1000;
        long time = now - now % 900;                         // the current 15-minute step
        ZonedDateTime local = Instant.ofEpochSecond(time).atZone(zone);
        double hour = local.getHour() + local.getMinute() / 60.0;
        // Warmest at 15:00, coolest at 03:00.
        double celsius = (Double) s[4] + (Double) s[5] * Math.cos((hour - 15) / 24 * 2 * Math.PI);
        double temperature = Math.round((fahrenheit ? celsius * 9 / 5 + 32 : celsius) * 10) / 10.0;
        int day = hour >= (Integer) s[7] && hour < (Integer) s[8] ? 1 : 0;
        StringBuilder units = new StringBuilder("\"time\":\"" + (unix ? "unixtime" : "iso8601") + "\",\"interval\":\"seconds\"");
        StringBuilder current = new StringBuilder("\"time\":" + (unix ? String.valueOf(time)
                : "\"" + local.toLocalDateTime().toString() + "\"") + ",\"interval\":900");
        for (String v : q.getOrDefault("current", "").split(",")) {
            if (v.isEmpty()) continue;
            switch (v) {
                case "temperature_2m" -> { units.append(",\"temperature_2m\":\"").append(fahrenheit ? "°F" : "°C").append('"');
                    current.append(",\"temperature_2m\":").append(temperature); }
                case "weather_code" -> { units.append(",\"weather_code\":\"wmo code\"");
                    current.append(",\"weather_code\":").append(s[6]); }
                case "is_day" -> { units.append(",\"is_day\":\"\"");
                    current.append(",\"is_day\":").append(day); }
                default -> { reply(x, 400, error("Cannot initialize WeatherVariable from invalid String value " + v + " for key current")); return; }
            }
        }
        int offset = zone.getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds();
        reply(x, 200, String.format(Locale.ROOT, "{\"latitude\":%.2f,\"longitude\":%.2f,\"generationtime_ms\":0.1,"
                + "\"utc_offset_seconds\":%d,\"timezone\":\"%s\",\"elevation\":%.1f,\"current_units\":{%s},\"current\":{%s}}",
                lat, lon, offset, zone.getId(), (Double) s[3], units, current));
    }

    static Object[] nearest(double lat, double lon) {
        Object[] best = STATIONS[0];
        double bestDistance = Double.MAX_VALUE;
        for (Object[] s : STATIONS) {
            double d = Math.pow(lat - (Double) s[1], 2) + Math.pow(lon - (Double) s[2], 2);
            if (d < bestDistance) { bestDistance = d; best = s; }
        }
        return best;
    }

    static String error(String reason) {
        return "{\"error\":true,\"reason\":\"" + reason.replace("\"", "'") + "\"}";
    }

    static void reply(HttpExchange x, int status, String json) throws IOException {
        Stubs.reply(x, status, "application/json; charset=utf-8", json);
    }
}
