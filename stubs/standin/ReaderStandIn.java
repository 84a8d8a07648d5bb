// Stand-in for a barcode reader device (a device, not rebuilt): speaks DMCC over a byte stream
// (loopback TCP, Bluetooth socket streams or the MX Connect service), answers the commands the SDK
// sends, keeps its settings (GET answers what SET stored), and on TRIGGER ON "reads" the text its
// caller gave it, sending the result types that DATA.RESULT-TYPE asks for.
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvilio.cmbsdk.DmccResponseStatus;
import com.solvilio.cmbsdk.enums.ResultType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each serve call, and each connection accepted by listen, runs its own session on a daemon
 * thread, and all sessions share one settings map, so a value stored by SET in one session is what
 * GET answers in another, and CONFIG.DEFAULT resets it for all of them. A session's output joins
 * dmccClients once it sends its first "||" line, which lets setOnline push a status event to every
 * such client. Command replies start with "||0", followed by ":id" when the command carried one,
 * while results and events pushed from read and event start with "||::". Commands in response mode
 * 0 are answered into a throwaway buffer, but their trigger events and results still go to the
 * real output. write locks on the output stream, so the bytes of one message are not mixed with a
 * message another thread sends on the same stream. close shuts every server, socket and stream
 * recorded in opened, which stops the threads waiting on them.
 */
public class ReaderStandIn {
    // Status codes as the SDK numbers them.
    private static final int NO_ERROR = DmccResponseStatus.NO_ERROR.getValue(),
            READ_STRING = DmccResponseStatus.READ_STRING.getValue(), XML_RESULT = DmccResponseStatus.XML_RESULT.getValue(),
            XML_STATISTICS = DmccResponseStatus.XML_STATISTICS.getValue(), IMAGE = DmccResponseStatus.IMAGE.getValue(),
            IMAGE_GRAPHICS = DmccResponseStatus.IMAGE_GRAPHICS.getValue(),
            CODE_QUALITY = DmccResponseStatus.CODE_QUALITY_DATA.getValue(),
            STATUS_EVENT = DmccResponseStatus.STATUS_EVENT.getValue(),
            TRAINING_RESULT = DmccResponseStatus.TRAINIG_RESULT.getValue(),
            INVALID_COMMAND = DmccResponseStatus.INVALID_COMMAND.getValue(),
            INVALID_PARAM = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE.getValue(),
            READER_OFFLINE = DmccResponseStatus.READER_OFFLINE.getValue();
    // ||[checksum][:id][;response mode]>command
    private static final Pattern COMMAND = Pattern.compile("\\|\\|\\d*(?::(\\d*))?(?:;(\\d+))?>\\s*(\\S+)\\s*(.*)");

    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<Closeable> opened = new CopyOnWriteArrayList<>();
    private final List<OutputStream> dmccClients = new CopyOnWriteArrayList<>();
    private final AtomicInteger resultId = new AtomicInteger();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile String nextRead = "";
    private volatile boolean online = true;
    private int goodReads;

    public ReaderStandIn() {
        defaults();
    }

    private void defaults() {
        settings.put("DEVICE.TYPE", "Reader stand-in");
        settings.put("DEVICE.NAME", "standin");
        settings.put("BATTERY.CHARGE", "90");
        settings.put("DATA.RESULT-TYPE", "3");
        settings.put("COM.DMCC-HEADER", "1");
        settings.put("COM.DMCC-EVENT", "0");
    }

