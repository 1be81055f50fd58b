package updater;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import java.util.Base64;

public class RemoteUpdater {

	/**
	 * Installation directory, taken from user.dir; function.log, logs, tmp_modules/Update.zip,
	 * Functionlogs.zip and every extracted entry are resolved against it.
	 */
	String root_dir;

	/**
	 * Length of root_dir plus one for the separator, used by getFileDesc to cut the installation
	 * prefix off absolute paths.
	 */
	private int install_path_length = 0;
	private Base64.Decoder decoder = null;
	private Base64.Encoder encoder = null;
	/**
	 * server_ip and server_port are also written into converted .properties and .lax files, so
	 * they must hold the split host and port, never the combined host:port form.
	 */
	private String server_url = "";
	private String server_ip = "";
	private String server_port = "";
	// da die naechsten Anfragen unterschiedlich sind
	private String function = null;
	private String session_id = null;
	/**
	 * Raised while the cancel dialog is open and after a failed extraction; while it is true, send
	 * failures do not reopen the server dialog, and the background thread does not launch the
	 * client.
	 */
	private boolean cancel = false;
	/**
	 * Background thread that carries the whole exchange; the cancel button starts a new exchange
	 * only once this thread has finished.
	 */
	private Thread sync_thread = null;

	/**
	 * Order matters here. Properties must be loaded before any System.getProperty lookup. A
	 * leftover archive is extracted before the server address is known, but its property
	 * conversion waits until server_ip and server_port are set, because convert writes them into
	 * files.
	 */
	public RemoteUpdater() {
		// Properties in System laden
		try {

			FileInputStream propFile = new FileInputStream(System.getProperty("user.dir") + "/updater.properties");

			// The current system properties act as defaults, so keys in updater.properties
			// override them while JVM properties stay reachable; if the file cannot be read the
			// exception is only printed and the updater continues with JVM properties alone.
			Properties p = new Properties(System.getProperties());
			p.load(propFile);
			propFile.close();
			System.setProperties(p);
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		root_dir = System.getProperty("user.dir");
		install_path_length = root_dir.length() + 1; // wird gebraucht, um spaeter einen realtiven Pfad zu bekommen

		// pruefen, ob ein altes Update komprimiert vorliegt (z.B. Absturz waehrend Installation)
		File old_update_file = new File(root_dir + "/tmp_modules/Update.zip");
		// An archive still present here was left by an earlier run, since saveUpdates deletes it
		// only after extraction and conversion succeed; a missing file makes extractUpdate return
		// false and nothing happens.
		boolean old_update_extracted = extractUpdate(old_update_file, root_dir);

		server_ip = System.getProperty("remote_updater.server_ip");

		// Without a configured address the user is asked for one; getConnectionToServer splits
		// host and port itself, starts a login, and exits the program if the dialog is cancelled.
		if(server_ip == null) {
			server_ip = "";
			getConnectionToServer();
		}
		int index = server_ip.indexOf(":");
		if(index>-1) {
			server_port = server_ip.substring(index+1);
			server_ip = server_ip.substring(0, index);
		}else {
			server_port = "8092";
		}
		server_url = "http://" + server_ip + ":" + server_port + "/servlet/wow_server.application.RemoteSynchronisation";

		// das alte Update wie in saveUpdates abschliessen
		if(old_update_extracted) {
			// Finishes the leftover update the same way saveUpdates does, and the archive is
			// deleted only when its extraction fully succeeded.
			convertProperties("remotexml", "REMOTEXML:%remote_data_server%:", root_dir);
			old_update_file.delete();
		}
		// The window is shown only now; the labels and progress bar already exist as field
		// initializers, so the extraction above could update them before the frame was visible.
		startUpdate();

		// Runs the exchange synchronously: parseResponse sends the login, and each later request
		// is sent from inside the handling of the previous reply. So when parseResponse returns
		// the exchange is over, and cancel alone decides whether the client starts.
		Runnable r = new Runnable() {
			public void run() {
				parseResponse("");
				if(!cancel) {
					startClient();
				}
			}
		};
		sync_thread = new Thread(r);
		sync_thread.start();
	}

	/**
	 * Asks for host[:port], prefilled with the current address, or with :8092 when no port is
	 * known. Cancelling exits with status -1. A formable URL is saved to updater.properties as
	 * host:port and a new login starts at once. A malformed one asks again by recursion, and
	 * sendDataToServer also calls this on failure, so repeated failures nest calls.
	 */
	private void getConnectionToServer() {
		Object obj = null;

		obj = JOptionPane.showInputDialog(frame, System.getProperty("remote_updater.message_connection_error"), System.getProperty("remote_updater.label_connection_error"), JOptionPane.ERROR_MESSAGE, null, null, server_ip + ( !"".equals(server_port) ? (":" + server_port) : ":8092" ) );
		if(obj != null) {
			String tmp = obj.toString();
			int index = tmp.indexOf(":");
			if(index>-1) {
				server_ip = tmp.substring(0, index);
				server_port = tmp.substring(index+1);
			}else {
				server_ip = tmp;
				server_port = "8092";
			}
			server_url = "http://" + server_ip + ":" + server_port + "/servlet/wow_server.application.RemoteSynchronisation";

			try{
				// Only checks that the URL can be formed; whether the server answers is tested by
				// the login that follows.
				new URL(server_url);

				// simuliert den Connect (da Server beeantwortet)
				function = null;
				// Resetting function first makes parseResponse begin again at the login step.
				saveServerIP(server_ip + ":" + server_port);
				parseResponse(null);
			}catch(Exception ex) {
				getConnectionToServer();
			}
		}else {
			System.exit(-1);
		}
	}

	/**
	 * All work starts in the constructor; main returns at once while the window and the background
	 * thread keep the JVM alive.
	 */
	public static void main(String[] args) {
		new RemoteUpdater();
	}

	private void startUpdate() {
		showUpdate();
	}

	/**
	 * Sent as the VERSION value of the login request.
	 */
	private String getVersion() {
		return "1.00";
	}

	/**
	 * Runtime.exec splits the configured command string at whitespace. On success the updater
	 * exits with status 0; if launching throws, the exception is printed and the updater stays
	 * open.
	 */
	private void startClient() {
		try {
			Runtime.getRuntime().exec(System.getProperty("remote_updater.start_file"));
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	 // GUI
	 JPanel contentPane = null;
	 GridBagLayout gridBagLayout1 = new GridBagLayout();
	 JLabel jLabel1 = new JLabel();
	 JLabel jLabel2 = new JLabel();
	 JLabel statusLabel = new JLabel();
	 JProgressBar progBar = new JProgressBar();
	 JButton btnCancel = new JButton();

	 JFrame frame = new JFrame();

	/**
	 * Lays out five GridBagLayout rows: title (0), message (1), status (2), progress bar (3) and
	 * the cancel button (4), whose left inset of 260 pushes it to the right. The Base64 coders are
	 * also created here.
	 */
	private void showUpdate() {
		// show the GUI
       	frame.setTitle(System.getProperty("remote_updater.label_title"));

		 contentPane = (JPanel) frame.getContentPane();
		 contentPane.setLayout(gridBagLayout1);
		 contentPane.setBackground(new Color(235, 240, 244));
		 frame.setResizable(false);

		 frame.addWindowListener(new WindowAdapter() {
		   public void windowClosing(WindowEvent e) {
			 this_windowClosing(e);
		   }
		 });

		 jLabel1.setHorizontalAlignment(SwingConstants.CENTER);

		 jLabel1.setFont(new java.awt.Font("Arial", Font.BOLD, 14));
		 jLabel1.setForeground(Color.black);
		 jLabel2.setFont(new java.awt.Font("Arial", Font.BOLD, 12));
		 jLabel2.setForeground(Color.black);

		 jLabel1.setText(System.getProperty("remote_updater.label_title"));
		 jLabel2.setText(System.getProperty("remote_updater.message_sync"));

		 btnCancel.setText(System.getProperty("remote_updater.label_button_cancel"));
		 btnCancel.addActionListener(new ActionListener() {
		   public void actionPerformed(ActionEvent e) {
			 btnCancel_actionPerformed(e);
		   }
		 });

		 statusLabel.setFont(new java.awt.Font("Arial", Font.BOLD, 12));
		 statusLabel.setForeground(Color.black);

		 frame.setSize(385, 220);
		 // Fenster mittig ausrichten
		 Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		 Dimension frameSize = frame.getSize();
		 if (frameSize.height > screenSize.height) {
		   frameSize.height = screenSize.height;
		 }
		 if (frameSize.width > screenSize.width) {
		   frameSize.width = screenSize.width;
		 }
		 // The frame size is clamped to the screen and then centred; on a 1920x1080 screen the
		 // 385x220 frame lands at (767, 430).
		 frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

		 statusLabel.setFont(new java.awt.Font("Arial", Font.BOLD, 12));
		 statusLabel.setForeground(Color.black);
		 statusLabel.setText("");

		 contentPane.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
 				,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(1, 0, 0, 0), 232, 0));
		 contentPane.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 0, 29), 0, 0));
		 contentPane.add(progBar, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 20, 0, 25), 192, 6));
		 contentPane.add(btnCancel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 260, 25, 25), 3, 0));
		 contentPane.add(statusLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(33, 20, 0, 25), 5, 0));

		 // initialisiere
		 decoder = Base64.getDecoder();
		 encoder = Base64.getEncoder();


		 frame.setVisible(true);
	}

	 /**
	  * Exits with status 0 only when the user confirms with yes.
	  */
	 void this_windowClosing(WindowEvent e) {
		 int result = JOptionPane.showConfirmDialog(frame, System.getProperty("remote_updater.message_sync_cancel"), System.getProperty("remote_updater.label_sync_cancel"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
		 if(result == JOptionPane.YES_OPTION) {
			 System.exit(0);
		 }
	 }

	 void btnCancel_actionPerformed(ActionEvent e) {
		 // Raised before the dialog blocks, so that a send failing meanwhile on the background
		 // thread does not open the server dialog on top of it.
		 cancel = true;
 		 int result = JOptionPane.showConfirmDialog(frame, System.getProperty("remote_updater.message_sync_cancel"), System.getProperty("remote_updater.label_sync_cancel"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
		 if(result == JOptionPane.YES_OPTION) {
			 System.exit(0);
		 }
		 // On no the flag is cleared, and if the exchange has already ended a new one is started
		 // here on the event thread, beginning at the login step.
		 cancel = false;
		 // nur neu starten, wenn der Abgleich im Hintergrund nicht mehr laeuft
		 if(!sync_thread.isAlive()) {
			 function = null;
			 parseResponse("");
		 }
	 }

	 /**
	  * Posts plain XML, not the zip format that sendDataToServer uses. When function is
	  * receiveData the reply goes to saveUpdates as an archive; otherwise the whole reply is read
	  * as text and given to parseResponse. Any failure reopens the server dialog unless cancel is
	  * set.
	  */
	 private void transmitToServer(String xml) {

		 OutputStream out = null;
		 InputStream in = null;
		 try {

			 URL url = new URL(server_url);
			 URLConnection connection = url.openConnection();

			 connection.setDoInput(true);
			 connection.setDoOutput(true);
			 connection.setAllowUserInteraction(true);
			 out = connection.getOutputStream();
			 out.write(xml.getBytes());
			 out.close();

			 // keine Response, wenn actualData gesendet wird
			 if("receiveData".equals(function) ) {
				 saveUpdates(connection.getInputStream());
				 return;
			 }

			 StringBuffer buffer = new StringBuffer();
			 byte[] buff = new byte[4096];
			 int pos;
			 in = connection.getInputStream();

		  	 while( (pos = in.read(buff)) != -1) {
		  		// Decodes the whole 4096-byte buffer and keeps only its first pos characters.
		  		buffer.append(new String(buff).substring(0, pos));
		  	}
            String response = new String(buffer);

            parseResponse(response);
		 }catch(Exception ex) {
			 if(!cancel) {
				 getConnectionToServer();
			 }
		 }

	 }

	 /**
	  * Acts only while function is null, that is, at the start of an exchange: it builds the login
	  * request and sends it. Once connectToServer has set function, later calls do nothing, and
	  * the following steps are driven by processResponse.
	  */
	 private void parseResponse(String response) {
		 try {
			 // nur der Verbindungsaufbau wird hier angestossen, der Rest laeuft ueber processResponse
			 if(function == null) {
				 statusLabel.setText(System.getProperty("remote_updater.message_connect_to_server"));
				 String xml = connectToServer();
				 sendDataToServer(xml, null);
				 return;
			 }
		 }catch(Exception ex) {
			 ex.printStackTrace();
		 }
	 }

	 /**
	  * Sets function to login before the log check, which may overwrite it with functionlogs;
	  * either way function is non-null afterwards, so a second call to parseResponse does not
	  * start another login. An example body is <CS_SYNC><FUNCTION name="login" /><VERSION
	  * value="1.00" /><PARAMS><PARAM
	  * name="functionlogs_available">true</PARAM></PARAMS></CS_SYNC>.
	  */
	 private String connectToServer() {
		 function = "login";

		 StringBuffer buffer = new StringBuffer();
		 buffer.append("<CS_SYNC>");
		 buffer.append("<FUNCTION name=\"login\" />");
		 buffer.append("<VERSION value=\"" + getVersion() + "\" />");
		 buffer.append("<PARAMS>");
		 buffer.append("<PARAM name=\"functionlogs_available\">");
		 buffer.append(checkifFunctionlogsAvailable() );
		 buffer.append("</PARAM>");
		 buffer.append("</PARAMS>");
		 buffer.append("</CS_SYNC>");
		 return buffer.toString();
 	 }

 	 /**
 	  * True when function.log exists or the logs directory has at least one entry. When neither
 	  * holds, it returns false and sets function to functionlogs.
 	  */
 	 private boolean checkifFunctionlogsAvailable() {
		 try {
			File file = new File(root_dir + "/function.log");
			if(file.exists()) {
				 return true;
			 }
			 file = new File(root_dir + "/logs");
			 if(file.exists()) {
				 File[] files = file.listFiles();
				 if(files != null && files.length > 0) {
					 return true;
				 }
			 }

			 function = "functionlogs";
			 return false;
		 }catch(Exception ex) {
			 ex.printStackTrace();
		 }
		 return false;
 	 }

 	 /**
 	  * Packt function.log und die Dateien im logs-Verzeichnis in Functionlogs.zip,
 	  * uebertraegt das Archiv und loescht danach die Rohdaten.
 	  */

     private void transmitFunctionLogs() {
     	// Only the direct entries of logs are collected. The source files are deleted only after
     	// the reply has been read in full, so an exception during the transfer keeps them. When
     	// nothing is found or zipping fails, nothing is sent or deleted.
     	function = "functionlogs";

     	try {
	     	// alle Dateien im log-Verzeichnis und function.log in Datei-Liste packen
	     	Vector vecLogFiles = new Vector();

	     	File file = new File(root_dir + "/function.log");
	     	if(file.exists()) {
	     		vecLogFiles.addElement(file.getAbsolutePath());
	     	}
	     	file = new File(root_dir + "/logs");
	     	if(file.exists()) {
	     		File[] files = file.listFiles();
	     		if(files != null) {
	     			for(int i = 0;i<(files.length);i++) {
	     				File f = files[i];
	     				vecLogFiles.addElement(f.getAbsolutePath());
	     			}
	     		}
	     	}

	     	if(vecLogFiles.size()>0) {
	     		String[] log_files = new String[vecLogFiles.size()];
	     		log_files = (String[])vecLogFiles.toArray(log_files);
	     		// komprimieren, transfer, loeschen
	     		boolean b = createZip(root_dir + "/Functionlogs.zip", log_files, root_dir);
	     		if(b) {
	     			// Datei uebertragen
	     			URL url = new URL(server_url);
	     			URLConnection connection = url.openConnection();
	     			connection.setDoInput(true);
	     			connection.setDoOutput(true);
	     			connection.setAllowUserInteraction(true);
	     			File functionlog = new File(root_dir + "/Functionlogs.zip");
	     			FileInputStream fin = new FileInputStream(functionlog);
	     			OutputStream out = connection.getOutputStream();
	     			byte[] filebuffer = new byte[4096];
	     			int pos;
	     			while( (pos = fin.read(filebuffer)) != -1) {
	     				out.write(filebuffer, 0, pos);
	     			}

	     			out.close();
	     			fin.close();
	     			// komprimierte Datei loeschen
	     			functionlog.delete();

				    byte[] buff = new byte[4096];
					StringBuffer buffer = new StringBuffer();
					InputStream in = connection.getInputStream();
					while( (pos = in.read(buff)) != -1) {
						buffer.append(new String(buff).substring(0, pos));
					}

					// Rohdaten loeschen
					for(int i = 0;i<(vecLogFiles.size());i++) {
						File zip_file = new File(vecLogFiles.get(i).toString());
						// A file that cannot be deleted is only logged, and deletion of the
						// remaining files still goes on.
						boolean b1 = zip_file.delete();
						if(!b1) {
							System.out.println("Log:... konnte Datei \"" + zip_file.getAbsolutePath() + "\" nicht löschen.");
						}
						try{
							Thread.sleep(100);
						}catch(Exception ex2) {}
					}
					parseResponse("");
	     		}
	     	}

	     }catch(Exception ex) {
	     	ex.printStackTrace();
	     }
     }

     /**
      * komprimiert alle uebergebenen dateien in zip-datei zipFile
      *
      * @param filename
      * @return true: OK
      */
     public boolean createZip(String zipFile, String[] filename, String root_dir) {
     	// Null or empty arguments return false without creating a file. Entry names are the paths
     	// with root_dir and one separator cut off, so each path must start with root_dir: root
     	// /opt/app with /opt/app/logs/a.log gives the entry logs/a.log. Directories and missing
     	// files add no entry. Any I/O error returns false and can leave a partly written zip
     	// behind.
     	if(zipFile == null) {return false;}
     	if(filename == null) {return false;}
     	if("".equals(zipFile)) {return false;}
     	if(filename.length == 0) {return false;}

     	try {
     		ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zipFile));
     		stream.setMethod(ZipOutputStream.DEFLATED);
     		// Level 9 is the strongest deflate compression.
     		stream.setLevel(9);

     		int length = root_dir.length() + 1;

     		for(int i = 0;i<(filename.length);i++) {
     			File f = new File(filename[i]);

     			if(!f.isDirectory()) {
     				if(f.exists()) {
     					String file_name = filename[i].substring(length);
     					ZipEntry entry = new ZipEntry(file_name);
     					stream.putNextEntry(entry);
     					// Datei komprimieren
     					byte[] buff = new byte[10240];
     					FileInputStream instream = new FileInputStream(f);
     					int pos;
     					while( (pos = instream.read(buff)) != -1) {
     						stream.write(buff, 0, pos);
     					}
     					instream.close();
     				}
     				stream.closeEntry();
     			}

     		}
     		stream.finish();
     		stream.close();
     		return true;

     	}catch(Exception ex) {
     		ex.printStackTrace();
     	}
     	return false;
     }

     /**
      * Streams the getData reply to tmp_modules/Update.zip and moves the progress bar by the
      * cumulative byte count, against the maximum set from file_length in processResponse; with
      * file_length 8192 the bar is full after 8192 bytes. tmp_modules must already exist,
      * otherwise opening the output fails and the error is only printed.
      */
     private void saveUpdates(InputStream in) {
		 try {
		 	statusLabel.setText(System.getProperty("remote_updater.message_receive_data"));
		 	FileOutputStream out = new FileOutputStream(root_dir + "/tmp_modules/Update.zip");
		 	byte[] buff = new byte[4096];
		 	int position = 0;
		 	int pos;

		 	while( (pos = in.read(buff)) != -1) {
		 		position += pos;
		 		progBar.setValue(position);
		 		out.write(buff, 0, pos);
			}

		 	in.close();
		 	out.close();
		 	progBar.setValue(0);

		 	// Archiv entpacken
		 	File zip_file = new File(root_dir + "/tmp_modules/Update.zip");
		 	if(!extractUpdate(zip_file, root_dir)) {
		 		// das Archiv bleibt fuer den naechsten Start liegen, der Client startet nicht
		 		cancel = true;
		 		statusLabel.setText(System.getProperty("remote_updater.message_install_error"));
		 		return;
		 	}

		 	// Properties konvertieren
		 	statusLabel.setText(System.getProperty("remote_updater.message_convert_properties"));
		 	// Runs only after a complete extraction. The archive is deleted last, so a stop before
		 	// this point leaves it for the constructor to finish on the next start.
		 	convertProperties("remotexml", "REMOTEXML:%remote_data_server%:", root_dir);

		 	// fertig
		 	statusLabel.setText(System.getProperty("remote_updater.message_update_successfull"));
		 	progBar.setValue(0);

		 	// komprimierte Datei loeschen
		 	zip_file.delete();

		 }catch(Exception ex) {
		 	ex.printStackTrace();
		 }
     }

     /**
      * Builds the clientsync request listing every file and directory below root_dir with its CRC.
      * The field function set here is not read by processResponse, whose local variable of the
      * same name shadows it. When the tree is empty, getInstalledFiles returns null,
      * createRequestXML throws, and this method returns null.
      */
     private String analyzeSystem(String root_dir, String sessionID) {
		 try {
		 	function = "analyzeSystem";
		 	statusLabel.setText(System.getProperty("remote_updater.message_analize_system"));
		 	File[] files = getInstalledFiles(root_dir);

		 	statusLabel.setText(System.getProperty("remote_updater.message_transmit_system_information"));
		 	String xml = createRequestXML(files, sessionID);
		 	statusLabel.setText(System.getProperty("remote_updater.message_wait_for_response"));
		 	return xml;
		 }catch(Exception ex) {
		 	ex.printStackTrace();
		 }
		 return null;
     }

     /**
      * Liefert alle Dateien eines Pfades rekursiv
      *
      * @param installPath
      * @return
      */

     private File[] getInstalledFiles(String installPath) {
     	// Pre-order walk: each entry is added before its contents, so directories are in the
     	// result and precede their children; lib containing a.jar gives [lib, lib/a.jar]. The
     	// result is null for a missing, non-directory or empty path. For an empty subdirectory the
     	// directory itself is still listed.
     	if(installPath == null) {return null;}
     	if("".equals(installPath)) {return null;}

     	File installPathFile = new File(installPath);
     	if(!installPathFile.exists()) {return null;}
     	if(!installPathFile.isDirectory()) {return null;}

     	File[] files = installPathFile.listFiles();
     	if(files == null) {return null;}
     	if(files.length == 0) {return null;}

		Vector vecTempFiles = new Vector();
 		for (int i = 0; i < files.length; i++) {
 			File f = files[i];

 			// auch Verzeichnisse selbst stehen in der Liste
 			vecTempFiles.addElement(f);

 			if (f.isDirectory()) {
 				// Aufruf rekursiv
 				File[] ffiles = getInstalledFiles(f.getAbsolutePath());
 				if (ffiles != null) {
 					for (int j = 0; j < ffiles.length; j++) {
 						vecTempFiles.addElement(ffiles[j]);
					}
				}
 			}
		}

 		File[] resultFiles = new File[vecTempFiles.size()];
 		for (int i = 0; i < resultFiles.length; i++) {
			resultFiles[i] = (File) vecTempFiles.get(i);
		}
 		return resultFiles;
     }

     /**
      * Cuts install_path_length characters off an absolute path; with root C:\app (6 characters,
      * so 7 are cut), C:\app\lib\x.jar becomes lib\x.jar. Only paths below root_dir give a
      * meaningful result, and null or empty gives null.
      */
     private String getFileDesc(String file_name) {
     	if(file_name == null) {return null;}
     	if("".equals(file_name)) {return null;}

     	// Verzeichnisname abschneiden plus \\
     	return file_name.substring(install_path_length);
     }

     /**
      * Pads up to topos with spaces, for example abc with topos 6 gives three spaces; a name of
      * topos characters or longer gives an empty string.
      */
     private String getSpace(String file_name, int topos) {
     	StringBuffer buffer = new StringBuffer();

     	int length = topos - file_name.length();

     	for(int i = 0;i<length;i++) {
     		buffer.append(" ");
     	}

     	return buffer.toString();
     }

     /**
      * CRC32 of the file contents, read in 10000-byte blocks. -1 stands for null, empty, missing
      * or directory paths and for read errors, so directories are reported with crc -1. A real
      * CRC32 lies in 0..2^32-1, so it never equals -1.
      */
     private long getFileCRC(String filename) {
     	if(filename == null) { return -1; }
     	if("".equals(filename)) {return -1;}

     	File file = new File(filename);
     	if(!file.exists()) {return -1;}
     	if(file.isDirectory()) {return -1;}

     	CRC32 crc32 = new CRC32();
		try {
			FileInputStream instream = new FileInputStream(filename);
			byte[] data = new byte[10000];
			int pos = 0;
			while((pos = instream.read(data)) != -1) {
				crc32.update(data, 0, pos);
			}
			instream.close();
			return crc32.getValue();

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return -1;
     }

     /**
      * The progress bar counts listed entries. Each FILE element carries the relative name and the
      * CRC, for example <FILE name="lib" crc="-1" /> for a directory. files must not be null.
      */
     private String createRequestXML(File[] files, String sessionID) {
		StringBuffer buffer = new StringBuffer();

		progBar.setMinimum(0);
		progBar.setMaximum(files.length);
		progBar.setValue(0);

		buffer.append("<CS_SYNC>\n");
		buffer.append("<FUNCTION name=\"clientsync\" />\n");
		// The session value taken from the server's reply is echoed back; a null session is
		// written as the text null.
		buffer.append("<SESSION value=\"" + sessionID + "\" />\n");
		buffer.append("<PARAMS>\n");
		buffer.append("<PARAM name=\"filelist\" >\n");

		for(int i = 0;i<(files.length);i++) {
			progBar.setValue(i+1);
			buffer.append("<FILE name=\"");
			buffer.append(getFileDesc(files[i].getAbsolutePath()));
			buffer.append("\" crc=\"");
			buffer.append(getFileCRC(files[i].getAbsolutePath()));
			buffer.append("\" />\n");
		}

		buffer.append("</PARAM>\n");
		buffer.append("</PARAMS>\n");
		buffer.append("</CS_SYNC>");

		return new String(buffer);
	}

     /**
      * Returns false when the archive is absent or cannot be opened or read; otherwise it returns
      * true only if every entry that was attempted was written. Entries are counted first solely
      * to size the progress bar. A failed entry is logged, and extraction continues with the next
      * entry.
      */
     private boolean extractUpdate(File update, String root_dir) {
     	if(update == null) { return false;}
     	if(!update.exists()) {return false;}
     	boolean extracted = true;

     	try {
     		 statusLabel.setText(System.getProperty("remote_updater.message_install_data"));
     		// Anzahl Verzeichnisse und Dateien zaehlen
     		ZipFile zip_file = new ZipFile(update);
     		Enumeration elements2 = zip_file.entries();
     		int entrys = 0;
     		while(elements2.hasMoreElements()) {
     			entrys++;
     			elements2.nextElement();
     		}
     		progBar.setMaximum(entrys);
     		progBar.setValue(0);

     		int count = 0;
     		elements2 = null;

     	 	Enumeration elements = zip_file.entries();
     	 	while(elements.hasMoreElements()) {
     	 		count++;
     	 		progBar.setValue(count);
     	 		ZipEntry entry = (ZipEntry)elements.nextElement();
     	 		InputStream in = zip_file.getInputStream(entry);

     	 		File file = new File(root_dir + "/" + entry.getName());

     	 		// Entries whose canonical path leaves root_dir, such as ../x, are skipped, so
     	 		// every write stays below the installation directory.
     	 		if(!isInsideDirectory(file, new File(root_dir))) {
     	 			in.close();
     	 			continue;
     	 		}

     	 		String file_name = entry.getName();
     	 		// Backslashes are normalised only to find the parent directory, which is created
     	 		// before writing: lib/sub/a.jar creates root/lib/sub, and a directory entry lib/
     	 		// creates root/lib.
     	 		file_name = file_name.replace('\\', '/');

     	 		if(file_name.indexOf("/") != -1) {
     	 			File dir = new File(root_dir + "/" + file_name.substring(0, file_name.lastIndexOf("/") ) );

     	 			if(!dir.exists()) {
     	 				dir.mkdirs();
     	 			}
     	 		}
			    // A directory entry, or any name that already exists as a directory, is not
			    // written as a file.
			    if(file.isDirectory()) {
			    	in.close();
			    	continue;
			    }

			    try {
			    	FileOutputStream out = new FileOutputStream(file);

			    	byte[] buff = new byte[4096];
			    	int pos = 0;
			    	while( (pos = in.read(buff)) != -1) {
			    		out.write(buff, 0, pos);
			    	}
			    	out.close();
			    }catch(Exception ex2) {
			    	System.out.println("Log:... [ERROR] 1021 [MESSAGE] Error extracting file");
			    	System.out.println("Log:... [ERROR] 1021 [FILE] " + file.getName());
			    	System.out.println("Log:... [ERROR] 1021 [MESSAGE] " + ex2.getMessage());
			    	ex2.printStackTrace();
			    	// Marks the whole result as failed, but extraction goes on with the next
			    	// entry.
			    	extracted = false;
			    }
			    in.close();
     	 	}
     	 	zip_file.close();
     	 	return extracted;
     	}catch(Exception ex) {
     		System.out.println("Log:... [ERROR] 1020 [MESSAGE] Error extracting update");
     		System.out.println("Log:... [ERROR] 1020 [MESSAGE] " + ex.getMessage());
     		ex.printStackTrace();
     	}
     	return false;
     }

     /**
      * Compares canonical paths, which resolve .. and symbolic links. The trailing separator
      * prevents prefix matches between siblings: /opt/app2/x is not inside /opt/app, because
      * /opt/app/ is not a prefix of it. Canonicalisation errors reach extractUpdate's outer catch,
      * which returns false.
      */
     private boolean isInsideDirectory(File file, File dir) throws IOException {
     	String base = dir.getCanonicalPath();
     	if(!base.endsWith(File.separator)) {
     		base = base + File.separator;
     	}
     	return file.getCanonicalPath().startsWith(base);
     }

     /**
      * Goes one level deep. .properties files directly in root_dir and in its immediate
      * subdirectories are converted, but .lax files are converted only directly in root_dir. The
      * progress bar counts top-level entries. Null or empty arguments, or a root that is not an
      * existing directory, do nothing.
      */
     public void convertProperties(String datasourcetype, String objectname, String root_dir) {

     	if(datasourcetype == null) {return;}
     	if(objectname == null) {return;}

     	if("".equals(datasourcetype)) {return;}
     	if("".equals(objectname)) {return;}

     	try {
     		File root_file = new File(root_dir);
     		if(!root_file.exists()) {return;}
     		if(!root_file.isDirectory()) {return;}

     		File[] files = root_file.listFiles();

     		progBar.setMaximum(files.length);

     		for(int i = 0;i<(files.length);i++) {
     			progBar.setValue(i+1);
     			File file = files[i];

     			if(file.isDirectory()) {
     				// properties-Datein im Verzeichnis konvertieren
     				File[] children = file.listFiles();
     				for(int j = 0;j<(children.length);j++) {
     					File child = children[j];

     					String child_name = child.getAbsolutePath();
     					if(child_name.endsWith(".properties")) {
     						convert(child, datasourcetype, objectname);
     					}
     				}
     			}

     			String file_name = file.getAbsolutePath();
     			if(file_name.endsWith(".properties")) {
     				// properties-Datei konvertieren
     				convert(file, datasourcetype, objectname);
     			}else if(file_name.endsWith(".lax")) {
     				convertLax(file);
     			}
     		}
     	}catch(Exception ex) {
     		System.out.println("Log:... [ERROR] 1022 [MESSAGE] Error converting properties");
     		System.out.println("Log:... [ERROR] 1022 [MESSAGE] " + ex.getMessage());
     		ex.printStackTrace();
     	}
     }

     /**
      * Rewrites one properties file in place. Blank lines and lines starting with # are dropped
      * and the rest are sorted, so the output loses comments and the original order.
      */
     private void convert(File file, String datasourcetype, String objectname) {
     	try {
     		// nach lokalen datasourcetype- und objectname-Eintraegen suchen
			String dst = "datasourcetype=localdb";
     		String dst2 = "datasourcetype=localkammdb";
     		String dst3 = "datasourcetype=localkammvariationdb";
     		String dst4 = "datasourcetype=local_databasexml";
     		String dst5 = "datasourcetype=localadxmldb";
			String obj = "objectname=LOCALDB:%root_dir%\\";
			String obj2 = "objectname=LOCALDB\\:%root_dir%\\";
     		String obj3 = "objectname=KAMM_ZIP:%root_dir%\\";
     		String obj4 = "objectname=LOCAL_DATABASEXML:%root_dir%\\";
     		String obj5 = "objectname=LOCALXMLDB:%root_dir%\\";
     		int pos;

     		// alle sinnvollen Zeilen holen
     		Vector vec_saved_lines = new Vector();
     		BufferedReader reader = new BufferedReader(new FileReader(file));
     		while(reader.ready()) {
     			String line = reader.readLine();
     			if(line == null) {
     				continue;
     			}
     			if("\n".equals(line)) {
     				continue;
     			}

     			if("".equals(line)) {
     				continue;
     			}

     			if(line.startsWith("#")) {
     				continue;
     			}

     			vec_saved_lines.addElement(line);
     		}
     		reader.close();

     		String[] lines = (String[])vec_saved_lines.toArray(new String[0]);
     		// Sorting groups each datasource's keys so that X.datasourcetype comes before
     		// X.objectname; the two i++ steps below take for granted that exactly one line of X
     		// lies between them.
     		Arrays.sort(lines);

     		StringBuffer buffer = new StringBuffer(2000);

     		for(int i = 0;i<(lines.length);i++) {
     			String line = lines[i];
     			pos = line.indexOf(dst);
     			if(pos == -1) {
     				pos = line.indexOf(dst2);
     			}
     			if(pos == -1) {
     				pos = line.indexOf(dst3);
     			}
     			if(pos == -1) {
     				pos = line.indexOf(dst4);
     			}
     			if(pos == -1) {
     				pos = line.indexOf(dst5);
     			}
     			// A line without a local datasourcetype is passed through, except that an
     			// image_base pointing into the local archive is redirected to
     			// %remote_image_server%.
     			if(pos == -1) {
     				boolean image_base = false;
     				int type = 0;
     				// 1 == :/   2 == \:/
     				pos = line.indexOf("image_base=archive:///%root_dir%");
     				if(pos != -1) {
    	 				image_base = true;
    	 				type = 1;
    	 			}
     				if(!image_base) {
     					pos = line.indexOf("image_base=archive\\:///%root_dir%");
         				if(pos != -1) {
        	 				image_base = true;
        	 				type = 2;
        	 			}
     				}

 	 				if(image_base) {
 	 					buffer.append(line.substring(0,  pos));
 						buffer.append("image_base=%remote_image_server%");

 						if(type == 1) {
 							buffer.append(line.substring(line.indexOf("/", pos + 31)));
 						}else if(type == 2){
 							buffer.append(line.substring(line.indexOf("/", pos + 32)));
 						}

 						buffer.append("\n");
 					}else {
 						// Basis-Einstellungen
 						buffer.append(line);
 						buffer.append("\n");
 						boolean remote_template = false;
 						// 1 == :/   2 == \:/
 						pos = line.indexOf("base.template_base=archive:///%root_dir%/templates/base_templates");
 						if(pos != -1) {
    		 				remote_template = true;
    		 			}

 						if(!remote_template) {
 							pos = line.indexOf("base.template_base=archive\\:///%root_dir%/templates/base_templates");
 	         				if(pos != -1) {
 	         					remote_template = true;
 	        	 			}
 						}

     	 				if(remote_template) {
     	 					buffer.append("remote_data_server=http://");
     	 					buffer.append(server_ip);
     	 					buffer.append(":");
     	 					buffer.append(server_port);
     	 					buffer.append("/servlet/wow_server.application.RemoteXML\n");

     	 					buffer.append("remote_image_server=http://");
     	 					buffer.append(server_ip);
     	 					buffer.append(":");
     	 					buffer.append(server_port);
     	 					buffer.append("/servlet/wow_server.application.RemoteImage?\n");
     	 				}
 					}
     			}else{
     				// Datasource holen
     				String datasource = line.substring(0, line.indexOf("."));


     				// geschuetzte Eintraege ueberspringen
     				boolean protectedDatasource = false;
     				// These six datasources keep their datasourcetype line unchanged; their
     				// following lines hold no local datasourcetype, so they pass through the other
     				// branch on later iterations and are copied too.
     				if("WOW_ConfigurationList".equals(datasource)) {
     					protectedDatasource = true;
     				}else if("WOW_ConfigurationRecord".equals(datasource)) {
     					protectedDatasource = true;
     				}else if("WOW_RegistrationList".equals(datasource)) {
     					protectedDatasource = true;
     				}else if("WOW_RegistrationRecord".equals(datasource)) {
     					protectedDatasource = true;
     				}else if("InterfaceConfigurationList".equals(datasource)) {
     					protectedDatasource = true;
     				}else if("InterfaceConfigurationRecord".equals(datasource)) {
     					protectedDatasource = true;
     				}

     				if(!protectedDatasource) {
     					// datasourcetype
     					buffer.append(datasource);
     					buffer.append(".datasourcetype=");

     					if(line.indexOf(dst4) != -1) {
     						buffer.append(datasourcetype + "_ad_database");
     					}else {
     						buffer.append(datasourcetype);
     					}

     					buffer.append("\n");

     					// Methoden-Zeile
     					i++;
     					line = lines[i];
     					buffer.append(line);
     					buffer.append("\n");

     					// naechste Zeile mit objectname=...
     					i++;
     					line = lines[i];
     					// Any of the five local objectname forms becomes objectname followed by
     					// the datasource name, for example Cust.objectname=LOCALDB:%root_dir%\db
     					// becomes Cust.objectname=REMOTEXML:%remote_data_server%:Cust; every other
     					// value is kept.
     					pos = line.indexOf(obj);
     					if(pos != -1) {
     						buffer.append(datasource);
     						buffer.append(".objectname=");
     						buffer.append(objectname);
     						buffer.append(datasource);
     						buffer.append("\n");
     					}else if(line.indexOf(obj2) != -1) {
     						buffer.append(datasource);
     						buffer.append(".objectname=");
     						buffer.append(objectname);
     						buffer.append(datasource);
     						buffer.append("\n");
     					}else if(line.indexOf(obj3) != -1) {
     						buffer.append(datasource);
     						buffer.append(".objectname=");
     						buffer.append(objectname);
     						buffer.append(datasource);
     						buffer.append("\n");
     					}else if(line.indexOf(obj4) != -1) {
     						buffer.append(datasource);
     						buffer.append(".objectname=");
     						buffer.append(objectname);
     						buffer.append(datasource);
     						buffer.append("\n");
     					}else if(line.indexOf(obj5) != -1) {
     						buffer.append(datasource);
     						buffer.append(".objectname=");
     						buffer.append(objectname);
     						buffer.append(datasource);
     						buffer.append("\n");
     					}else {
     						// original objectname erhalten
     	     				buffer.append(line);
     	     				buffer.append("\n");
     					}
     				}else {
     					// unveraendert
     					buffer.append(line);
     					buffer.append("\n");
     				}
     			}

     		}

     		// The file is replaced only after the whole buffer is built, and it is written in the
     		// platform default charset, as it was read.
     		file.delete();

     		FileOutputStream out = new FileOutputStream(file.getAbsolutePath(), false);
     		out.write(new String(buffer).getBytes());
     		out.close();

     	}catch(Exception ex) {
     		System.out.println("Log:... [ERROR] 1023 [MESSAGE] Error converting properties file");
     		System.out.println("Log:... [ERROR] 1023 [FILE] " + file.getName());
     		System.out.println("Log:... [ERROR] 1023 [MESSAGE] " + ex.getMessage());
     		ex.printStackTrace();
     	}
     }

     /**
      * Rewrites a .lax file line by line in its original order and keeps blank lines. A line
      * containing pdthinclient.image_base= is replaced with the server's RemoteImage URL for
      * /images. In a file whose name contains start_wow.lax, the lax.class.path line is replaced
      * with a fixed class path. All other lines are copied.
      */
     private void convertLax(File file) {

 		try {
 			StringBuffer buffer = new StringBuffer();

	 			BufferedReader reader = new BufferedReader(new FileReader(file));
	 			while(reader.ready()) {
	 				String line = reader.readLine();
	 				if(line == null) {
	 					buffer.append("");
	 					continue;
	 				}

	 				if("\n".equals(line)) {
	 					buffer.append("\n");
	 					continue;
	 				}

	 				if("".equals(line)) {
	 					buffer.append("\n");
	 					continue;
	 				}

	 				int pos = line.indexOf("pdthinclient.image_base=");
	 				if(pos != -1) {
	 					buffer.append("pdthinclient.image_base=http://");
	 					buffer.append(server_ip);
	 					buffer.append(":");
	 					buffer.append(server_port);
	 					buffer.append("/servlet/wow_server.application.RemoteImage?/images\n");
	 				}else {
	 					if(file.getName().indexOf("start_wow.lax") != -1) {
	 						pos = line.indexOf("lax.class.path=");
	 						if(pos != -1) {
	 							buffer.append("lax.class.path=xercesImpl.jar;xmlParserAPIs.jar;acrobat.jar;java1.2-stubs.zip;MRJToolkitStubs.zip;sree_pro.jar;app1.zip;app2.zip;app3.zip;app4.zip;app5.zip;mail.jar;activation.jar;soap.jar;comm.jar;bt.jar;comfyj-2.4.jar;jniwrap-3.6.1.jar;winpack-3.6.jar;jexplorer-1.9.jar;lax.jar");
	 							buffer.append("\n");
	 						}else {
	 							buffer.append(line);
	 		 					buffer.append("\n");
	 						}
	 					}else {
	 						buffer.append(line);
	 	 					buffer.append("\n");
	 					}
	 				}
	 			}
	 			reader.close();

 			FileOutputStream stream = new FileOutputStream(file);
 			stream.write(new String(buffer).getBytes());
 			stream.close();

 		}catch(Exception ex) {
 			System.out.println("Log:... [ERROR] 1024 [MESSAGE] Error converting lax file");
 			System.out.println("Log:... [ERROR] 1024 [FILE] " + file.getName());
 			System.out.println("Log:... [ERROR] 1024 [MESSAGE] " + ex.getMessage());
 			ex.printStackTrace();
 		}

 	}

     /**
      * Rewrites updater.properties and replaces each line containing remote_updater.server_ip=
      * with the given host:port; comments and blank lines are kept. When no such line exists,
      * nothing is added, so the address is not stored for the next start.
      */
     private void saveServerIP(String ip) {
 		try {
 			StringBuffer buffer = new StringBuffer();
 			// Datei zeilenweise lesen
 			BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("user.dir") + "/updater.properties"));
 			while(reader.ready()) {
 				String line = reader.readLine();
 				if(line == null) {
 					buffer.append("");
 					continue;
 				}

 				if("\n".equals(line)) {
 					buffer.append("\n");
 					continue;
 				}

 				if("".equals(line)) {
 					buffer.append("\n");
 					continue;
 				}

 				// IP ersetzen
 				int pos = line.indexOf("remote_updater.server_ip=");
 				if(pos == -1) {
 					buffer.append(line);
 					buffer.append("\n");
 					continue;
 				}

 				buffer.append("remote_updater.server_ip=");
 				buffer.append(ip);
 				buffer.append("\n");
 			}
 			reader.close();

 			FileOutputStream stream = new FileOutputStream(System.getProperty("user.dir") + "/updater.properties");
 			stream.write(new String(buffer).getBytes());
 			stream.close();
 		}catch(Exception ex) {
 			System.out.println("Log:... [ERROR] 1025 [MESSAGE] Error saving server ip");
 			System.out.println("Log:... [ERROR] 1025 [IP] " + ip);
 			System.out.println("Log:... [ERROR] 1025 [MESSAGE] " + ex.getMessage());
 			ex.printStackTrace();
 		}
 	}

     /**
      * Each request is a zip built in memory, with request.xml holding the XML followed by each
      * given file under its bare name. The reply is normally unpacked and dispatched by
      * receiveDataFromServer; after the getData request, nextResponseIsFileData routes the raw
      * body to saveUpdates instead. Any failure, including a null xml, is logged and, unless
      * cancel is set, reopens the server dialog.
      */
     private void sendDataToServer(String xml, File[] files) {

 		try {
 			URL url = new URL(server_url);
 			URLConnection connection = url.openConnection();

 			connection.setDoInput(true);
 			connection.setDoOutput(true);
 			connection.setAllowUserInteraction(true);



 		 	// Zip-Stream, um alle Dateien zu komprimieren
 		 	ByteArrayOutputStream baos = new ByteArrayOutputStream();
 		 	ZipOutputStream zos = new ZipOutputStream(baos);
 		 	zos.setMethod(ZipOutputStream.DEFLATED);

 		 	// request
 		 	zos.putNextEntry(new ZipEntry("request.xml"));
 		 	zos.write(xml.getBytes());
 		 	zos.closeEntry();

 		 	// Daten und strukturinformation in zip packen
 		 	if(files != null) {
 		 		for(int i = 0;i <(files.length);i++) {
 	 		 		File file = files[i];
 	 		 		zos.putNextEntry(new ZipEntry(file.getName()));
 	 		 		zos.write(getBytesForFile(file));
 	 		 		zos.closeEntry();
 	 		 	}
 		 	}


 		 	zos.flush();
 		 	zos.close();

 			OutputStream os = connection.getOutputStream();
 			os.write(baos.toByteArray());
 			os.close();


 			// Wenn nicht in nextResponse Dateien ausgewahlt wurden, dann keine einzelnen Dateien erwartet
 			if(!nextResponseIsFileData) {
 				receiveDataFromServer(connection);
 			}else {
 				saveUpdates(connection.getInputStream());
 			}

 		}catch(Exception ex) {
 			System.out.println("Log:... [ERROR] 1000 [MESSAGE] Error sending data to server");
 			System.out.println("Log:... [ERROR] 1000 [EXCEPTION] " + ex.getMessage());
 			ex.printStackTrace();
 			if(!cancel) {
				 getConnectionToServer();
			 }
 		}
 	}

 	/**
 	 * Reads every entry of the reply zip fully into memory, keyed by entry name, and a later entry
 	 * with the same name replaces an earlier one. A read error is logged and ends the exchange
 	 * without calling processResponse.
 	 */
 	private void receiveDataFromServer(URLConnection connection) {

 		Hashtable receivedFiles = new Hashtable();

 		try {
 			ZipInputStream zip_in;
 			InputStream input = connection.getInputStream();
 			if(input != null) {
 				zip_in = new ZipInputStream(input);

 				ZipEntry entry;
 				while((entry = zip_in.getNextEntry() ) != null) {
 					byte[] buff = new byte[4096];
 					ByteArrayOutputStream baos = new ByteArrayOutputStream();
 					int len;
 					while( (len = zip_in.read(buff) ) != -1) {
 						baos.write(buff, 0, len);
 					}

 					receivedFiles.put(entry.getName(), baos.toByteArray());
 					baos.close();
 				}
 				zip_in.close();

 				input.close();
 			}

 		}catch(Exception ex) {
 			System.out.println("Log:... [ERROR] 1001 [MESSAGE] Error processing server response");
 			System.out.println("Log:... [ERROR] 1001 [EXCEPTION] " + ex.getMessage());
 			ex.printStackTrace();
 			return;
 		}

 		if(receivedFiles != null) {
 			processResponse(receivedFiles, connection);
 		}

 		receivedFiles.clear();
 		receivedFiles = null;
 	}

 	/**
 	 * Any read failure yields an empty array, so the zip entry is still added, empty, instead of
 	 * the request being aborted.
 	 */
 	private byte[] getBytesForFile(File file) {
 		try {
 			FileInputStream fis = new FileInputStream(file);
 			ByteArrayOutputStream baos = new ByteArrayOutputStream();
 			byte[] b = new byte[20000];
 			int len;
 			while((len = fis.read(b)) != -1) {
 				baos.write(b, 0, len);
 			}
 			byte[] file_bytes = baos.toByteArray();
 			baos.close();
 			fis.close();
 			return file_bytes;
 		}catch(Exception ex) {
 			return new byte[0];
 		}

 	}

 	/**
 	 * Set when the getData request is sent, so that sendDataToServer saves the reply as an
 	 * archive. It is only ever assigned true, so it stays set for the rest of the run.
 	 */
 	private boolean nextResponseIsFileData = false;

 	/**
 	 * Reads FUNCTION and SESSION from response.xml by string search: each value lies between the
 	 * 16-character opening, <FUNCTION name=" or <SESSION value=", and the next " />. The indexOf >
 	 * 0 tests require each tag to come after position 0. The function named in the reply selects
 	 * the next request, which is sent from here, so the whole exchange nests inside this call
 	 * chain.
 	 */
 	private void processResponse(Hashtable receivedFiles, URLConnection connection) {

 		byte[] response = (byte[])receivedFiles.get("response.xml");
 		String xml = response != null ? new String(response) : null;

 		if(xml != null) {
 			if(xml.indexOf("<FUNCTION name=\"") > 0) {

 				// Funktionsname ermitteln
	 			int sIndex = xml.indexOf("<FUNCTION name=\"") + 16;
	 			int eIndex = xml.indexOf("\" />", sIndex);
	 			// This local variable shadows the field function, so the field is not changed
	 			// here.
	 			String function = xml.substring(sIndex, eIndex);

	 			String sessionID = null;
	 			// SessionID ermitteln
	 			if(xml.indexOf("<SESSION value=\"") > 0) {
	 				sIndex = xml.indexOf("<SESSION value=\"") + 16;
		 			eIndex = xml.indexOf("\" />", sIndex);
		 			sessionID = xml.substring(sIndex, eIndex);

	 			}

	 			if("login".equals(function)) {
	 				// After login, the logs are uploaded first when they can be zipped; otherwise
	 				// the system analysis is sent directly. Both paths end with a clientsync
	 				// request.
	 				if(prepareFunctionLogs()) {
	 					// functionlogs_file.zip senden
	 					StringBuffer buffer = new StringBuffer(2000);
	 					buffer.append("<CS_SYNC>");
	 					buffer.append("<FUNCTION name=\"functionLogs\" />");
	 					buffer.append("<SESSION value=\"" + sessionID + "\" />");
	 					buffer.append("</CS_SYNC>");

	 					File logFile = new File(root_dir + "/Functionlogs.zip");
	 					sendDataToServer(buffer.toString(), new File[] {logFile});

	 				}else {
	 					statusLabel.setText(System.getProperty("remote_updater.message_wait_for_response"));
		 				sendDataToServer(analyzeSystem(root_dir, sessionID), null);
	 				}
	 			}else if("functionLogs".equals(function)) {
	 				statusLabel.setText(System.getProperty("remote_updater.message_wait_for_response"));
	 				sendDataToServer(analyzeSystem(root_dir, sessionID), null);
	 			}else if("clientsync".equals(function)) {
	 				// pruefen, ob Updates vorhanden sind
	 				if(xml.indexOf("<PARAM name=\"file_length\">") > 0) {
		 				// file_length is the text between <PARAM name="file_length"> (26
		 				// characters) and </PARAM>. The value -1 means there are no updates and
		 				// ends the exchange; any other value becomes the byte maximum of the
		 				// progress bar for saveUpdates. A reply without this parameter also ends
		 				// the exchange.
		 				sIndex = xml.indexOf("<PARAM name=\"file_length\">") + 26;
			 			eIndex = xml.indexOf("</PARAM>", sIndex);
			 			String fileLength = xml.substring(sIndex, eIndex);

			 			// keine Updates vorhanden
			 			if("-1".equals(fileLength)) {
			 				return;
			 			}
			 			progBar.setMaximum(Integer.parseInt(fileLength));

			 			StringBuffer buffer = new StringBuffer(2000);
	 					buffer.append("<CS_SYNC>");
	 					buffer.append("<FUNCTION name=\"getData\" />");
	 					buffer.append("<SESSION value=\"" + sessionID + "\" />");
	 					buffer.append("</CS_SYNC>");

	 					nextResponseIsFileData = true;
	 					statusLabel.setText(System.getProperty("remote_updater.message_wait_for_response"));
	 					sendDataToServer(buffer.toString(), null);
	 				}
	 			}else {
	 				System.out.println("Log:... [ERROR] 1004 [MESSAGE] Unknown function received");
	 			}
 			}else {
	 			System.out.println("Log:... [ERROR] 1003 [MESSAGE] No function received");
	 		}

 		}else {
 			System.out.println("Log:... [ERROR] 1002 [MESSAGE] No response received");
 		}

 	}

 	private boolean prepareFunctionLogs() {
		 // Collects the same files as transmitFunctionLogs but only builds Functionlogs.zip and
		 // reports whether that worked; it also returns false when no log files exist. No log file
		 // is deleted here.
		 try {
			// alle Dateien im log-Verzeichnis und function.log in Datei-Liste packen
	     	Vector vecLogFiles = new Vector();

	     	File file = new File(root_dir + "/function.log");
	     	if(file.exists()) {
	     		vecLogFiles.addElement(file.getAbsolutePath());
	     	}
	     	file = new File(root_dir + "/logs");
	     	if(file.exists()) {
	     		File[] files = file.listFiles();
	     		if(files != null) {
	     			for(int i = 0;i<(files.length);i++) {
	     				File f = files[i];
	     				vecLogFiles.addElement(f.getAbsolutePath());
	     			}
	     		}
	     	}

	     	if(vecLogFiles.size()>0) {
	     		String[] log_files = new String[vecLogFiles.size()];
	     		log_files = (String[])vecLogFiles.toArray(log_files);
	     		// komprimieren
	     		return createZip(root_dir + "/Functionlogs.zip", log_files, root_dir);
	     	}
	     }catch(Exception ex) {
	     	System.out.println("Log:... [ERROR] 1005 [MESSAGE] Error preparing function logs");
	     	System.out.println("Log:... [ERROR] 1005 [MESSAGE] " + ex.getMessage());
	     	ex.printStackTrace();
	     }
	     return false;
 	 }

}
