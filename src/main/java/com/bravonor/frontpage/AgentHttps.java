/*
 * Sends one HTTP/1.1 request to the fixed agent host over a hand-built TLS socket. It passes the
 * status, parsed headers and framed body to a Reader. Only GET and POST under the agents path are
 * allowed, and NetGate.check runs first. The raw socket is registered with lease.io so cancelling
 * it closes the socket, and lease.io timeouts bound the connect and reads. Response parsing caps
 * line and header sizes, refuses redirects and non-identity encodings, and entity() limits the
 * body to its Content-Length or decodes chunks.
 */
package com.bravonor.frontpage;

import com.bravonor.net.NetGate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class AgentHttps {
    static final String HOST = "agents.family.example";

    interface Reader<T> {
        T read(int status, Map<String, List<String>> headers, InputStream body)
                throws IOException;
    }

    static <T> T exchange(AgentIoLease lease, String method, String path, String cookie, String contentType,
                          Map<String, String> headers, byte[] body, Reader<T> reader)
            throws IOException {
        // Since && binds tighter than ||, this fails on a bad path or on any method other than GET
        // or POST; the path charset excludes dots, queries and percent escapes.
        if (!path.startsWith("/family/agents/") || !path.matches("[/a-z_-]+")
                || !method.equals("GET") && !method.equals("POST"))
            throw new IOException("invalid agent operation");
        NetGate.check("https://" + HOST + path);

        Socket raw = new Socket();
        Closeable registration = raw::close;
        try (raw) {
            lease.io.register(registration);
            try {
                raw.connect(new InetSocketAddress(HOST, 443),
                        lease.io.timeout(5000));
                try (SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(raw, HOST, 443, true)) {
                    socket.setSoTimeout(lease.io.timeout(30000));
                    SSLParameters parameters = socket.getSSLParameters();
                    // HTTPS endpoint identification makes the handshake check the certificate
                    // against the host; ALPN offers only http/1.1, and a server that negotiates
                    // nothing yields null or empty, which is accepted.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    parameters.setApplicationProtocols(new String[]{"http/1.1"});
                    socket.setSSLParameters(parameters);
                    socket.startHandshake();
                    String protocol = socket.getApplicationProtocol();
                    if (protocol != null && !protocol.isEmpty() && !protocol.equals("http/1.1"))
                        throw new IOException("unexpected agent protocol");

                    StringBuilder request = new StringBuilder()
                            .append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
                    header(request, "Host", HOST);
                    header(request, "Origin", "https://" + HOST);
                    // With close, a response without length or chunking can run to EOF, which
                    // entity() allows.
                    header(request, "Connection", "close");
                    header(request, "Cookie", cookie);
                    header(request, "Accept-Encoding", "identity");
                    // Always sent, so an empty GET body declares 0; header() rejects empty values
                    // and CR or LF, so the cookie must be non-empty printable ASCII and no value
                    // can add lines.
                    header(request, "Content-Length", Integer.toString(body.length));
                    if (!contentType.isEmpty())
                        header(request, "Content-Type", contentType);
                    for (Map.Entry<String, String> entry : headers.entrySet())
                        header(request, entry.getKey(), entry.getValue());
                    OutputStream output = socket.getOutputStream();
                    lease.io.check();
                    output.write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
                    output.write(body);
                    output.flush();

                    // Buffered because line() reads one byte at a time.
                    InputStream stream = new BufferedInputStream(lease.guard(socket.getInputStream()));
                    String statusLine = line(stream);
                    // Only statuses 200 to 599 pass; in "HTTP/1.1 204 No Content" the code sits at
                    // indices 9 to 11, giving 204.
                    if (!statusLine.matches("HTTP/1\\.[01] [2-5][0-9]{2}( [ -~]*)?"))
                        throw invalid();
                    int status = Integer.parseInt(statusLine.substring(9, 12));
                    Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
                    // The status line and each header line plus 2 for CRLF count toward a 32 KiB
                    // cap, with at most 64 headers; separator < 1 rejects a missing or leading
                    // colon.
                    int bytes = statusLine.length(), count = 0;
                    while (true) {
                        String header = line(stream);
                        if (header.isEmpty()) break;
                        bytes += header.length() + 2;
                        int separator = header.indexOf(':');
                        if (++count > 64 || bytes > 32 * 1024 || separator < 1) throw invalid();
                        // Names are lowercased so single() can look them up in lowercase, and
                        // repeated names collect into one list.
                        String name = header.substring(0, separator).toLowerCase(Locale.ROOT);
                        if (!name.matches("[a-z0-9-]+")) throw invalid();
                        responseHeaders.computeIfAbsent(name, ignored -> new ArrayList<>())
                                .add(header.substring(separator + 1).trim());
                    }
                    if (status >= 300 && status < 400) throw new IOException("agent redirect refused");
                    InputStream entity = entity(stream, responseHeaders);
                    lease.io.check();
                    // The checks around the reader let a cancellation during reading surface even
                    // if the reader returned a value.
                    T result = reader.read(status, responseHeaders, lease.guard(entity));
                    lease.io.check();
                    return result;
                }
            } finally {
                lease.io.release(registration);
            }
        }
    }

    private static void header(StringBuilder request, String name, String value) throws IOException {
        if (!name.matches("[A-Za-z0-9-]+") || !value.matches("[ -~]+")) throw invalid();
        request.append(name).append(": ").append(value).append("\r\n");
    }

    private static String line(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Runs 8193 iterations, so a line holds at most 8192 printable bytes before CRLF; EOF, a
        // bare LF or a CR without LF all fall below 32 and are rejected.
        for (int i = 0; i <= 8 * 1024; ++i) {
            int value = stream.read();
            if (value == '\r' && stream.read() == '\n') return bytes.toString("US-ASCII");
            if (value < 32 || value > 126) throw invalid();
            bytes.write(value);
        }
        throw invalid();
    }

    /**
     * Returns null when absent and rejects a header that appears more than once.
     */
    private static String single(Map<String, List<String>> headers, String name) throws IOException {
        List<String> values = headers.get(name);
        if (values == null) return null;
        if (values.size() != 1) throw invalid();
        return values.get(0);
    }

    static InputStream entity(InputStream source, Map<String, List<String>> headers)
            throws IOException {
        String transfer = single(headers, "transfer-encoding");
        String length = single(headers, "content-length");
        String encoding = single(headers, "content-encoding");
        if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw invalid();
        // Without either header the body runs to EOF, relying on the Connection: close request.
        if (transfer == null && length == null) return source;
        boolean chunked = transfer != null;
        // Sending both headers, or any transfer coding other than chunked, is rejected.
        if (chunked && (!"chunked".equalsIgnoreCase(transfer) || length != null)) throw invalid();
        // Leading zeros are refused, so "0012" fails; up to ten digits, parsed as a long.
        if (!chunked && !length.matches("0|[1-9][0-9]{0,9}")) throw invalid();

        // Body limited to the declared length or decoded from chunks.
        return new InputStream() {
            // remaining counts bytes left in the current chunk or the declared body; first marks
            // that no chunk data yet needs its closing CRLF.
            private long remaining = chunked ? 0 : Long.parseLong(length);
            private boolean finished, first = true;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int count = read(one, 0, 1);
                return count < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                // Returns 0 for a zero count even when finished, as InputStream requires.
                if (count == 0) return 0;
                if (finished) return -1;
                // At a chunk boundary, the previous chunk's CRLF must be an empty line, and the
                // size is 1 to 8 hex digits with no extensions. A zero size must be followed by an
                // empty line, so trailers are rejected. For "5\r\nhello\r\n0\r\n\r\n", reads
                // return hello, then consume the empty line, size 0 and the final empty line.
                if (remaining == 0 && chunked) {
                    if (!first && !line(source).isEmpty()) throw invalid();
                    first = false;
                    String size = line(source);
                    if (!size.matches("[0-9a-fA-F]{1,8}")) throw invalid();
                    remaining = Long.parseLong(size, 16);
                    if (remaining == 0 && !line(source).isEmpty()) throw invalid();
                }
                if (remaining == 0) {
                    finished = true;
                    return -1;
                }
                // Reads never go past the current chunk or declared length, and an early EOF is
                // reported as truncation.
                int maximum = (int) Math.min(remaining, count);
                int read = source.read(buffer, offset, maximum);
                if (read < 0) throw new EOFException("agent response truncated");
                remaining -= read;
                return read;
            }
        };
    }

    private static IOException invalid() {
        return new IOException("invalid agent HTTP framing");
    }
}