    /** Serves on 127.0.0.1:port (0: a free port); returns the port. */
    public int listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        opened.add(server);
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        opened.add(socket);
                        serve(socket.getInputStream(), socket.getOutputStream());
                    }
                } catch (IOException ended) {
                }
            }
        });
        return server.getLocalPort();
    }

    /** Serves one stream pair on a daemon thread, until the input ends or close() is called. */
    public void serve(final InputStream in, final OutputStream out) {
        opened.add(in);
        opened.add(out);
        daemon(new Runnable() {
            @Override
            public void run() {
                session(in, out);
            }
        });
    }

    /** What the next TRIGGER ON reads. */
    public void setNextRead(String text) {
        nextRead = text;
    }

    /** Takes the reader offline (TRIGGER is refused) or back online; either way it sends a status event. */
    public void setOnline(boolean online) throws IOException {
        this.online = online;
        for (OutputStream out : dmccClients) {
            event(out, "<connection><status>" + (online ? "online" : "offline") + "</status></connection>");
        }
    }

    public String get(String key) {
        return settings.get(key.toUpperCase());
    }

    public void set(String key, String value) {
        settings.put(key.toUpperCase(), value);
    }

    /** The commands received so far (what follows the header's '>'), in order. */
    public List<String> commands() {
        return commands;
    }

    public void close() {
        for (Closeable c : opened) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        opened.clear();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ReaderStandIn");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Lines before the first DMCC command are a login (user name, then password; the password is
     * empty); after it, each "||" line is one command.
     */
    private void session(InputStream in, OutputStream out) {
        String user = null;
        boolean dmcc = false;
        try {
            String line;
            while ((line = readLine(in)) != null) {
                if (line.startsWith("||")) {
                    if (!dmcc) {
                        dmcc = true;
                        dmccClients.add(out);
                    }
                    command(line, out);
                } else if (!dmcc && user == null) {
                    user = line;
                } else if (!dmcc) {
                    write(out, (line.isEmpty() ? "Login succeeded\r\n" : "Login failed\r\n").getBytes(StandardCharsets.US_ASCII));
                    user = null;
                }
            }
        } catch (IOException ended) {
        } finally {
            dmccClients.remove(out);
            try {
                in.close();
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void command(String line, OutputStream out) throws IOException {
        commands.add(line.substring(line.indexOf('>') + 1));
        Matcher m = COMMAND.matcher(line);
        if (!m.matches()) {
            reply(out, null, INVALID_COMMAND, "");
            return;
        }
        // Response mode 0: the command is carried out but not answered.
        OutputStream to = "0".equals(m.group(2)) ? new ByteArrayOutputStream() : out;
        String id = m.group(1) == null || m.group(1).isEmpty() ? null : m.group(1);
        String name = m.group(3).toUpperCase();
        String[] args = m.group(4).trim().isEmpty() ? new String[0] : m.group(4).trim().split("\\s+", 2);
        String key = args.length > 0 ? args[0].toUpperCase() : "";
        String values = args.length > 1 ? args[1].trim() : "";
        switch (name) {
            case "GET":
                String value = settings.get(key);
                reply(to, id, value == null ? INVALID_PARAM : NO_ERROR, value == null ? "" : value);
                break;
            case "SET":
                if (key.isEmpty() || values.isEmpty()) {
                    reply(to, id, INVALID_PARAM, "");
                } else {
                    settings.put(key, values);
                    reply(to, id, NO_ERROR, "");
                }
                break;
            case "TRIGGER":
                if (!online) {
                    reply(to, id, READER_OFFLINE, "");
                } else if (key.equals("ON") || key.equals("OFF")) {
                    reply(to, id, NO_ERROR, "");
                    event(out, "<trigger><status>" + key.toLowerCase() + "</status></trigger>");
                    if (key.equals("ON")) {
                        read(out);
                    }
                } else {
                    reply(to, id, INVALID_PARAM, "");
                }
                break;
            case "CONFIG.DEFAULT":
            case "DEVICE.DEFAULT":
                // The connection's own settings (COM.*) stay as they are.
                for (String k : settings.keySet()) {
                    if (!k.startsWith("COM.")) {
                        settings.remove(k);
                    }
                }
                defaults();
                reply(to, id, NO_ERROR, "");
                break;
            case "BEEP":
            case "CONFIG.SAVE":
            case "COM.BUFFER-START-SEND":
                reply(to, id, NO_ERROR, "");
                break;
            case "LIVEIMG.SEND":
                // size, format (0 BMP, 1 JPEG, 2 PNG), quality: the answer is the image as a binary body.
                String[] live = m.group(4).trim().split("\\s+");
                if (live.length != 3 || !live[1].matches("[012]")) {
                    reply(to, id, INVALID_PARAM, "");
                } else {
                    byte[] image = image(nextRead, Integer.parseInt(live[1]));
                    write(to, concat(header(id, NO_ERROR, image.length), image));
                }
                break;
            default:
                reply(to, id, INVALID_COMMAND, "");
        }
    }

    /** Sends the result types that DATA.RESULT-TYPE asks for, all with the same response id. */
    private void read(OutputStream out) throws IOException {
        String text = nextRead;
        int types = number(settings.get("DATA.RESULT-TYPE"));
        int rid = resultId.incrementAndGet();
        synchronized (this) {
            goodReads++;
        }
        if (number(settings.get("COM.DMCC-HEADER")) == 0) {
            // Without the DMCC header only the bare read string goes out.
            write(out, (text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        if ((types & ResultType.XML_CONTENT.getValue()) != 0) {
            // XML content: the read string as XML, with the symbology identifier under decode/symbol/id.
            write(out, ("||::" + rid + "[" + READ_STRING + "]" + escape("<result><id>" + rid + "</id><decode><symbol><id>]Q1</id><data>"
                    + text.replace("&", "&amp;").replace("<", "&lt;") + "</data></symbol></decode></result>") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
        } else if ((types & ResultType.READ_STRING.getValue()) != 0) {
            write(out, ("||::" + rid + "[" + READ_STRING + "]" + escape(text) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        if ((types & ResultType.READ_XML.getValue()) != 0) {
            body(out, rid, XML_RESULT, "<?xml version=\"1.0\"?>\r\n<result id=\"" + rid + "\" image_id=\"" + rid
                    + "\" version=\"1\">\r\n<general>\r\n<status>GOOD READ</status>\r\n<full_string encoding=\"base64\">"
                    + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))
                    + "</full_string>\r\n<isGS1>0</isGS1>\r\n<symbology>QR</symbology>\r\n</general>\r\n</result>\r\n");
        }
        if ((types & ResultType.XML_STATISTICS.getValue()) != 0) {
            body(out, rid, XML_STATISTICS, "<?xml version=\"1.0\"?>\r\n<status version=\"2\"><statistics><read_stats><good_reads>"
                    + goodReads + "</good_reads><bad_reads>0</bad_reads></read_stats></statistics></status>\r\n");
        }
        if ((types & ResultType.IMAGE.getValue()) != 0) {
            body(out, rid, IMAGE, image(text, 2));
        }
        if ((types & ResultType.IMAGE_GRAPHICS.getValue()) != 0) {
            body(out, rid, IMAGE_GRAPHICS, "<svg id=\"" + rid + "\" xmlns=\"http://www.w3.org/2000/svg\"><g id=\"" + rid
                    + "\" stroke=\"#00FF00\"><text>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</text></g></svg>");
        }
        if ((types & ResultType.TRAINING_RESULTS.getValue()) != 0) {
            write(out, ("||::" + rid + "[" + TRAINING_RESULT + "]" + escape(text) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        if ((types & ResultType.CODE_QUALITY_DATA.getValue()) != 0) {
            body(out, rid, CODE_QUALITY, "<quality id=\"" + rid + "\"><symbology>QR</symbology><length>" + text.length() + "</length></quality>");
        }
    }

    /** A status event, sent when COM.DMCC-EVENT is not 0. */
    private void event(OutputStream out, String xml) throws IOException {
        if (number(settings.get("COM.DMCC-EVENT")) != 0) {
            body(out, -1, STATUS_EVENT, "<event>" + xml + "</event>");
        }
    }

    private void body(OutputStream out, int rid, int status, String xml) throws IOException {
        body(out, rid, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** "||::rid[status]length\r\n" (no rid for an event), then the data. */
    private void body(OutputStream out, int rid, int status, byte[] data) throws IOException {
        write(out, concat(("||::" + (rid < 0 ? "" : String.valueOf(rid)) + "[" + status + "]" + data.length + "\r\n")
                .getBytes(StandardCharsets.US_ASCII), data));
    }

    private void reply(OutputStream out, String id, int status, String payload) throws IOException {
        write(out, (new String(header(id, status, -1), StandardCharsets.US_ASCII) + escape(payload) + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    /** "||0:id[status]" (no ":id" for a command without one), with "length\r\n" when length >= 0. */
    private static byte[] header(String id, int status, int length) {
        return ("||0" + (id == null ? "" : ":" + id) + "[" + status + "]" + (length >= 0 ? length + "\r\n" : ""))
                .getBytes(StandardCharsets.US_ASCII);
    }

    private static void write(OutputStream out, byte[] bytes) throws IOException {
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The text as a QR code, 4 pixels a module, in format 0 BMP, 1 JPEG or 2 PNG. */
    private static byte[] image(String text, int format) throws IOException {
        BufferedImage img;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text.isEmpty() ? " " : text, BarcodeFormat.QR_CODE, 0, 0);
            img = new BufferedImage(matrix.getWidth() * 4, matrix.getHeight() * 4, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, matrix.get(x / 4, y / 4) ? 0 : 0xFFFFFF);
                }
            }
        } catch (Exception e) {
            img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, format == 0 ? "bmp" : format == 1 ? "jpeg" : "png", bytes);
        return bytes.toByteArray();
    }
}
