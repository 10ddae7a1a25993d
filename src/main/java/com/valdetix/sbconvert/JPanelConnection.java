/*
 * Swing panel that shows the chosen database connection in a read-only name field, a read-only
 * schema/platform field, a "..." button and a status label. In the (parent, version) mode the
 * button opens DialogConnect for the current model version. A non-null result replaces params and
 * notifies the listener, and callers push display text through updateFields or updateStatusText.
 * In the (params) mode the connection is fixed at construction and the button and status label are
 * hidden. Every constructor calls initComponents before it touches any component, because the
 * component fields are only created there.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.ModelVersion;
import com.valdetix.sbconnect.ConnectionParameters;
import com.valdetix.sbconnect.DialogConnect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class JPanelConnection extends JPanel {

    /**
     * Model version handed to DialogConnect each time the button is pressed, so setVersion affects
     * only later dialogs.
     */
    private ModelVersion version;

    /**
     * Owner frame for DialogConnect; it is null in the deprecated and fixed-params constructors.
     */
    private final Frame parent;

    /**
     * Optional; while it is null, a new selection is stored without any notification.
     */
    private ConnectionSelectionListener listener;

    /**
     * Currently selected connection; it stays null until the dialog returns one, unless the
     * fixed-params constructor supplies it.
     */
    private ConnectionParameters params;

    private JButton jButtonChooseConnection;

    private JLabel jLabelStatus;

    private JTextField jTextFieldConnection;

    private JTextField jTextFieldInfo;


    @Deprecated
    public JPanelConnection() {
        // Passes null for both owner and version, so the dialog opened by the button gets neither.
        this(null, null);
    }

    public JPanelConnection(Frame parent, ModelVersion version) {
        this.parent = parent;
        this.version = version;
        initComponents();
    }

    public JPanelConnection(ConnectionParameters params) {
        this.params = params;
        // The version comes from the supplied parameters; the name field still shows the
        // placeholder text until updateFields is called.
        this.version = params.getModelVersion();
        parent = null;
        initComponents();
        // Hiding happens after initComponents because the components do not exist before it.
        jButtonChooseConnection.setVisible(false);
        jLabelStatus.setVisible(false);
    }

    public void setConnectionSelectionListener(ConnectionSelectionListener listener) {
        this.listener = listener;
    }

    public void setVersion(ModelVersion version) {
        // Rejects null with NullPointerException, whereas the constructors accept a null version.
        this.version = Objects.requireNonNull(version);
    }

    public ModelVersion getVersion() {
        return version;
    }

    private void initComponents() {

        jTextFieldConnection = new JTextField();
        jTextFieldInfo = new JTextField();
        jButtonChooseConnection = new JButton();
        jLabelStatus = new JLabel();

        jTextFieldConnection.setEditable(false);
        jTextFieldConnection.setFont(new Font("Segoe UI", Font.BOLD, 12));
        // Placeholder text shown until updateFields sets a real connection name.
        jTextFieldConnection.setText(DEFAULT_CONNECTION_STRING);

        jTextFieldInfo.setEditable(false);
        jTextFieldInfo.setHorizontalAlignment(JTextField.RIGHT);

        jButtonChooseConnection.setText("...");
        jButtonChooseConnection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonChooseConnectionActionPerformed(evt);
            }
        });

        jLabelStatus.setForeground(new Color(102, 102, 102));
        jLabelStatus.setText("Waiting for connection...");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabelStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(jTextFieldConnection, GroupLayout.PREFERRED_SIZE, 209, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jTextFieldInfo, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonChooseConnection, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE))).addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jTextFieldInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jButtonChooseConnection)).addComponent(jTextFieldConnection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabelStatus).addContainerGap())
        );
        // Forces the three top-row components to share one height; horizontally the name field is
        // fixed at 209, the button at 44, and the info field takes the remaining width.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jButtonChooseConnection, jTextFieldConnection, jTextFieldInfo});
    }

    private void jButtonChooseConnectionActionPerformed(ActionEvent evt) {
        DialogConnect dialog = new DialogConnect(parent, version);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // getParms is read as soon as setVisible returns; a null result leaves params and the
        // display untouched and skips the listener.
        if (dialog.getParms()==null)
            return;
        this.params = dialog.getParms();
        if (listener != null) {
            listener.connectionSelected();
        }
    }

    public ConnectionParameters getParams() {
        return params;
    }

    /**
     * Refreshes all three displays at once; with no params the name field reverts to the
     * placeholder, the info field is cleared and the schema and platform arguments are ignored.
     */
    public void updateFields(String schemaName, String platformName, String status) {

        if (params == null) {
            jTextFieldConnection.setText(DEFAULT_CONNECTION_STRING);
            jTextFieldInfo.setText("");
        } else {
            jTextFieldConnection.setText(params.getName());
            jTextFieldInfo.setText(getInfoText(schemaName, platformName));
        }
        jLabelStatus.setText(status);
    }

    public void updateStatusText(String status) {
        this.jLabelStatus.setText(status);
    }

    private static String getInfoText(String schemaName, String platformName) {

        // Example: schema "APP" and platform "Oracle" give "APP (Oracle)"; a null or blank schema
        // gives just "Oracle".
        String s = platformName;

        if ( (schemaName != null) && (!schemaName.isBlank()) ) {
            s = schemaName + " (" + platformName + ")";
        }

        return s;
    }

    private static final String DEFAULT_CONNECTION_STRING = "Choose connection";

    /**
     * Callback fired after the button's dialog yields new parameters, which can then be read with
     * getParams.
     */
    public static interface ConnectionSelectionListener {

        public void connectionSelected();

    }

}
