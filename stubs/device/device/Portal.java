/*
 * Device stand-in for Robolectric runs: the network beyond the phone. Starts the portal stand-in
 * (stubs/portal/PortalServer.java) as its own process on a free localhost port with the account
 * given, with the keystore the build made (system properties portal.keystore and portal.storepass,
 * set by the pom; the test JVM trusts its certificate through javax.net.ssl.trustStore). Keeps the
 * server's log lines, can pause and resume the process (a stalled server), and stops it; await
 * runs the main looper until the app has its answer.
 */
package device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

public final class Portal {

    public final int port;
    /** The server's log, one line a request ("upload ...", "journal ...", "ValidateUserRS OK"). */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Process process;

    private Portal(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static Portal start(String user, String password) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, new File("stubs/portal/PortalServer.java").getAbsolutePath(), "0", user,
                password, System.getProperty("portal.keystore"), System.getProperty("portal.storepass"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening on ")) {
            p.destroyForcibly();
            throw new IOException("portal stand-in did not start: " + first);
        }
        Portal portal = new Portal(p, Integer.parseInt(first.substring(first.lastIndexOf(':') + 1)));
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    portal.log.add(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return portal;
    }

    /** The commercial URL setting that reaches this server. */
    public String host() {
        return "localhost:" + port;
    }

    /** Stalls the server (SIGSTOP): connections wait until resume(). */
    public void pause() throws IOException, InterruptedException {
        // While stopped, the kernel still accepts connections into the listen backlog, so the app
        // connects and then waits rather than being refused.
        signal("-STOP");
    }

    public void resume() throws IOException, InterruptedException {
        signal("-CONT");
    }

    private void signal(String signal) throws IOException, InterruptedException {
        new ProcessBuilder("kill", signal, String.valueOf(process.pid())).inheritIO().start().waitFor();
    }

    /** Runs the main looper until the condition holds (the app's answers arrive through it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    public void stop() {
        process.destroyForcibly();
    }
}
