/*
 * Runs the remote updater end to end on files in a temporary install. installFor builds the
 * install. sync starts the server replacement as a separate JVM on a chosen port, then starts the
 * program in the install and waits for it to exit. Tests that must not sync point the updater at
 * silentServer and call its methods directly in this JVM. They check converting, stored logs,
 * prompting for a missing or dead address, leftover archives, cancelling, and conversion and zip
 * rules.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static updater.UpdaterInstallTest.write;
import static updater.UpdaterTestSupport.*;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Syncing an installation with the update server's replacement, and the conversion rules. */
public class RemoteUpdaterTest {

  /**
   * Each test gets a fresh folder, so installs and release folders do not leak between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Accepts connections and never answers, so an updater made in this JVM waits and does nothing. */
  static ServerSocket silentServer;

  /**
   * Two localdb sources, one local_databasexml source, and archive bases with and without an
   * escaped colon; each \\\\ becomes one backslash once the properties file is read.
   */
  static final String DB_PROPERTIES = "Orders.datasourcetype=localdb\nOrders.method=select\nOrders.objectname=LOCALDB:%root_dir%\\\\data\\\\orders\n"
      + "WOW_ConfigurationList.datasourcetype=localdb\nWOW_ConfigurationList.method=select\nWOW_ConfigurationList.objectname=LOCALDB:%root_dir%\\\\data\\\\config\n"
      + "Ad.datasourcetype=local_databasexml\nAd.method=m\nAd.objectname=LOCAL_DATABASEXML:%root_dir%\\\\ad\n"
      + "base.template_base=archive:///%root_dir%/templates/base_templates\n"
      + "base.image_base=archive\\:///%root_dir%/images/base\n";

  @Test
  public void syncInstallsConvertsStartsClientAndStoresLogs() throws Exception {
    // freePort releases its socket before returning, so the port stays free only until something
    // else takes it.
    int port = freePort();
    File root = installFor(port);
    File logs = sync(port, root, "updater.RemoteUpdater");
    assertEquals("release", read(new File(root, "changed.txt")));
    assertEquals("new", read(new File(root, "sub/new.txt")));
    // same.txt is identical in release and install, so its old timestamp shows that it was not
    // rewritten.
    assertEquals(1000000000000L, new File(root, "same.txt").lastModified());
    assertTrue(read(new File(root, "conf/db.properties")).contains("Orders.datasourcetype=remotexml\n"));
    // No Update.zip may remain in tmp_modules after the sync.
    assertFalse(new File(root, "tmp_modules/Update.zip").exists());
    // The script appends one line per run, so exactly one line means the client started exactly
    // once.
    assertEquals("started\n", read(new File(root, "client.txt")));
    File[] sessions = logs.listFiles();
    // One folder per stored session, and the install's function.log must be inside that session's
    // Functionlogs.zip.
    assertEquals(1, sessions.length);
    ZipFile stored = new ZipFile(new File(sessions[0], "Functionlogs.zip"));
    assertTrue(stored.getEntry("function.log") != null);
    stored.close();
  }

