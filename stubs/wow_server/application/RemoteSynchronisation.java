// Replacement for the update server, which can't be had here: a small working server for
// updater.RemoteUpdater, built on com.sun.net.httpserver. It answers from the request and the
// release folder alone.
package wow_server.application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class RemoteSynchronisation {

    private static final Pattern FUNCTION = Pattern.compile("<FUNCTION name=\"([^\"]*)\"");
    private static final Pattern SESSION = Pattern.compile("<SESSION value=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("<FILE name=\"([^\"]*)\" crc=\"(-?\\d+)\"");

    private final File releaseFolder;
    private final File logFolder;
    /** The update zip built for each session by clientsync. */
    private final Map<String, byte[]> updates = new Hashtable<String, byte[]>();

    public RemoteSynchronisation(File releaseFolder, File logFolder) {
        this.releaseFolder = releaseFolder;
        this.logFolder = logFolder;
    }

    /** Arguments: port, release folder, log folder. */
    public static void main(String[] args) throws IOException {
        final RemoteSynchronisation sync = new RemoteSynchronisation(new File(args[1]), new File(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/servlet/wow_server.application.RemoteSynchronisation", exchange -> {
            try {
                byte[] answer = sync.answer(exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception ex) {
                ex.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("RemoteSynchronisation listening on 127.0.0.1:" + args[0]);
    }

    /** The answer to a request zip holding request.xml and any attached files. */
    public byte[] answer(byte[] request) throws IOException {
        Map<String, byte[]> files = unzip(request);
        String xml = new String(files.get("request.xml"), StandardCharsets.UTF_8);
        String function = find(FUNCTION, xml);
        String session = find(SESSION, xml);
        System.out.println("RemoteSynchronisation: " + function + " " + session);
        if ("login".equals(function)) {
            return response("login", UUID.randomUUID().toString(), "");
        } else if ("functionLogs".equals(function)) {
            File folder = new File(logFolder, session);
            folder.mkdirs();
            Files.write(new File(folder, "Functionlogs.zip").toPath(), files.get("Functionlogs.zip"));
            return response("functionLogs", session, "");
        } else if ("clientsync".equals(function)) {
            Map<String, Long> client = new HashMap<String, Long>();
            Matcher m = FILE.matcher(xml);
            while (m.find()) {
                client.put(m.group(1).replace('\\', '/'), Long.valueOf(m.group(2)));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            int changed = addChanged(zip, releaseFolder, "", client);
            zip.close();
            long length = -1;
            if (changed > 0) {
                updates.put(session, bytes.toByteArray());
                length = bytes.size();
            }
            return response("clientsync", session, "<PARAMS><PARAM name=\"file_length\">" + length + "</PARAM></PARAMS>");
        } else if ("getData".equals(function)) {
            return updates.remove(session);
        }
        throw new IOException("unknown function " + function);
    }

    /** Adds the release files the client lacks or holds with another CRC; returns their count. */
    private int addChanged(ZipOutputStream zip, File folder, String prefix, Map<String, Long> client) throws IOException {
        int count = 0;
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                count += addChanged(zip, files[i], name + "/", client);
                continue;
            }
            byte[] content = Files.readAllBytes(files[i].toPath());
            CRC32 crc = new CRC32();
            crc.update(content);
            if (!Long.valueOf(crc.getValue()).equals(client.get(name))) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(content);
                zip.closeEntry();
                count++;
            }
        }
        return count;
    }

    private static byte[] response(String function, String session, String params) throws IOException {
        String xml = "<CS_SYNC><FUNCTION name=\"" + function + "\" /><SESSION value=\"" + session + "\" />" + params + "</CS_SYNC>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("response.xml"));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            files.put(entry.getName(), in.readAllBytes());
        }
        return files;
    }

    private static String find(Pattern pattern, String xml) {
        Matcher m = pattern.matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
