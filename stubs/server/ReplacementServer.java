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

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        Handler acknowledge = new Handler() {
            String answer(String body) {
                return OK;
            }
        };
        http.createContext("/report", acknowledge);
        http.createContext(ServerSetting.PATH_SCAN_UPLOAD, acknowledge);
        // The newest version; the app compares its version_code with the installed one.
        http.createContext(ServerSetting.PATH_UPDATE, new Handler() {
            String answer(String body) throws IOException {
                return app.read("update.json");
            }
        });
        http.createContext(ServerSetting.PATH_CLOUD_SCAN, new Handler() {
            String answer(String body) throws IOException, JSONException {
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
    String verdicts(String body) throws IOException, JSONException {
        JSONObject known = new JSONObject(read("verdicts.json"));
        JSONObject results = new JSONObject();
        JSONArray apps = new JSONObject(body).getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            String md5 = apps.getJSONObject(i).optString("md5");
            if (known.has(md5)) {
                results.put(md5, known.get(md5));
            }
        }
        return new JSONObject().put("code", 0).put("results", results).toString();
    }

    /** Logs each request and sends the answer as JSON; a failure gives 500 with its message. */
    abstract static class Handler implements HttpHandler {
        abstract String answer(String body) throws IOException, JSONException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.isEmpty() ? "" : " " + body));
            int status = 200;
            String answer;
            try {
                answer = answer(body);
            } catch (RuntimeException | IOException | JSONException e) {
                status = 500;
                answer = JSONObject.quote(e.toString());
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
}