  @Test
  public void unreachableServerAsksForTheAddressSavesItAndSyncs() throws Exception {
    int dead, port;
    // Both sockets are open at once, so the two ports differ; dead then has nothing listening, and
    // port gets the server.
    try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
      dead = a.getLocalPort();
      port = b.getLocalPort();
    }
    File root = installFor(dead);
    // ServerAddressDriver answers the connection error dialog with this address.
    sync(port, root, "updater.ServerAddressDriver", "-Dserver.address=127.0.0.1:" + port);
    assertEquals("release", read(new File(root, "changed.txt")));
    assertEquals("started\n", read(new File(root, "client.txt")));
    // The typed address must be saved to updater.properties.
    assertEquals("127.0.0.1:" + port, properties(new File(root, "updater.properties")).getProperty("remote_updater.server_ip"));
  }

  @Test
  public void missingServerAddressIsAskedForAndTheSyncRuns() throws Exception {
    int port = freePort();
    File root = installFor(port);
    // Removing the server_ip line leaves no address, so the prompt path runs although the server
    // is up.
    write(root, "updater.properties", read(new File(root, "updater.properties")).replace("remote_updater.server_ip=127.0.0.1:" + port + "\n", ""));
    sync(port, root, "updater.ServerAddressDriver", "-Dserver.address=127.0.0.1:" + port);
    assertEquals("release", read(new File(root, "changed.txt")));
    assertEquals(1000000000000L, new File(root, "same.txt").lastModified());
    assertEquals("started\n", read(new File(root, "client.txt")));
  }

  @Test
  public void leftoverUpdateIsInstalledConvertedAndRemovedAtStart() throws Exception {
    // The silent port keeps any sync from completing, so only the handling of the leftover
    // Update.zip at start is observed.
    File root = installFor(silentPort());
    File update = zip(new File(root, "tmp_modules/Update.zip"), "left.txt", "left");
    Process p = start(root, "updater.RemoteUpdater");
    // Polls up to 300 times at 100 ms, about 30 seconds, until the archive is gone.
    for (int i = 0; i < 300 && update.exists(); i++) {
      Thread.sleep(100);
    }
    // The process has no sync to finish against the silent server, so it is killed rather than
    // waited for.
    p.destroyForcibly();
    assertFalse(update.exists());
    assertEquals("left", read(new File(root, "left.txt")));
    assertTrue(read(new File(root, "conf/db.properties")).contains("Orders.datasourcetype=remotexml\n"));
  }

  @Test
  public void cancelAnsweredNoLeavesTheRunningSyncAlone() throws Exception {
    RemoteUpdater updater = waitingUpdater();
    // The handler runs off the event thread and is expected to block until its confirm dialog is
    // answered; as a daemon thread it cannot keep the JVM alive.
    Thread cancel = new Thread(() -> updater.btnCancel_actionPerformed(null));
    cancel.setDaemon(true);
    cancel.start();
    JButton no = null;
    // Up to 100 tries at 100 ms for a showing dialog owned by the updater frame; its button is
    // picked by the look and feel's No text.
    for (int i = 0; i < 100 && no == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && w.getOwner() == updater.frame) {
          no = UpdateWindowDriver.find(components(w, JButton.class), UIManager.getString("OptionPane.noButtonText"));
        }
      }
    }
    SwingUtilities.invokeAndWait(no::doClick);
    cancel.join(5000);
    // The handler must have returned within 5 seconds of No being pressed.
    assertFalse(cancel.isAlive());
    updater.frame.dispose();
  }

  /** An install whose updater.properties points at the port, with files the release changes, keeps and adds. */
  File installFor(int port) throws Exception {
    File root = install(tmp.newFolder("install"));
    write(root, "updater.properties", read(new File(root, "updater.properties")).replace("127.0.0.1:8092", "127.0.0.1:" + port));
    write(root, "changed.txt", "old");
    write(root, "same.txt", "same");
    // 1000000000000 ms after the epoch; the sync tests check that this timestamp is kept.
    new File(root, "same.txt").setLastModified(1000000000000L);
    write(root, "function.log", "log line");
    write(root, "conf/db.properties", DB_PROPERTIES);
    // The script only appends "started" to client.txt, so tests can see whether and how often the
    // client was launched; it must be executable.
    write(root, "start_wow.run", "#!/bin/sh\necho started >> client.txt\n");
    new File(root, "start_wow.run").setExecutable(true);
    new File(root, "tmp_modules").mkdirs();
    return root;
  }

  /** Runs the program in the install while the server replacement serves a release on the port; returns its log store. */
  File sync(int port, File root, String mainClass, String... props) throws Exception {
    // The release holds changed.txt with new content, same.txt unchanged, and a new file in a
    // subfolder.
    File release = tmp.newFolder("release"), logs = tmp.newFolder("logstore");
    write(release, "changed.txt", "release");
    write(release, "same.txt", "same");
    write(release, "sub/new.txt", "new");
    // The server gets this test's class path and takes the port, release folder and log store as
    // arguments; inheritIO puts its output in the test log.
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "wow_server.application.RemoteSynchronisation", "" + port, release.getPath(), logs.getPath()).inheritIO().start();
    try {
      // Waits up to about 10 seconds for the server to accept connections.
      for (int i = 0; i < 100 && !listening(port); i++) {
        Thread.sleep(100);
      }
      Process p = start(root, mainClass, props);
      // The program must exit within 90 seconds; the server is destroyed either way.
      assertTrue(p.waitFor(90, TimeUnit.SECONDS));
    } finally {
      server.destroy();
    }
    return logs;
  }

  static boolean listening(int port) {
    // A completed connect means something is listening; any exception counts as not listening.
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  static int freePort() throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  static int silentPort() throws Exception {
    // A single silent server is created lazily and shared by all tests in this JVM. With a backlog
    // of 50, connects succeed even though accept is never called.
    if (silentServer == null) {
      silentServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }
    return silentServer.getLocalPort();
  }

  RemoteUpdater waitingUpdater() throws Exception {
    // The address reaches the new RemoteUpdater through the remote_updater.server_ip system
    // property.
    System.setProperty("remote_updater.server_ip", "127.0.0.1:" + silentPort());
    return new RemoteUpdater();
  }

  @Test
  public void convertPropertiesRewritesDatasourcesImageBasesTemplatesAndLax() throws Exception {
    File dir = tmp.newFolder("converted");
    write(dir, "conf/db.properties", DB_PROPERTIES);
    write(dir, "start_wow.lax", "pdthinclient.image_base=archive:///images\nlax.class.path=old.jar\nlanguage=en\n");
    // Converts to type remotexml with object prefix REMOTEXML:%remote_data_server%:; the expected
    // server URLs are built from the silent server's port.
    waitingUpdater().convertProperties("remotexml", "REMOTEXML:%remote_data_server%:", dir.getPath());
    String server = "http://127.0.0.1:" + silentServer.getLocalPort() + "/servlet/wow_server.application.";
    // Keys come out sorted. Orders gets the new type and prefix plus its own name, Ad becomes
    // remotexml_ad_database, and the escaped image base becomes %remote_image_server%.
    // WOW_ConfigurationList and the template base stay, and two server keys are added.
    assertEquals("Ad.datasourcetype=remotexml_ad_database\nAd.method=m\nAd.objectname=REMOTEXML:%remote_data_server%:Ad\n"
        + "Orders.datasourcetype=remotexml\nOrders.method=select\nOrders.objectname=REMOTEXML:%remote_data_server%:Orders\n"
        + "WOW_ConfigurationList.datasourcetype=localdb\nWOW_ConfigurationList.method=select\nWOW_ConfigurationList.objectname=LOCALDB:%root_dir%\\\\data\\\\config\n"
        + "base.image_base=%remote_image_server%/images/base\n"
        + "base.template_base=archive:///%root_dir%/templates/base_templates\n"
        + "remote_data_server=" + server + "RemoteXML\n"
        + "remote_image_server=" + server + "RemoteImage?\n", read(new File(dir, "conf/db.properties")));
    String lax = read(new File(dir, "start_wow.lax"));
    assertTrue(lax.startsWith("pdthinclient.image_base=" + server + "RemoteImage?/images\nlax.class.path=xercesImpl.jar;"));
    assertTrue(lax.endsWith(";lax.jar\nlanguage=en\n"));
  }

  @Test
  public void createZipRefusesAnEmptyList() throws Exception {
    File dir = tmp.newFolder("zip");
    // An empty file list must return false and create no zip.
    assertFalse(waitingUpdater().createZip(dir + "/a.zip", new String[0], dir.getPath()));
    assertFalse(new File(dir, "a.zip").exists());
  }
}
