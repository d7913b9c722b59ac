package com.lanrevan.app.stream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 仅监听回环地址的极小 HTTP/1.1 媒体服务。
 *
 * <p>每个已注册的源对应一个随机 token，请求路径为 /stream/&lt;token&gt;；
 * 支持 GET、HEAD 和单段 Range 请求。</p>
 */
public final class MediaStreamServer {
    private static final String PATH_PREFIX = "/stream/";
    private static final int BUFFER_SIZE = 65536;
    /**
     * Caps the summed length of the request line and header lines, terminators excluded; past it
     * the client gets 431.
     */
    private static final int MAX_HEADER_BYTES = 16 * 1024;
    /**
     * A single line longer than this aborts the request with an IOException, so readLine never
     * buffers more than this per line.
     */
    private static final int MAX_LINE_BYTES = 8 * 1024;

    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final Map<String, StreamSource> sources = new ConcurrentHashMap<String, StreamSource>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Set by each handler once the headers are read, and idleMillis measures from it. It starts at
     * construction time, so a new server does not count as idle.
     */
    private final AtomicLong lastAccess = new AtomicLong(System.currentTimeMillis());
    /**
     * Volatile so the accept thread sees the flag that close() sets.
     */
    private volatile boolean closed;

    public MediaStreamServer() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        // Port 0 lets the OS choose a free port, which port() reads back. Binding to the loopback
        // address keeps other hosts out, and the backlog is 8.
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        serverSocket = socket;
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            // Thread-name counter, guarded by newThread being synchronized.
            private int seq;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread worker = new Thread(runnable, "media-stream-" + (++seq));
                // Workers and the acceptor are daemon threads, so they do not keep the process's
                // JVM alive.
                worker.setDaemon(true);
                return worker;
            }
        });
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "media-stream-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public long idleMillis() {
        return System.currentTimeMillis() - lastAccess.get();
    }

    /**
     * Each call makes a new token, so registering the same source twice yields two URLs; the URL
     * embeds the current port.
     */
    public String register(StreamSource source) {
        if (source == null) {
            return null;
        }
        String token = token();
        sources.put(token, source);
        return "http://127.0.0.1:" + port() + PATH_PREFIX + token;
    }

    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts the workers, which ends any handler sleeping in the streaming
        // wait.
        pool.shutdownNow();
        for (StreamSource source : sources.values()) {
            try {
                source.close();
            } catch (Throwable ignored) {
            }
        }
        sources.clear();
    }

    private void acceptLoop() {
        while (!closed) {
            final Socket client;
            try {
                // accept() throws once the socket is closed, which is how this loop exits after
                // close().
                client = serverSocket.accept();
            } catch (IOException error) {
                return;
            }
            try {
                pool.execute(new Handler(client));
            } catch (RejectedExecutionException error) {
                // After shutdownNow the pool rejects work, so late connections are closed at once.
                closeQuietly(client);
            }
        }
    }

    private final class Handler implements Runnable {
        private final Socket client;

        Handler(Socket client) {
            this.client = client;
        }

        @Override
        public void run() {
            try {
                // A 15-second read timeout keeps a stalled client from holding a worker forever
                // while the request is read.
                client.setSoTimeout(15000);
                BufferedInputStream input = new BufferedInputStream(client.getInputStream());
                OutputStream output = new BufferedOutputStream(client.getOutputStream());
                String request = readLine(input);
                if (request == null) {
                    return;
                }
                // Only the method and path are used; any HTTP version token is ignored.
                String[] parts = request.split(" ");
                if (parts.length < 2) {
                    writeText(output, 400, "Bad Request");
                    return;
                }
                String method = parts[0].toUpperCase(Locale.US);
                String path = parts[1];
                String range = null;
                int headerBytes = request.length();
                while (true) {
                    String line = readLine(input);
                    // A blank line ends the headers, and end of stream is treated the same way.
                    if (line == null || line.length() == 0) {
                        break;
                    }
                    headerBytes += line.length();
                    if (headerBytes > MAX_HEADER_BYTES) {
                        writeText(output, 431, "Request Header Fields Too Large");
                        return;
                    }
                    int colon = line.indexOf(':');
                    // Header names are compared case-insensitively; if Range appears more than
                    // once, the last one wins.
                    if (colon > 0 && "range".equals(line.substring(0, colon).trim()
                            .toLowerCase(Locale.US))) {
                        range = line.substring(colon + 1).trim();
                    }
                }
                // Access time is recorded even for requests later answered with 405 or 404, as
                // long as the headers were read in full.
                lastAccess.set(System.currentTimeMillis());
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    writeText(output, 405, "Method Not Allowed");
                    return;
                }
                String token = pathId(path);
                StreamSource source = token == null ? null : sources.get(token);
                if (source == null) {
                    writeText(output, 404, "Not Found");
                    return;
                }
                long total = source.length();
                long start = 0L;
                // The default is the whole body. For total 0, end is -1, which is why
                // responseLength is forced to 0 below.
                long end = total - 1L;
                boolean partial = false;
                // Range is ignored for empty sources. An unparsable or unsatisfiable range gets
                // 416 with the total size.
                if (range != null && total > 0L) {
                    long[] parsed = parseRange(range, total);
                    if (parsed == null) {
                        write416(output, total);
                        return;
                    }
                    start = parsed[0];
                    end = parsed[1];
                    partial = true;
                }
                // Bounds are inclusive, so start 100 and end 999 give 900 bytes.
                long responseLength = total <= 0L ? 0L : end - start + 1L;
                StringBuilder response = new StringBuilder(160);
                response.append("HTTP/1.1 ")
                        .append(partial ? "206 Partial Content" : "200 OK")
                        .append("\r\n")
                        .append("Content-Type: ").append(safeHeader(source.mimeType()))
                        .append("\r\n")
                        .append("Accept-Ranges: bytes\r\n")
                        .append("Content-Length: ").append(responseLength)
                        .append("\r\n");
                if (partial) {
                    response.append("Content-Range: bytes ").append(start).append('-')
                            .append(end).append('/').append(total).append("\r\n");
                }
                response.append("Cache-Control: no-store\r\n")
                        .append("Connection: close\r\n")
                        .append("\r\n");
                // The headers are written as ISO-8859-1 bytes, and safeHeader has already stripped
                // CR and LF from the MIME type.
                output.write(response.toString().getBytes("ISO-8859-1"));
                // HEAD requests and empty bodies end after the headers.
                if ("HEAD".equals(method) || responseLength <= 0L) {
                    output.flush();
                    return;
                }
                if (source.isStreaming()) {
                    // Passes the inclusive span about to be sent to a streaming source before the
                    // first read.
                    source.onRangeRequest(start, end);
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                long remaining = responseLength;
                long offset = start;
                // The wait budget for a streaming source that has no data yet.
                final long STREAM_WAIT_MS = 90000L;
                long deadline = System.currentTimeMillis() + STREAM_WAIT_MS;
                while (remaining > 0L) {
                    int requested = (int) Math.min(buffer.length, remaining);
                    int read = source.read(offset, buffer, 0, requested);
                    if (read <= 0) {
                        // Non-streaming sources stop at the first empty read; streaming ones stop
                        // only once the deadline has passed.
                        if (!source.isStreaming() || System.currentTimeMillis() > deadline) {
                            break;
                        }
                        try {
                            // 流式源的数据尚未到达：先把已读数据送出，再稍等重试，直到超时。
                            output.flush();
                            Thread.sleep(150L);
                            continue;
                        } catch (InterruptedException error) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    output.write(buffer, 0, read);
                    offset += read;
                    remaining -= read;
                    // For streaming sources each chunk is flushed at once and the deadline is
                    // pushed back, so the 90-second limit counts time without progress, not total
                    // time.
                    if (source.isStreaming()) {
                        output.flush();
                        deadline = System.currentTimeMillis() + STREAM_WAIT_MS;
                    }
                }
                output.flush();
            } catch (Throwable ignored) {
            } finally {
                // Connection: close is always sent, so each connection carries exactly one
                // response.
                closeQuietly(client);
            }
        }
    }

    /**
     * Parses one byte-range spec against total and returns inclusive {start, end}, or null for
     * anything that should get 416. For total 1000, "bytes=100-" gives 100..999 and "bytes=-300"
     * gives 700..999. "bytes=900-5000" is clamped to 900..999. "bytes=1000-" and any list with a
     * comma give null.
     */
    static long[] parseRange(String header, long total) {
        if (header == null) {
            return null;
        }
        String value = header.trim();
        if (!value.toLowerCase(Locale.US).startsWith("bytes=")) {
            return null;
        }
        value = value.substring(6).trim();
        if (value.length() == 0 || value.indexOf(',') >= 0) {
            return null;
        }
        int dash = value.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            String startText = value.substring(0, dash).trim();
            String endText = value.substring(dash + 1).trim();
            long start;
            long end;
            if (startText.length() == 0) {
                // An empty or non-numeric suffix, as in "bytes=-", throws NumberFormatException
                // and ends in null.
                long suffix = Long.parseLong(endText);
                if (suffix <= 0L || total <= 0L) {
                    return null;
                }
                // A suffix longer than the source means the whole source; for total 1000,
                // "bytes=-5000" becomes 0..999.
                if (suffix > total) {
                    suffix = total;
                }
                start = total - suffix;
                end = total - 1L;
            } else {
                start = Long.parseLong(startText);
                if (start < 0L || start >= total) {
                    return null;
                }
                end = endText.length() == 0 ? total - 1L : Long.parseLong(endText);
            }
            // An inverted range such as "bytes=500-100" is rejected.
            if (end < start) {
                return null;
            }
            if (end >= total) {
                end = total - 1L;
            }
            return new long[]{start, end};
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /**
     * Extracts the token from /stream/<token> after dropping any query string. An empty token, or
     * one with another slash, gives null, which the handler answers with 404.
     */
    private static String pathId(String path) {
        if (path == null) {
            return null;
        }
        int question = path.indexOf('?');
        if (question >= 0) {
            path = path.substring(0, question);
        }
        if (!path.startsWith(PATH_PREFIX)) {
            return null;
        }
        String id = path.substring(PATH_PREFIX.length());
        if (id.length() == 0 || id.indexOf('/') >= 0) {
            return null;
        }
        return id;
    }

    private static String safeHeader(String value) {
        if (value == null || value.length() == 0) {
            return "application/octet-stream";
        }
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * Plain-text reply whose body is the status text; Content-Length counts its UTF-8 bytes.
     */
    private void writeText(OutputStream output, int code, String text) throws IOException {
        String head = "HTTP/1.1 " + code + " " + text + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + text.getBytes("UTF-8").length + "\r\n"
                + "Connection: close\r\n\r\n";
        output.write(head.getBytes("ISO-8859-1"));
        output.write(text.getBytes("UTF-8"));
        output.flush();
    }

    private void write416(OutputStream output, long total) throws IOException {
        String head = "HTTP/1.1 416 Range Not Satisfiable\r\n"
                + "Content-Range: bytes */" + total + "\r\n"
                + "Content-Length: 0\r\n"
                + "Connection: close\r\n\r\n";
        output.write(head.getBytes("ISO-8859-1"));
        output.flush();
    }

    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int next = input.read();
            if (next < 0) {
                // At end of stream a partial last line is still returned, or null if nothing was
                // read.
                return line.length() == 0 ? null : line.toString();
            }
            if (next == '\n') {
                return line.toString();
            }
            // Carriage returns are dropped anywhere in the line, so both CRLF and bare LF endings
            // work; each byte becomes one char.
            if (next != '\r') {
                line.append((char) next);
            }
            if (line.length() > MAX_LINE_BYTES) {
                throw new IOException("line too long");
            }
        }
    }

    /**
     * Builds 16 random bytes as 32 lowercase hex digits. Masking with 0x0F keeps each nibble in
     * 0..15 despite the sign extension of negative bytes.
     */
    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit((value >> 4) & 0x0F, 16));
            out.append(Character.forDigit(value & 0x0F, 16));
        }
        return out.toString();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
