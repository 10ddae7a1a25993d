/*
 * Collects the fields of one connection in a form and, on Save, turns them into a
 * ConnectionParameters for the dialog's model version. The new entry is appended to the caller's
 * own list, the same list object DialogConnect shows. The whole list is then written back through
 * ConnectionParameters.saveConnections, which removes the version's saved nodes and rewrites them
 * numbered from 0 in list order. The caller learns of the new connection only because the list has
 * grown once this dialog is disposed; DialogConnect compares the sizes before and after. initParms
 * writes into components the constructor creates, so it belongs between construction and
 * setVisible.
 */
package com.valdetix.sbconnect;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Form for one database connection. Save adds it to the given list of the version's connections
 * and saves that list.
 */
public class DialogConnection extends JDialog {

	private static final Logger LOGGER = Logger.getLogger(DialogConnection.class.getName());

	/**
	 * Shared with the caller and changed in place: Save appends here rather than returning a
	 * value, and the appended entry is the one the caller then lists and selects.
	 */
	private final List<ConnectionParameters> connections;
	/**
	 * Stamped on every connection this form creates, and it picks the preferences node the list is
	 * saved under.
	 */
	private final ModelVersion version;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonSave;
	private javax.swing.JCheckBox jCheckBoxEncrypt;
	private javax.swing.JComboBox<DBType> jComboBoxType;
	private javax.swing.JLabel jLabelHost;
	private javax.swing.JLabel jLabelInstance;
	private javax.swing.JLabel jLabelName;
	private javax.swing.JLabel jLabelPassword;
	private javax.swing.JLabel jLabelType;
	private javax.swing.JLabel jLabelUser;
	private javax.swing.JPasswordField jPasswordField;
	private javax.swing.JTextField jTextFieldHost;
	private javax.swing.JTextField jTextFieldInstance;
	private javax.swing.JTextField jTextFieldName;
	private javax.swing.JTextField jTextFieldUser;
	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form DialogConnection.
	 *
	 * @param connections the saved connections of the version, which Save adds to
	 * @param parms a connection to start from; every caller makes a new one and passes null
	 */
	public DialogConnection(java.awt.Frame parent, boolean modal, List<ConnectionParameters> connections,
			ConnectionParameters parms, ModelVersion version) {
		super(parent, modal);
		this.connections = connections;
		this.version = version;
		// The components are built here, so initParms can be called as soon as the constructor
		// returns.
		initComponents();
		this.setTitle("Connection (" + version + ")");
	}

	private void initComponents() {

		jLabelName = new javax.swing.JLabel();
		jTextFieldName = new javax.swing.JTextField();
		jLabelType = new javax.swing.JLabel();
		// The box holds the DBType constants in enum order, so MYSQL is selected until initParms
		// or the user picks another, and getSelectedItem can be cast straight to DBType.
		jComboBoxType = new javax.swing.JComboBox<>(DBType.values());
		jLabelHost = new javax.swing.JLabel();
		jTextFieldHost = new javax.swing.JTextField();
		jLabelInstance = new javax.swing.JLabel();
		jTextFieldInstance = new javax.swing.JTextField();
		jLabelUser = new javax.swing.JLabel();
		jTextFieldUser = new javax.swing.JTextField();
		jLabelPassword = new javax.swing.JLabel();
		jPasswordField = new javax.swing.JPasswordField();
		// Offered for every type, but only the SQL Server URL built by ConnectionDetailsHelper
		// reads this flag; for other types it is saved and has no effect.
		jCheckBoxEncrypt = new javax.swing.JCheckBox();
		jButtonSave = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();

		// Closing the window works like Cancel: nothing is added to the list and nothing is saved.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jLabelName.setText("Name:");
		jLabelType.setText("Database type:");
		jLabelHost.setText("Host:");
		jLabelInstance.setText("Database / file:");
		jLabelUser.setText("User:");
		jLabelPassword.setText("Password:");
		jCheckBoxEncrypt.setText("Encrypt (SQL Server)");

		jButtonSave.setText("Save");
		jButtonSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSaveActionPerformed(evt);
			}
		});

		jButtonCancel.setText("Cancel");
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jLabelName)
							.addComponent(jLabelType)
							.addComponent(jLabelHost)
							.addComponent(jLabelInstance)
							.addComponent(jLabelUser)
							.addComponent(jLabelPassword))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jTextFieldName, javax.swing.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
							.addComponent(jComboBoxType, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(jTextFieldHost)
							.addComponent(jTextFieldInstance)
							.addComponent(jTextFieldUser)
							.addComponent(jPasswordField)
							.addComponent(jCheckBoxEncrypt)))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButtonSave)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonCancel)))
				.addContainerGap())
		);

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelName)
					.addComponent(jTextFieldName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelType)
					.addComponent(jComboBoxType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelHost)
					.addComponent(jTextFieldHost, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelInstance)
					.addComponent(jTextFieldInstance, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelUser)
					.addComponent(jTextFieldUser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelPassword)
					.addComponent(jPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxEncrypt)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonSave)
					.addComponent(jButtonCancel))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}

	/**
	 * Fills the form, for example for a database file that was just downloaded.
	 */
	public void initParms(String name, String instance, DBType dbType) {
		// Only the name, file and type are filled; host, user, password and Encrypt keep their
		// defaults, which suits H2 and SQLite, where the instance is a file and the host is not
		// used.
		jTextFieldName.setText(name);
		jTextFieldInstance.setText(instance);
		jComboBoxType.setSelectedItem(dbType);
	}

	private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {

		// A connection is listed and chosen by its name, so it must have one.
		if (jTextFieldName.getText().isBlank()) {
			JOptionPane.showMessageDialog(this, "Please enter a name for the connection", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The text fields are trimmed before they are stored, so a name typed as "  Test  " is
		// listed and saved as "Test". The password is taken from the char array as typed, without
		// trimming.
		connections.add(new ConnectionParameters(jTextFieldName.getText().trim(), version,
				(DBType) jComboBoxType.getSelectedItem(), jTextFieldHost.getText().trim(),
				jTextFieldInstance.getText().trim(), jTextFieldUser.getText().trim(),
				new String(jPasswordField.getPassword()), jCheckBoxEncrypt.isSelected()));
		// The entry is already in the list before this call, so if saving fails it stays there for
		// the rest of the session and DialogConnect still shows it. It is then absent the next
		// time getConnections reads the preferences.
		try {
			ConnectionParameters.saveConnections(version, connections);
		} catch (BackingStoreException ex) {
			LOGGER.log(Level.SEVERE, "Error saving connections", ex);
			// The failure is logged with its stack trace and also shown to the user with the
			// exception's message.
			JOptionPane.showMessageDialog(this, "Error saving connection:\n" + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
		// The dialog closes after a failed save as well as after a successful one.
		this.dispose();
	}

	/**
	 * The list is left as it was, so the caller's size check finds no new connection and selects
	 * nothing.
	 */
	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
		this.dispose();
	}
}
