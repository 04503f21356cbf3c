package com.renbenia.kaoqin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the API stand-in of stubs/ once per JVM, on the port that kaoqin.startUrl names, with a
 * copy of stubs/data.json that tests may rewrite (the stand-in reads it on every request).
 */
final class StubApi {
    static final String TOKEN = "demo-token";

    private StubApi() {
    }

    /** Returns the data file; the state lives in system properties, which every sandbox shares. */
    static synchronized Path start() throws IOException {
        String started = System.getProperty("kaoqin.stubData");
        if (started != null) {
            return Paths.get(started);
        }
        int port = URI.create(System.getProperty("kaoqin.startUrl")).getPort();
        Path data = Files.createTempFile("kaoqin-data", ".json");
        Files.copy(Paths.get("stubs/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Path uploads = Files.createTempDirectory("kaoqin-uploads");
        Process process = new ProcessBuilder("python3", "stubs/api_server.py", "--port", String.valueOf(port),
                "--data", data.toString(), "--uploads", uploads.toString())
                .redirectErrorStream(true)
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IOException("API stand-in did not start: " + line);
        }
        System.setProperty("kaoqin.stubData", data.toString());
        System.setProperty("kaoqin.stubUploads", uploads.toString());
        return data;
    }

    static Path uploads() {
        return Paths.get(System.getProperty("kaoqin.stubUploads"));
    }

    /** Serves these notifications, tasks and config (JSON texts) to the token TOKEN. */
    static void serve(String notifications, String tasks, String config) throws IOException {
        String json = "{\"tokens\":[\"" + TOKEN + "\"],\"notifications\":" + notifications
                + ",\"tasks\":" + tasks + ",\"config\":" + config + "}";
        Files.write(start(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** From now on the stand-in knows no token. */
    static void refuseTokens() throws IOException {
        Files.write(start(), "{\"tokens\":[]}".getBytes(StandardCharsets.UTF_8));
    }
}
