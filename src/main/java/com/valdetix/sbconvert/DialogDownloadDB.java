/*
 * Lets the user pick a folder, then fetches a zipped demo database over HTTP and unpacks it there.
 * A click on Download checks the folder with checkFolder on the event thread, sets a wait cursor
 * and starts a worker thread that runs downloadUpdate. That method streams the zip into a
 * temporary file and extracts the one expected entry; on success it stores the resulting path in
 * selectedFilePath and disposes the dialog. The worker touches Swing only through doUpdate, which
 * blocks until the event thread has run each update.
 */
package com.valdetix.sbconvert;

import com.valdetix.util.preferences.ProxySettings;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.awt.Cursor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DialogDownloadDB extends javax.swing.JDialog {

	/**
	 * Used both as the entry name looked up in the zip and as the file name written into the
	 * destination folder. checkFolder refuses a folder that already holds a file of this name.
	 */
	final String DEMO_DB_NAME = "sbugs3-0_demo.mv.db";
	// Path of the downloaded database, without the .mv.db extension
	String selectedFilePath = null;

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonClose;
	private javax.swing.JButton jButtonDownload;
	private javax.swing.JButton jButtonSelect;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JProgressBar jProgressBarDownload;
	private javax.swing.JTextField jTextFieldDest;
	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form DialogDownloadDB
	 */
	public DialogDownloadDB(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.setTitle("StrataBugs: Download Demo");

		try {
			// The default destination is a Data folder under the canonical working directory. If
			// resolving it fails, the field stays empty and Download then warns that the folder is
			// blank.
			jTextFieldDest.setText(new File(".").getCanonicalPath() + File.separator + "Data");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		jTextFieldDest = new javax.swing.JTextField();
		jButtonSelect = new javax.swing.JButton();
		jProgressBarDownload = new javax.swing.JProgressBar();
		jButtonDownload = new javax.swing.JButton();
		jButtonClose = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jLabel1.setText("<html>Select destination folder for the StrataBugs demo database. <br/>You need permission to write into this folder.</html>");

		// The field is read-only, so the folder changes only through the chooser, which checks a
		// folder before setting it.
		jTextFieldDest.setEditable(false);

		jButtonSelect.setText("...");
		jButtonSelect.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSelectActionPerformed(evt);
			}
		});

		jButtonDownload.setText("Download");
		jButtonDownload.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonDownloadActionPerformed(evt);
			}
		});

		jButtonClose.setText("Close");
		jButtonClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCloseActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jProgressBarDownload, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
														.addComponent(jLabel1)
														.addComponent(jTextFieldDest))
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jButtonSelect)
												.addGap(0, 0, Short.MAX_VALUE))
										.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
												.addGap(0, 0, Short.MAX_VALUE)
												.addComponent(jButtonDownload)
												.addGap(1, 1, 1)
												.addComponent(jButtonClose)))
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addGap(22, 22, 22)
								.addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jTextFieldDest, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jButtonSelect))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jProgressBarDownload, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jButtonDownload)
										.addComponent(jButtonClose))
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}//GEN-END:initComponents

	private void jButtonDownloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDownloadActionPerformed

		String destPath = jTextFieldDest.getText();
		if (destPath.isBlank()) {
			JOptionPane.showMessageDialog(this, "Destination folder blank", "StrataBugs", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The check is repeated here because the default folder was never checked and may not
		// exist yet; checkFolder can create it after asking.
		if (!checkFolder(new File(destPath))) {
			return;
		}

		// Network and file work run off the event thread so the dialog can repaint the progress
		// bar. The wait cursor is cleared in the finally block of downloadUpdate.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				downloadUpdate(destPath);
			}
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		t.start();
	}

	/**
	 * Downloads the demo database zip to a temporary file and extracts the
	 * database into the given folder.
	 */
	void downloadUpdate(String destPath) {

		try {

			// The sbconvert.demoUrl system property, when set, replaces the built-in address.
			URL url = new URL(System.getProperty("sbconvert.demoUrl", "https://downloads.example/v3.0/install/sbugs3-0_demo.mv.db.zip"));
			System.out.println("Downloading from : " + url);
			URLConnection conn = getConnection(url);
			// getConnection has already shown or printed the failure, so this only stops; the
			// finally block still restores the cursor.
			if (conn == null) {
				return;
			}
			// Created in the default temporary directory and removed at JVM exit, not right after
			// extraction.
			File outFile = File.createTempFile("Sbugs-", ".tmp", null);
			outFile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(outFile);

			try (fos) {

				int size = conn.getContentLength();

				// The bar's range is set on the event thread before any bytes are read, so later
				// setValue calls fall inside it.
				doUpdate(() -> {
					jProgressBarDownload.setMinimum(0);
					jProgressBarDownload.setMaximum(size);
				});

				InputStream ios = conn.getInputStream();

				byte[] b = new byte[4 * 1024 + 1];
				int nBytes;
				int total = 0;

				try (ios) {
					// Reads until read returns -1 at end of stream, at most 4097 bytes per chunk.
					// For example, a 10000-byte body arriving as 4097, 4097 and 1806 bytes moves
					// the bar to 4097, 8194 and 10000.
					while ((nBytes = ios.read(b, 0, b.length)) > 0) {
						fos.write(b, 0, nBytes);

						total += nBytes;
						// A final copy is needed because a lambda can capture only effectively
						// final locals, and total changes on each pass.
						final int runTotal = total;
						// Because doUpdate waits for the event thread, each chunk pauses the
						// download until the bar has been updated.
						doUpdate(() -> jProgressBarDownload.setValue(runTotal));
					}
				} catch (SocketTimeoutException e) {
					doUpdate(() -> JOptionPane.showMessageDialog(this, "Download timed out.\nPlease check your network connection and try again, or contact ExampleSoft for assistance"));
					return;
				}

			} catch (FileNotFoundException f) {
				doUpdate(() -> JOptionPane.showMessageDialog(this, "Exception getting file: " + f.toString()));
				f.printStackTrace();
				return;
			}

			// The entry must sit at the zip root under exactly this name.
			ZipFile zipFile = new ZipFile(outFile);
			ZipEntry entry = zipFile.getEntry(DEMO_DB_NAME);

			if (entry == null) {
				zipFile.close();
				doUpdate(() -> JOptionPane.showMessageDialog(this, "Can't find database in zip file."));
				return;
			}

			// Matches the name checkFolder tested, so this file did not exist before this run.
			String destFilePath = destPath + File.separator + DEMO_DB_NAME;
			try (InputStream fis = zipFile.getInputStream(entry);
					OutputStream dbOut = new FileOutputStream(destFilePath)) {
				extractFile(fis, dbOut);
			}

			System.out.println("File extracted from zip: " + destFilePath);

			zipFile.close();

			// getLastModified returns 0 when the response has no Last-Modified header.
			new File(destFilePath).setLastModified(conn.getLastModified());

			// Strips only a trailing .mv.db. For example, Data/sbugs3-0_demo.mv.db becomes
			// Data/sbugs3-0_demo.
			selectedFilePath = destFilePath.replaceAll("\\.mv\\.db$", "");

			// Reached only after a complete extraction; every failure path returns with the dialog
			// still open.
			this.dispose();

		} catch (MalformedURLException e) {
			doUpdate(() -> JOptionPane.showMessageDialog(this, "URL Error: " + e.getMessage(), "StrataBugs", JOptionPane.ERROR_MESSAGE));
			e.printStackTrace();
			return;

		} catch (IOException e) {
			e.printStackTrace();
			// A partly extracted database would make checkFolder refuse the folder on the next try.
			new File(destPath, DEMO_DB_NAME).delete();
			doUpdate(() -> JOptionPane.showMessageDialog(this, "I/O Error downloading the demo database: " + e.getMessage(), "StrataBugs", JOptionPane.ERROR_MESSAGE));
			return;

		} finally {
			// Runs on every exit from the try, including the early returns, so the wait cursor set
			// by the Download click is cleared.
			setCursor(Cursor.getDefaultCursor());
		}
	}

	URLConnection getConnection(URL url) {

		try {

			// A non-HTTP URL fails this cast with a ClassCastException. The generic catch prints
			// it and the method returns null.
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			// A stalled network then ends in a SocketTimeoutException instead of a hang.
			uc.setConnectTimeout(30000);
			uc.setReadTimeout(30000);

			ProxySettings proxySettings = RegistryPreferencesHelper.getProxySettings();
			if (proxySettings != null) {
				// Proxy credentials are sent as a Basic Proxy-Authorization header: user and
				// password joined with a colon, then Base64-encoded from bytes in the platform
				// default charset.
				String s = proxySettings.getProxyUser() + ":" + proxySettings.getProxyPassword();
				String se = Base64.getEncoder().encodeToString(s.getBytes());
				uc.setRequestProperty("Proxy-Authorization", "Basic " + se);
				// connect is called only on this branch. Without proxy settings, the connection
				// opens at the first getContentLength or getInputStream call.
				uc.connect();
			}
			return uc;

		} catch (IOException e) {
			// Called from the worker thread, so the message goes through doUpdate.
			doUpdate(() -> JOptionPane.showMessageDialog(this, "I/O Error opening remote connection to URL: " + url));
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means failure, and downloadUpdate then stops without showing anything further.
		return null;
	}

	/**
	 * Copies the contents of a zip entry stream to the output stream.
	 */
	void extractFile(InputStream zipIn, OutputStream fos) throws
			IOException {

		byte[] b = new byte[4 * 1024 + 1];
		int nBytes;

		// Neither stream is closed here; downloadUpdate owns both through try-with-resources.
		while ((nBytes = zipIn.read(b, 0, b.length)) > 0) {
			fos.write(b, 0, nBytes);
		}
	}

	/**
	 * Runs r on the event thread and waits for it to finish. SwingUtilities.invokeAndWait throws
	 * an Error when called on the event thread itself, so this is for worker threads only.
	 * Exceptions from r and interruptions are printed and swallowed, so the caller carries on.
	 */
	void doUpdate(Runnable r) {

		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException | InterruptedException e1) {
			System.err.println(e1);
		}
	}

	private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed

		dispose();
	}//GEN-LAST:event_jButtonCloseActionPerformed

	private void jButtonSelectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectActionPerformed

		try {
			// A new chooser each time, so cancelling leaves getSelectedFile null and the field
			// unchanged.
			JFileChooser jFileChooser = new JFileChooser();
			jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			jFileChooser.showOpenDialog(this);

			if (jFileChooser.getSelectedFile() == null) {
				return;
			}

			File file = jFileChooser.getSelectedFile();
			System.out.println("file: " + file.getAbsolutePath());
			// The field is set only when checkFolder accepts the folder, which may create it after
			// asking.
			if (checkFolder(file)) {
				jTextFieldDest.setText(file.getPath());
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns true only when the path is an existing folder without the demo database. Each
	 * refusal shows its own message and returns false.
	 */
	private boolean checkFolder(File file) {
		if (!file.exists()) {
			int opt = JOptionPane.showConfirmDialog(this, "Folder doesn't exist, create it?", "StrataBugs", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Any answer other than Yes declines creation.
			if (opt == JOptionPane.NO_OPTION || opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
				return false;
			}

			// mkdir creates one level only, so a missing parent folder also ends here.
			if (!file.mkdir()) {
				JOptionPane.showMessageDialog(this, "Error creating folder - check permissions", "StrataBugs", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		if (!file.isDirectory()) {
			JOptionPane.showMessageDialog(this, "Selected file is not a folder", "StrataBugs", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		File demoDBfile = new File(file.getPath() + File.separator + DEMO_DB_NAME);
		// Refuses the folder rather than overwrite an existing database file.
		if (demoDBfile.exists()) {
			JOptionPane.showMessageDialog(this, "A demo database file already exists in this folder (" + demoDBfile.getPath() + ")", "StrataBugs", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
}
