/*
 * Starts the webapp once per JVM in an embedded Jetty on a free port, and gives the tests HTTP
 * helpers and a way to change settings for a single test. The static block writes the documents
 * into a new temporary folder and then starts the server; it sets BASE, PDF and PNG, which every
 * subclass reads. setting records each property it sets, so that resetSettings clears it after
 * every test. metric reads one sample out of the Prometheus text.
 */
package core.blackbox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.jupiter.api.AfterEach;

/**
 * The base of the tests: the webapp, started once in an in-process Jetty through its web.xml and
 * annotations, and test documents made anew each run: a PDF (Letter, then 800x400) and a PNG.
 * Settings are system properties, which the server reads when it uses them.
 */
abstract class TestServer {
    static final String BASE;
    static final String PDF;
    static final String PNG;
    private static final HttpClient sClient = HttpClient.newHttpClient();
    private static final Set<String> sSettings = new HashSet<>();

    static {
        try {
            File folder = Files.createTempDirectory("blackbox-docs").toFile();
            try (PDDocument doc = new PDDocument()) {
                doc.addPage(new PDPage(PDRectangle.LETTER));
                doc.addPage(new PDPage(new PDRectangle(800, 400)));
                doc.save(new File(folder, "two.pdf"));
            }
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "image.png"));
            // These are file: URIs, passed as the uri parameter of the requests.
            PDF = new File(folder, "two.pdf").toURI().toString();
            PNG = new File(folder, "image.png").toURI().toString();

            System.setProperty("prometheus", "true"); // read once, at start
            // Port 0 lets the system pick a free port; BASE takes the port actually bound once the
            // server has started.
            Server server = new Server(0);
            WebAppContext context = new WebAppContext();
            // The paths are relative to the working directory, so the tests must run from the
            // project root; src/main/webapp is listed ahead of target/static.
            context.setBaseResource(ResourceFactory.combine(ResourceFactory.of(context).newResource("src/main/webapp"),
                    ResourceFactory.of(context).newResource("target/static")));
            // Puts target/classes on the webapp's classpath, so Jetty finds the compiled servlet
            // classes and their annotations.
            context.setExtraClasspath("target/classes");
            // Limits the container jars that Jetty scans to the Jakarta WebSocket server jar, so
            // its initializer runs and the webapp's WebSocket endpoints get deployed.
            context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                    ".*/jetty-ee10-websocket-jakarta-server-[^/]*\\.jar$");
            server.setHandler(context);
            server.start();
            BASE = "http://localhost:" + server.getURI().getPort();
        } catch (Exception e) {
            // A failure here fails class loading, so every test of every subclass fails rather
            // than running without a server.
            throw new ExceptionInInitializerError(e);
        }
    }

    static void setting(String name, String value) {
        // Names are never removed from the set, so resetSettings clears a name after every later
        // test as well; clearing a property that is not set does nothing.
        sSettings.add(name);
        System.setProperty(name, value);
    }

    @AfterEach
    void resetSettings() {
        // Clears rather than restores, so each setting falls back to the server's default;
        // prometheus never goes through setting, so it stays set.
        sSettings.forEach(System::clearProperty);
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return sClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + path)));
    }

    static byte[] bytes(URI url) throws Exception {
        // Reads the body as bytes, for images and PDFs; any status other than 200 fails the
        // calling test.
        HttpResponse<byte[]> response = sClient.send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new AssertionError(url + " answered " + response.statusCode());
        }
        return response.body();
    }

    /**
     * The value of an unlabelled sample at /metrics.
     */
    static double metric(String name) throws Exception {
        // Prometheus text has one sample per line, as name, space and value, so the first line
        // that starts with the name and a space is the unlabelled sample; labelled samples start
        // with name{ and are skipped. For example, "mem_free_mb 512.0" gives 512.0.
        for (String line : get("/metrics").body().split("\n")) {
            if (line.startsWith(name + " ")) {
                return Double.parseDouble(line.substring(name.length() + 1));
            }
        }
        // A series that is missing fails the test rather than reading as zero.
        throw new AssertionError(name + " is not at /metrics");
    }
}
