/*
 * Checks the demo-database download dialog against a small HTTP server on the loopback interface.
 * The first test serves a real zipped H2 file and expects it extracted, timestamped and usable,
 * and then expects a second download into the same folder to be refused. The second test serves a
 * corrupted zip and expects an error box and no leftover file. Each test calls serve first, which
 * starts the server and sets the sbconvert.demoUrl property that the dialog reads. close clears
 * that property, disposes every window and stops the server, so nothing carries into the next
 * test.
 */
package com.valdetix.sbconvert;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextField;

import model3.SBdb;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valdetix.sbconvert.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * "Download demo database" against a download site on this machine.
 */
class DialogDownloadDBTest {

    /**
     * This is the file H2 writes for a database opened as sbugs3-0_demo, since H2 appends .mv.db.
     * It serves both as the zip entry name and as the name of the extracted file the tests look
     * for.
     */
    private static final String DEMO_DB_NAME = "sbugs3-0_demo.mv.db";

    @TempDir
    Path dir;

    /**
     * serve sets this field, and close stops it unconditionally, so every test must call serve
     * before it ends.
     */
    private HttpServer server;

    @AfterEach
    void close() throws Exception {
        System.clearProperty("sbconvert.demoUrl");
        closeWindows();
        server.stop(0);
    }

    /**
     * Serves the body as the demo zip on a loopback port, and points the program at it.
     */
    private void serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/demo.zip", exchange -> {
            // The first test expects the dialog to give the extracted file this modification time.
            exchange.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
            // The length is known up front, so the body is sent with a Content-Length rather than
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.setProperty("sbconvert.demoUrl", "http://localhost:" + server.getAddress().getPort() + "/demo.zip");
    }

    /**
     * Builds the dialog non-modally on the EDT, so setVisible returns and the test can then press
     * its buttons. The destination goes into the first text field found in it.
     */
    private static DialogDownloadDB showDialog(Path dest) throws Exception {
        return onEdt(() -> {
            DialogDownloadDB d = new DialogDownloadDB(null, false);
            find(d, JTextField.class, f -> true).setText(dest.toString());
            d.setVisible(true);
            return d;
        });
    }

    @Test
    void downloadExtractsDemoDatabaseAndRefusesSecond() throws Exception {
        Path site = Files.createDirectories(dir.resolve("site"));
        // Writes the empty schema to site/sbugs3-0_demo.mv.db and closes the database so the file
        // is complete before it is zipped.
        modelDatabase(site.resolve("sbugs3-0_demo")).close();
        Path zip = site.resolve("demo.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(DEMO_DB_NAME));
            Files.copy(site.resolve(DEMO_DB_NAME), out);
        }
        serve(Files.readAllBytes(zip));

        Path dest = Files.createDirectories(dir.resolve("Data"));
        // downloadUpdate is called straight from the test thread rather than through the Download
        // button, and the assertions that follow expect its work to be done when it returns.
        DialogDownloadDB dialog = onEdt(() -> new DialogDownloadDB(null, false));
        dialog.downloadUpdate(dest.toString());

        // The path is kept without the .mv.db suffix, in the form H2 is opened with.
        assertEquals(dest.resolve("sbugs3-0_demo").toString(), dialog.selectedFilePath);
        assertEquals(Instant.parse("2026-12-01T10:00:00Z").toEpochMilli(), dest.resolve(DEMO_DB_NAME).toFile().lastModified());
        // The extracted file is opened as a source (false) to prove it holds the whole schema.
        SBdb db = connect(Path.of(dialog.selectedFilePath), false);
        assertTrue(db.validSchema());
        db.close();

        // The second attempt goes through the button with the same destination, where the file now
        // exists, so it must be refused and leave selectedFilePath null.
        DialogDownloadDB again = showDialog(dest);
        click(again, "Download");
        answer("A demo database file already exists", "OK");
        assertNull(again.selectedFilePath);
    }

    @Test
    void failedExtractionIsReportedAndLeavesNoPartialFile() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds one entry of 1000 zero bytes, which is deflated by default.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(DEMO_DB_NAME));
            out.write(new byte[1000]);
        }
        byte[] body = zip.toByteArray();
        // The entry's data follows the 30-byte local header, its name and its extra field: a first
        // deflate block of the reserved type 3 can't be inflated.
        body[30 + (body[26] & 0xff) + (body[28] & 0xff)] = (byte) 0xff;
        serve(body);

        Path dest = Files.createDirectories(dir.resolve("Data"));
        // This test goes through the Download button, so the failure surfaces as a message box.
        DialogDownloadDB dialog = showDialog(dest);
        click(dialog, "Download");
        answer("I/O Error downloading the demo database", "OK");
        // The dialog must delete whatever it began writing when extraction fails.
        assertFalse(Files.exists(dest.resolve(DEMO_DB_NAME)));
        assertNull(dialog.selectedFilePath);
    }
}
