package com.valdetix.util.script;

import com.valdetix.util.ui.table.TableUtils;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import model3.SBdb;

/**
 * Shows the rows of one statement in a table. The dialog is not modal, so the results of several
 * statements can be open together.
 */
public class DialogSQLResults extends JDialog {

	/**
	 * A result larger than this is shown only when the user agrees.
	 */
	private static final int LARGE_RESULT_ROWS = 1000;

	private boolean displayCancelled = false;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonClose;
	private javax.swing.JLabel jLabelStatement;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTable jTableResults;
	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form DialogSQLResults. For a large result the user is first asked whether to
	 * show it; a No leaves the dialog empty and displayCancelled true.
	 */
	public DialogSQLResults(java.awt.Frame parent, SBdb db, QueryResult result) {
		super(parent, false);
		int nRows = result.getRows().size();
		this.setTitle("Query Results (" + db.getDBType().getName() + "): " + nRows + " row(s)");

		if (nRows > LARGE_RESULT_ROWS && JOptionPane.showConfirmDialog(parent,
				"The query returned " + nRows + " rows. Show them?", getTitle(),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			displayCancelled = true;
			return;
		}

		initComponents();
		jLabelStatement.setText(result.getStatement());
		jTableResults.setModel(new DefaultTableModel(result.getRows().toArray(new Object[0][]),
				result.getColumnNames().toArray()) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		TableUtils.setTableHeaderBold(jTableResults);
	}

	private void initComponents() {

		jLabelStatement = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTableResults = new javax.swing.JTable();
		jButtonClose = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jScrollPane1.setViewportView(jTableResults);

		jButtonClose.setText("Close");
		jButtonClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dispose();
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(jLabelStatement, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
					.addComponent(jButtonClose))
				.addContainerGap())
		);

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabelStatement)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jButtonClose)
				.addContainerGap())
		);

		pack();
	}

	/**
	 * True when the user chose not to show a large result; the dialog should then not be shown.
	 */
	public boolean displayCancelled() {
		return displayCancelled;
	}
}
