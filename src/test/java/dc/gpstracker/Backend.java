package dc.gpstracker;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/**
 * Starts the backend replacement (stubs/backend) once for this JVM with the sample data, unless one
 * already listens on this machine's port 443; it is stopped when the JVM ends.
 */
public final class Backend {

    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null || listening()) return;
        String dir = new File("target/backend").getAbsolutePath() + "/";
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir + "json.jar",
                "stubs/backend/TrackerBackend.java", "stubs/backend/sample-data.json", dir + "backend.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(new File(dir + "backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        while (!listening()) {
            if (!process.isAlive()) throw new IllegalStateException("backend stopped, see " + dir + "backend.log");
            Thread.sleep(100);
        }
        // one request first, so that the app's first request, with Volley's short timeout, meets
        // a warm server
        ((HttpURLConnection) new URL("https://api.example/fetch.php").openConnection()).getResponseCode();
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
