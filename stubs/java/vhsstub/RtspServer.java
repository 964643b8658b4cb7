/*
 * Serves one H.264 track over RTSP on a TCP connection. Every request needs Basic credentials that
 * the predicate given at construction accepts. Between PLAY and PAUSE or TEARDOWN it sends frames
 * it encodes itself, as RTP interleaved in the same connection. Tests can read the requests
 * received, make the next frames undecodable and end every session with an RTCP BYE.
 */
package vhsstub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * A plain stand-in of a camera's RTSP stream, part of the VHS server stand-in: it checks the
 * credentials, describes one H.264 track, and between PLAY and PAUSE or TEARDOWN sends frames it
 * encodes itself (jcodec) from solid pictures whose colour changes, at the size and rate the URL
 * names (?resolution=WxH&fps=N), as RTP interleaved in the RTSP connection. Not part of the app.
 */
public class RtspServer {
    private static final int MAX_PAYLOAD = 1400;

    private final ServerSocket serverSocket;
    private final BiPredicate<String, String> credentials;
    private final List<String> methods = Collections.synchronizedList(new ArrayList<>());
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private volatile int brokenFrames;

    public RtspServer(InetAddress address, int port, BiPredicate<String, String> credentials) throws IOException {
        this.credentials = credentials;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        Thread acceptor = new Thread(this::accept, "rtsp-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Every request received so far, as "METHOD url". */
    public List<String> methods() {
        synchronized (methods) {
            return new ArrayList<>(methods);
        }
    }

    /** Makes the next frames sent undecodable: a slice naming a parameter set that was never sent. */
    public void setBrokenFrames(int count) {
        brokenFrames = count;
    }

    /** Ends every session from the camera's side with an RTCP BYE. */
    public void sendBye() throws IOException {
        for (Connection connection : connections) {
            connection.bye();
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private class Connection extends Thread {
        private final Socket socket;
        private final OutputStream out;
        private final String sessionId = Long.toHexString(System.nanoTime());
        private int width = 320, height = 240, fps = 5;
        private volatile Thread sender;
        private int sequence;
        private long timestamp;

        Connection(Socket socket) throws IOException {
            super("rtsp-stand-in-session");
            setDaemon(true);
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String line;
                while ((line = readLine(in)) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    Map<String, String> headers = new HashMap<>();
                    String header;
                    while ((header = readLine(in)) != null && !header.isEmpty()) {
                        int colon = header.indexOf(':');
                        headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                    }
                    String[] request = line.split(" ");
                    methods.add(request[0] + " " + request[1]);
                    if (!handle(request[0], request[1], headers)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        private boolean authorised(Map<String, String> headers) {
            String authorization = headers.get("authorization");
            if (authorization == null || !authorization.startsWith("Basic ")) {
                return false;
            }
            String[] userPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return userPassword.length == 2 && credentials.test(userPassword[0], userPassword[1]);
        }

        private boolean handle(String method, String url, Map<String, String> headers) throws IOException {
            String cseq = "CSeq: " + headers.get("cseq") + "\r\n";
            if (!authorised(headers)) {
                reply("401 Unauthorized", cseq + "WWW-Authenticate: Basic realm=\"VHS\"\r\n", null);
                return true;
            }
            switch (method) {
            case "OPTIONS":
                reply("200 OK", cseq + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n", null);
                return true;
            case "DESCRIBE": {
                for (String pair : String.valueOf(URI.create(url).getQuery()).split("&")) {
                    if (pair.startsWith("resolution=")) {
                        String[] size = pair.substring(11).split("x");
                        width = Integer.parseInt(size[0]);
                        height = Integer.parseInt(size[1]);
                    } else if (pair.startsWith("fps=")) {
                        fps = Math.max(1, Integer.parseInt(pair.substring(4)));
                    }
                }
                List<ByteBuffer> nals = H264Utils.splitFrame(H264Encoder.createH264Encoder()
                        .encodeFrame(picture(0), ByteBuffer.allocate(width * height * 3)).getData());
                String sets = base64(nals.get(0)) + "," + base64(nals.get(1));
                String sdp = "v=0\r\no=- " + sessionId + " 1 IN IP4 0.0.0.0\r\ns=VHS camera\r\nt=0 0\r\n"
                        + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                        + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + sets + "\r\n"
                        + "a=framesize:96 " + width + "-" + height + "\r\na=control:trackID=1\r\n";
                String base = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
                reply("200 OK", cseq + "Content-Base: " + base + "/\r\nContent-Type: application/sdp\r\n", sdp);
                return true;
            }
            case "SETUP":
                // The client's Transport header is ignored: SETUP always answers TCP interleaved
                // channels 0-1 and the same session id. PLAY, PAUSE and TEARDOWN do not check the
                // Session header. A camera would answer for its own transport and session.
                reply("200 OK", cseq + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + sessionId + ";timeout=60\r\n", null);
                return true;
            case "PLAY":
                reply("200 OK", cseq + "Session: " + sessionId + "\r\n", null);
                startSending();
                return true;
            case "PAUSE":
                stopSending();
                reply("200 OK", cseq + "Session: " + sessionId + "\r\n", null);
                return true;
            case "TEARDOWN":
                stopSending();
                reply("200 OK", cseq + "Session: " + sessionId + "\r\n", null);
                return false;
            default:
                reply("405 Method Not Allowed", cseq, null);
                return true;
            }
        }

        private String base64(ByteBuffer nal) {
            byte[] bytes = new byte[nal.remaining()];
            nal.duplicate().get(bytes);
            return Base64.getEncoder().encodeToString(bytes);
        }

        private void reply(String status, String headers, String body) throws IOException {
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            String head = "RTSP/1.0 " + status + "\r\n" + headers + (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
            synchronized (out) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
            }
        }

        /** A solid picture whose colour follows the frame number. */
        private Picture picture(int frame) {
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            // Each frame is one flat colour taken from the frame number, not a camera picture, so
            // a player only sees the colour change.
            java.util.Arrays.fill(picture.getPlaneData(0), (byte) (frame * 8 % 200 - 100));
            java.util.Arrays.fill(picture.getPlaneData(1), (byte) (frame % 2 == 0 ? 60 : -60));
            java.util.Arrays.fill(picture.getPlaneData(2), (byte) (frame % 3 == 0 ? -40 : 40));
            return picture;
        }

        private synchronized void startSending() {
            stopSending();
            Thread thread = new Thread(() -> {
                H264Encoder encoder = H264Encoder.createH264Encoder();
                ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);
                try {
                    for (int frame = 0; sender == Thread.currentThread(); frame++) {
                        buffer.clear();
                        List<ByteBuffer> nals = H264Utils.splitFrame(encoder.encodeFrame(picture(frame), buffer).getData());
                        if (brokenFrames > 0) {
                            brokenFrames--;
                            nals = List.of(ByteBuffer.wrap(new byte[] {0x65, (byte) 0x88, 0x34}));
                        }
                        for (int i = 0; i < nals.size(); i++) {
                            sendNal(nals.get(i), i == nals.size() - 1);
                        }
                        timestamp += 90000 / fps;
                        Thread.sleep(1000 / fps);
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped or the client went away
                }
            }, "rtsp-stand-in-sender");
            thread.setDaemon(true);
            sender = thread;
            thread.start();
        }

        private synchronized void stopSending() {
            Thread thread = sender;
            sender = null;
            if (thread != null) {
                thread.interrupt();
            }
        }

        /** One NAL unit as one RTP packet, or as FU-A fragments when it is large. */
        private void sendNal(ByteBuffer nal, boolean last) throws IOException {
            byte[] bytes = new byte[nal.remaining()];
            nal.get(bytes);
            if (bytes.length <= MAX_PAYLOAD) {
                sendRtp(bytes, 0, bytes.length, null, last);
                return;
            }
            for (int offset = 1; offset < bytes.length; offset += MAX_PAYLOAD) {
                int length = Math.min(MAX_PAYLOAD, bytes.length - offset);
                boolean start = offset == 1;
                boolean end = offset + length >= bytes.length;
                byte[] header = {(byte) ((bytes[0] & 0xE0) | 28), (byte) ((start ? 0x80 : 0) | (end ? 0x40 : 0) | (bytes[0] & 0x1F))};
                sendRtp(bytes, offset, length, header, last && end);
            }
        }

        private void sendRtp(byte[] payload, int offset, int length, byte[] prefix, boolean marker) throws IOException {
            int prefixLength = prefix == null ? 0 : prefix.length;
            ByteBuffer packet = ByteBuffer.allocate(4 + 12 + prefixLength + length);
            packet.put((byte) '$').put((byte) 0).putShort((short) (12 + prefixLength + length));
            // The SSRC is the same fixed constant for every connection and every track, and the
            // timestamp only grows by 90000/fps per frame. For example, at 5 fps it grows by
            // 18000.
            packet.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) sequence++)
                    .putInt((int) timestamp).putInt(0x56485331);
            if (prefix != null) {
                packet.put(prefix);
            }
            packet.put(payload, offset, length);
            synchronized (out) {
                out.write(packet.array());
                out.flush();
            }
        }

        void bye() throws IOException {
            stopSending();
            ByteBuffer packet = ByteBuffer.allocate(4 + 8);
            packet.put((byte) '$').put((byte) 1).putShort((short) 8);
            // The BYE goes on interleaved channel 1 with the same fixed SSRC. It carries no sender
            // report and no reason, and the RTSP connection stays open.
            packet.put((byte) 0x81).put((byte) 203).putShort((short) 1).putInt(0x56485331);
            synchronized (out) {
                out.write(packet.array());
                out.flush();
            }
        }

        void close() {
            stopSending();
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = sb.length();
                return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
