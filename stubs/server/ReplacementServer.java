// Replacement for the app's servers, which nothing names: a plain-Java HTTP server on 127.0.0.1
// (com.sun.net.httpserver) answering the config request, the retention and activity reports, the
// scan-result upload, the update check and the cloud-scan verdicts from the JSON files in its data
// directory, plus an SMTP server (GreenMail) that receives the app lock's recovery mail and prints it.
// Usage: java -cp <classes and deps> server.ReplacementServer [httpPort=8080] [smtpPort=3025] [dataDir=stubs/server/data]
package server;

import antivirus2018.booster.cleaner.common.ServerSetting;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

public class ReplacementServer {
    private static final String OK = "{\"code\":0,\"msg\":\"ok\"}";

    private final File dataDir;

    ReplacementServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int smtpPort = args.length > 1 ? Integer.parseInt(args[1]) : 3025;
        final ReplacementServer app = new ReplacementServer(new File(args.length > 2 ? args[2] : "stubs/server/data"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        // config.json must hold the settings under "data", as ServerConfigManager reads them.
        http.createContext(ServerSetting.PATH_CONFIG, new Handler() {
            String answer(String body) throws IOException {
                return app.read("config.json");
            }
        });
        // Retention and activity reports (PATH_REPORT_RETENTION, PATH_REPORT_ACTIVITY) and the
        // scan-result upload are logged and acknowledged.
        http.createContext("/report", new Handler() {
            String answer(String body) {
                return OK;
            }
        });
        http.createContext(ServerSetting.PATH_SCAN_UPLOAD, new Handler() {
            String answer(String body) {
                return OK;
            }
        });
        // The newest version; the app compares its version_code with the installed one.
        http.createContext(ServerSetting.PATH_UPDATE, new Handler() {
            String answer(String body) throws IOException {
                return app.read("update.json");
            }
        });
        http.createContext(ServerSetting.PATH_CLOUD_SCAN, new Handler() {
            String answer(String body) throws IOException {
                return app.verdicts(body);
            }
        });
        http.start();
        System.out.println("HTTP on http://127.0.0.1:" + httpPort + ", data from " + app.dataDir.getAbsolutePath());

        GreenMail mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.out.println("SMTP on 127.0.0.1:" + smtpPort);
        int printed = 0;
        while (true) {
            mail.waitForIncomingEmail(60000L, printed + 1);
            MimeMessage[] messages = mail.getReceivedMessages();
            for (; printed < messages.length; printed++) {
                MimeMessage message = messages[printed];
                System.out.println("MAIL to " + GreenMailUtil.getAddressList(message.getAllRecipients())
                        + ": " + message.getSubject() + "\n" + GreenMailUtil.getBody(message));
            }
        }
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Takes {"apps":[{"pkg":..,"md5":..},..]} and answers {"code":0,"results":{md5: verdict}} for the
     * MD5s that verdicts.json (md5 to {score, virus_name, category, summary, legit_state}) holds.
     */
    @SuppressWarnings("unchecked")
    String verdicts(String body) throws IOException {
        Map<String, Object> known = (Map<String, Object>) Json.parse(read("verdicts.json"));
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        for (Object app : (List<Object>) ((Map<String, Object>) Json.parse(body)).get("apps")) {
            Object md5 = ((Map<String, Object>) app).get("md5");
            if (known.containsKey(md5)) {
                results.put((String) md5, known.get(md5));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", 0);
        answer.put("results", results);
        return Json.write(answer);
    }

    /** Logs each request and sends the answer as JSON; a failure gives 500 with its message. */
    abstract static class Handler implements HttpHandler {
        abstract String answer(String body) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.isEmpty() ? "" : " " + body));
            int status = 200;
            String answer;
            try {
                answer = answer(body);
            } catch (RuntimeException | IOException e) {
                status = 500;
                answer = Json.write(e.toString());
                System.out.println("  failed: " + e);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /** Just enough JSON: objects as maps, arrays as lists, strings, numbers, true/false/null. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw json.error();
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                pos++;
                skipSpace();
                if (!take('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        skipSpace();
                        expect(':');
                        map.put(key, value());
                        skipSpace();
                    } while (take(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                pos++;
                skipSpace();
                if (!take(']')) {
                    do {
                        list.add(value());
                        skipSpace();
                    } while (take(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                String number = text.substring(start, pos);
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            expect('"');
            StringBuilder s = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                    int i = "bfnrt".indexOf(c);
                    if (i >= 0) {
                        c = "\b\f\n\r\t".charAt(i);
                    } else if (c == 'u' && pos + 4 <= text.length()) {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    }
                }
                s.append(c);
            }
            expect('"');
            return s.toString();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean take(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + pos);
        }

        static String write(Object value) {
            if (value == null || value instanceof Boolean || value instanceof Number) {
                return String.valueOf(value);
            }
            StringBuilder s = new StringBuilder();
            if (value instanceof Map) {
                s.append('{');
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    s.append(s.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey())))
                            .append(':').append(write(entry.getValue()));
                }
                return s.append('}').toString();
            }
            if (value instanceof List) {
                s.append('[');
                for (Object item : (List<?>) value) {
                    s.append(s.length() > 1 ? "," : "").append(write(item));
                }
                return s.append(']').toString();
            }
            s.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    s.append('\\').append(c);
                } else if (c < 0x20) {
                    s.append(String.format("\\u%04x", (int) c));
                } else {
                    s.append(c);
                }
            }
            return s.append('"').toString();
        }
    }
}
