package antivirus2018.booster.cleaner.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import antivirus2018.booster.cleaner.server.ServerTestBase;

/**
 * The replacement server, started once in this JVM on free loopback ports with a data directory of
 * its own; it reads verdicts.json on each request, so each test writes the verdicts it hands out.
 */
final class ServerHandle {
    private static File dataDir;
    private static int port;

    private ServerHandle() {
    }

    /** Writes the verdicts (md5 -> "score virusName") and returns the server's base URL. */
    static synchronized String serve(Map<String, String> verdicts) throws Exception {
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("h8b-server").toFile();
            port = ServerTestBase.startReplacementServer(dataDir);
        }
        writeVerdicts(verdicts);
        return "http://127.0.0.1:" + port;
    }

    private static void writeVerdicts(Map<String, String> verdicts) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> v : verdicts.entrySet()) {
            String[] scoreAndName = v.getValue().split(" ", 2);
            json.append(json.length() > 1 ? "," : "").append('"').append(v.getKey()).append("\":{\"score\":")
                    .append(scoreAndName[0]).append(",\"virus_name\":\"").append(scoreAndName[1])
                    .append("\",\"category\":\"test\",\"summary\":[\"found by the test\"]}");
        }
        Files.write(new File(dataDir, "verdicts.json").toPath(), json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }
}
