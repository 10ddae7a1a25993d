/*
 * Provides the tests' shared helpers, called from the test thread. onEdt runs a call on the event
 * dispatch thread and returns its value or rethrows its exception. waitFor repeats a probe through
 * onEdt every 50 ms until the probe yields a value that is neither null nor false, and fails the
 * test after 20 seconds; window, answer and choose are built on these two. find and findAll search
 * a container's component tree depth first. The database helpers open H2 files through the
 * program's own connection factory and script runner.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetailsHelper;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.sbconnect.ConnectionParameters;
import com.valdetix.sbconnect.DialogConnect;
import com.valdetix.util.script.ScriptRunner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import model3.SBdb;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Drives the program's windows as a user would, and makes the H2 databases the tests work on.
 * Buttons are pressed with invokeLater, since one that opens a modal dialog does not return until
 * the dialog closes; the test then answers that dialog from its own thread.
 */
final class SwingTestSupport {

    /**
     * This is the total wait, in milliseconds, allowed to any one waitFor.
     */
    private static final long TIMEOUT_MS = 20000;

    private SwingTestSupport() {
    }

    static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(probe);
            // Boolean.FALSE counts as not yet, so a boolean probe can be used; any other non-null
            // value, TRUE included, is returned.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        // fail throws, and the return only satisfies the generic result type.
        return fail("Timed out waiting for " + what);
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait throws an Error when called from the EDT itself, so a call made there runs
        // directly.
        if (SwingUtilities.isEventDispatchThread())
            return call.call();
        // One-element arrays carry the result and the exception out of the lambda, which can only
        // capture effectively final variables.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception ex) {
                error[0] = ex;
            }
        });
        if (error[0] != null)
            throw error[0];
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static <T extends Window> T window(Class<T> type) throws Exception {
        return waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            return null;
        });
    }

    static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            // A matching component is both added and searched further, and a parent comes before
            // its children, so find returns the first match in tree order.
            if (type.isInstance(c) && test.test(type.cast(c)))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(findAll((Container) c, type, test));
        }
        return found;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = findAll(root, type, test);
        // The test fails here instead of getting a null.
        assertTrue(!found.isEmpty(), "No " + type.getSimpleName() + " found");
        return found.get(0);
    }

    static void click(Container root, String text) throws Exception {
        // Only showing buttons match, so a hidden button with the same label is skipped.
        AbstractButton button = onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()));
        // click returns before the action has run, so callers wait for its effects.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for a message box whose text contains the given text, presses the named button and
     * returns the whole message.
     */
    static String answer(String contains, String buttonText) throws Exception {
        JDialog dialog = waitFor("message \"" + contains + "\"", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // The message is matched by substring on String.valueOf, so a non-String
                    // message matches on its toString.
                    Optional<JOptionPane> pane = findAll((JDialog) w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(contains)).stream().findFirst();
                    if (pane.isPresent())
                        return (JDialog) w;
                }
            }
            return null;
        });
        // The whole message is taken from the first option pane in the dialog.
        String message = onEdt(() -> String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage()));
        click(dialog, buttonText);
        // Waiting for the box to close keeps a following answer from matching this same box.
        waitFor("message to close", () -> !dialog.isShowing());
        return message;
    }

    static void closeWindows() throws Exception {
        onEdt(() -> {
            // Hidden windows are disposed too, so none survive into the next test.
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
    }

    /**
     * Connects to an H2 file as the program does for a target (true) or a source (false).
     */
    static SBdb connect(Path file, boolean target) throws Exception {
        SBdb db = new SBdb();
        // The file path is passed as the H2 database name, along with the target flag.
        db.connect(new BasicConnectionFactory(ConnectionDetailsHelper.getConnectionDetails(DBType.H2, "", target,
                file.toString(), "", "", null, false)));
        return db;
    }

    /**
     * A new H2 file holding the empty v3.0 schema, made with the program's create script.
     */
    static SBdb modelDatabase(Path file) throws Exception {
        SBdb db = connect(file, true);
        runScript(db, SbugsScriptUtilities.createTableScript(DBType.H2, false));
        return db;
    }

    /**
     * Runs a script through the program's runner, without restriction, and commits it.
     */
    static void runScript(SBdb db, String script) throws Exception {
        // The last argument allows unrestricted queries, and the JTextArea receives the runner's
        // output.
        ScriptRunner runner = new ScriptRunner(script, db, new JTextArea(), null, true);
        runner.execute();
        // get is called before ranToComplete is checked and before the commit.
        runner.get();
        assertTrue(runner.ranToComplete());
        // Committing makes the script's changes visible to other connections, such as the
        // program's own.
        db.commit();
    }

    /**
     * The first column of a query's rows, as strings.
     */
    static List<String> column(SBdb db, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Statement stmt = db.getDatabase().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next())
                values.add(rs.getString(1));
        }
        return values;
    }

    static ConnectionParameters h2(String name, ModelVersion version, Path file) {
        return new ConnectionParameters(name, version, DBType.H2, "", file.toString(), "", "", false);
    }

    /**
     * Adds the connection to the saved ones of its version, then chooses it in the panel through
     * "..." and Connect.
     */
    static void choose(JPanelConnection panel, ConnectionParameters parms) throws Exception {
        // The list is copied before the new connection is appended, so it lands last and index
        // saved.size() - 1 selects it.
        List<ConnectionParameters> saved = new ArrayList<>(ConnectionParameters.getConnections(parms.getModelVersion()));
        saved.add(parms);
        ConnectionParameters.saveConnections(parms.getModelVersion(), saved);

        click(panel, "...");
        DialogConnect dialog = window(DialogConnect.class);
        onEdt(() -> {
            find(dialog, JList.class, l -> true).setSelectedIndex(saved.size() - 1);
            return null;
        });
        click(dialog, "Connect");
        // Closing the chooser marks that the connection has been taken up.
        waitFor("connection to be chosen", () -> !dialog.isShowing());
    }

    static JPanelConnection targetPanel(FrameConv frame) {
        // The target panel is the first JPanelConnection with a titled border.
        return find(frame, JPanelConnection.class, p -> p.getBorder() instanceof javax.swing.border.TitledBorder);
    }

    static void connectTarget(FrameConv frame, String name, Path file) throws Exception {
        choose(onEdt(() -> targetPanel(frame)), h2(name, ModelVersion.V3_0_0, file));
    }

    static String status(JPanelConnection panel) throws Exception {
        // The status is the text of the first JLabel in the panel.
        return onEdt(() -> find(panel, javax.swing.JLabel.class, l -> true).getText());
    }
}
