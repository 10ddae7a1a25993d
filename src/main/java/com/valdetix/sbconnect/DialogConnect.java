package com.valdetix.sbconnect;

import com.valdetix.model3.db.ModelVersion;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Lists the saved connections of one model version and lets the user choose one or make a new
 * one. The caller reads getParms once the dialog has closed; null means none was chosen.
 */
public class DialogConnect extends JDialog {

	private final ModelVersion version;
	private final List<ConnectionParameters> connections;

	/**
	 * Set only when Connect is pressed with a connection selected.
	 */
	private ConnectionParameters parms = null;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonConnect;
	private javax.swing.JButton jButtonNew;
	private javax.swing.JList<ConnectionParameters> jListConnections;
	private javax.swing.JScrollPane jScrollPane1;
	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form DialogConnect. It is modal, so setVisible blocks until a choice is made.
	 */
	public DialogConnect(java.awt.Frame parent, ModelVersion version) {
		super(parent, true);
		this.version = version;
		this.connections = ConnectionParameters.getConnections(version);
		initComponents();
		this.setTitle("Connections (" + version + ")");
		listConnections();
	}

	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();
		jListConnections = new javax.swing.JList<>();
		jButtonNew = new javax.swing.JButton();
		jButtonConnect = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jListConnections.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		jScrollPane1.setViewportView(jListConnections);

		jButtonNew.setText("New...");
		jButtonNew.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonNewActionPerformed(evt);
			}
		});

		jButtonConnect.setText("Connect");
		jButtonConnect.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonConnectActionPerformed(evt);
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
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jButtonNew)
					.addComponent(jButtonConnect)
					.addComponent(jButtonCancel))
				.addContainerGap())
		);

		// Gives the three buttons the same width so they line up.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonCancel, jButtonConnect, jButtonNew});

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButtonNew)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jButtonConnect)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonCancel)))
				.addContainerGap())
		);

		pack();
	}

	private void listConnections() {
		jListConnections.setListData(connections.toArray(new ConnectionParameters[0]));
	}

	/**
	 * DialogConnection adds the new connection to the list and saves it, so once it closes the
	 * list is shown again with the new one selected.
	 */
	private void jButtonNewActionPerformed(java.awt.event.ActionEvent evt) {
		int before = connections.size();
		DialogConnection dialog = new DialogConnection((java.awt.Frame) getOwner(), true, connections, null, version);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);

		listConnections();
		if (connections.size() > before) {
			jListConnections.setSelectedIndex(connections.size() - 1);
		}
	}

	private void jButtonConnectActionPerformed(java.awt.event.ActionEvent evt) {
		if (jListConnections.getSelectedValue() == null) {
			JOptionPane.showMessageDialog(this, "Please select a connection", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		parms = jListConnections.getSelectedValue();
		this.dispose();
	}

	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
		this.dispose();
	}

	/**
	 * Returns null when the dialog was cancelled or closed without a connection chosen.
	 */
	public ConnectionParameters getParms() {
		return parms;
	}
}
