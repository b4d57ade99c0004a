/*
 * Stand-in for the two Roku TVs (ECP on port 8060): the Living room TV answers on 127.0.0.1 and
 * the Bedroom TV on 127.0.0.2 (runs map the TVs' addresses there through Ecp.transport).
 * Each keeps its power, volume, mute and input: /keypress/<key> changes them, /launch/<input>
 * switches the input, /query/device-info reports them with its serial, and /query/active-app
 * names the input in front (on the box's input, the app the box shows).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class RokuTv {
    final String name, serial, model, boxInput;
    boolean on = true, muted;
    int volume = 20;
    String input = "home";

    RokuTv(String name, String serial, String model, String boxInput) {
        this.name = name; this.serial = serial; this.model = model; this.boxInput = boxInput;
    }

    static void start() throws IOException {
        listen("127.0.0.1", new RokuTv("Living room", "X01200EX70FY", "75\" TCL Roku TV", "tvinput.hdmi4"));
        listen("127.0.0.2", new RokuTv("Bedroom", "YN002A773659", "50\" Hisense Roku TV", "tvinput.hdmi2"));
    }

    static void listen(String address, RokuTv tv) throws IOException {
        TvBox.serve(new ServerSocket(8060, 16, InetAddress.getByName(address)), tv::take);
    }

    void take(Socket s) throws IOException {
        String[] line = TvBox.request(s.getInputStream(), new HashMap<>()).split(" ");
        String method = line[0], path = line[1];
        int status = 200;
        String body = "";
        synchronized (this) {
            if (method.equals("POST") && path.startsWith("/keypress/")) status = press(path.substring(10));
            else if (method.equals("POST") && path.startsWith("/launch/tvinput.hdmi")) { input = path.substring(8); on = true; }
            else if (method.equals("GET") && path.equals("/query/device-info")) body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n"
                    + "<serial-number>" + serial + "</serial-number>\n<model-name>" + model + "</model-name>\n"
                    + "<user-device-name>" + name + " TV</user-device-name>\n<power-mode>" + (on ? "PowerOn" : "DisplayOff") + "</power-mode>\n"
                    + "<volume>" + volume + "</volume>\n<muted>" + muted + "</muted>\n</device-info>\n";
            else if (method.equals("GET") && path.equals("/query/active-app")) body = "<active-app><app id=\"" + input + "\">"
                    + (input.equals(boxInput) && TvBox.box != null ? TvBox.box.title() : input) + "</app></active-app>\n";
            else status = 404;
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + data.length
                + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /** A key press; volume keys act only while the TV is on. */
    int press(String key) {
        switch (key) {
            case "Power" -> on = !on;
            case "PowerOff" -> on = false;
            case "PowerOn" -> on = true;
            case "VolumeUp" -> { if (on) { volume = Math.min(100, volume + 1); muted = false; } }
            case "VolumeDown" -> { if (on) volume = Math.max(0, volume - 1); }
            case "VolumeMute" -> { if (on) muted = !muted; }
            case "Home" -> input = "home";
            default -> { return 400; }
        }
        return 200;
    }
}
