/*
 * STAND-IN: the vendor's download site, which can't be reached from here.
 *
 * Builds a real v3.0 demo database with the program's own create script and a few rows, zips it
 * as sbugs3-0_demo.mv.db, and serves the zip over HTTP on a loopback port, with its length and
 * Last-Modified, at /sbugs3-0_demo.mv.db.zip. Start it on the program's class path:
 *
 *   java -cp "target/sbconvert-3.0.jar:target/lib/*" stubs/DemoDownloadServer.java [port]
 *
 * then start the program with -Dsbconvert.demoUrl=http://localhost:PORT/sbugs3-0_demo.mv.db.zip
 */

import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetailsHelper;
import com.valdetix.model3.db.DBType;
import com.valdetix.sbconvert.SbugsScriptUtilities;
import com.valdetix.util.script.ScriptRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextArea;

import model3.SBdb;

public class DemoDownloadServer {

    private static final String DEMO_DB_NAME = "sbugs3-0_demo.mv.db";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;

        Path dir = Files.createTempDirectory("sbugs-demo");
        SBdb db = new SBdb();
        db.connect(new BasicConnectionFactory(ConnectionDetailsHelper.getConnectionDetails(DBType.H2, "", true,
                dir.resolve("sbugs3-0_demo").toString(), "", "", null, false)));

        ScriptRunner runner = new ScriptRunner(SbugsScriptUtilities.createTableScript(DBType.H2, false), db,
                new JTextArea(), null, true);
        runner.execute();
        runner.get();
        if (!runner.ranToComplete())
            throw new IllegalStateException("The create script failed");

        insert(db, "INSERT INTO DBVERSION (VERSION) VALUES (?)", SBdb.MODEL_VERSION.toString());
        insert(db, "INSERT INTO USERDEF (USR_ID, USR_NAME, ACTIVE) VALUES (?, ?, ?)", 1, "demo", true);
        insert(db, "INSERT INTO DISCS (DISC_ID, DISC_NAME) VALUES (?, ?)", 1, "Micropalaeontology");
        insert(db, "INSERT INTO TAXONOCC (OCC_ID, TAXON_NAME, SITUATION, CREATOR) VALUES (?, ?, ?, ?)",
                1, "Globigerina bulloides", "I", 1);
        insert(db, "INSERT INTO TAXONOCC (OCC_ID, TAXON_NAME, SITUATION, CREATOR) VALUES (?, ?, ?, ?)",
                2, "Orbulina universa", "R", 1);
        db.commit();
        db.close();

        Path zip = dir.resolve(DEMO_DB_NAME + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(DEMO_DB_NAME));
            Files.copy(dir.resolve(DEMO_DB_NAME), out);
            out.closeEntry();
        }
        byte[] body = Files.readAllBytes(zip);
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + DEMO_DB_NAME + ".zip", exchange -> {
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.out.println("Serving the demo database at http://localhost:" + port + "/" + DEMO_DB_NAME + ".zip");
    }

    private static void insert(SBdb db, String sql, Object... values) throws Exception {
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                pStmt.setObject(i + 1, values[i]);
            pStmt.executeUpdate();
        }
    }
}
