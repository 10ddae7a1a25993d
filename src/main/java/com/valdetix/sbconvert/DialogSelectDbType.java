/*
 * Asks which of four database platforms to target. The radio buttons share buttonGroup1, so at
 * most one is selected, and none is selected when the dialog opens. OK maps the chosen button to a
 * DBType, stores it in dbType and disposes the dialog. Cancel and the window close button dispose
 * it without storing anything. Callers read the result through getDbType after the dialog closes,
 * where null means no platform was chosen.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.DBType;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DialogSelectDbType extends JDialog {

	/**
	 * Null until OK is pressed with a button selected; this class never resets it afterwards.
	 */
	private DBType dbType = null;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JRadioButton jRadioButtonH2;
	private javax.swing.JRadioButton jRadioButtonMSSQL;
	private javax.swing.JRadioButton jRadioButtonOracle;
	private javax.swing.JRadioButton jRadioButtonPG;
	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form DialogSelectDbType
	 */
	public DialogSelectDbType(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.setTitle("StrataBugs Platform");
	}

	private void initComponents() {

		buttonGroup1 = new javax.swing.ButtonGroup();
		jPanel1 = new javax.swing.JPanel();
		jRadioButtonH2 = new javax.swing.JRadioButton();
		jRadioButtonOracle = new javax.swing.JRadioButton();
		jRadioButtonMSSQL = new javax.swing.JRadioButton();
		jRadioButtonPG = new javax.swing.JRadioButton();
		jButtonCancel = new javax.swing.JButton();
		jButtonOK = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Target Database Platform",
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION,
				javax.swing.UIManager.getFont("TitledBorder.font"), javax.swing.UIManager.getColor("TitledBorder.titleColor")));

		// Adding each button to the group makes them mutually exclusive. Without the group,
		// several could be selected and the OK handler's if/else chain would take the first match.
		buttonGroup1.add(jRadioButtonH2);
		jRadioButtonH2.setText("h2");

		buttonGroup1.add(jRadioButtonOracle);
		jRadioButtonOracle.setText("Oracle");

		buttonGroup1.add(jRadioButtonMSSQL);
		jRadioButtonMSSQL.setText("Microsoft SQL Server");

		buttonGroup1.add(jRadioButtonPG);
		jRadioButtonPG.setText("PostgreSQL");

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jRadioButtonH2)
					.addComponent(jRadioButtonOracle)
					.addComponent(jRadioButtonMSSQL)
					.addComponent(jRadioButtonPG))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Gives the four radio buttons one common width, that of the widest label.
		jPanel1Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jRadioButtonH2, jRadioButtonMSSQL, jRadioButtonOracle, jRadioButtonPG});

		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jRadioButtonH2)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonOracle)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonMSSQL)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonPG)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jButtonCancel.setText("Cancel");
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		jButtonOK.setText("OK");
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, OK and Cancel sit as a right-aligned pair under the platform panel.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButtonOK)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonCancel))
					.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonCancel)
					.addComponent(jButtonOK))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed

		// With nothing selected, the warning is shown and the dialog stays open, so dbType remains
		// null.
		if (buttonGroup1.getSelection() == null) {
			JOptionPane.showMessageDialog(this, "Please select an option", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Tested in the order H2, SQL Server, Oracle, PostgreSQL, which differs from the display
		// order. Only one button can be selected, so the order does not change the result.
		if (jRadioButtonH2.isSelected()) {
			dbType = DBType.H2;

		} else if (jRadioButtonMSSQL.isSelected()) {
			dbType = DBType.MSSQLSERVER;

		} else if (jRadioButtonOracle.isSelected()) {
			dbType = DBType.ORACLE;

		} else if (jRadioButtonPG.isSelected()) {
			dbType = DBType.POSTGRESQL;
		} else {
			// All four grouped buttons are tested above. This branch returns without disposing
			// only if none of them reports itself selected.
			return;
		}
		this.dispose();
	}// GEN-LAST:event_jButtonOKActionPerformed

	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonCancelActionPerformed
		// Leaves dbType as it was, which is null unless OK had already stored a value.
		this.dispose();
	}// GEN-LAST:event_jButtonCancelActionPerformed

	/**
	 * Null means the dialog was cancelled, closed with the window button, or never confirmed with
	 * a selection.
	 */
	public DBType getDbType() {
		return dbType;
	}
}
