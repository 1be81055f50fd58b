/*
 * Applies pending update archives found under a root directory and then launches a client program
 * through an external command. startUpdater first loads updater.properties into the system
 * properties and opens blocked.bin. It then scans tmp_basics and tmp_modules with
 * getZipGreatandReadUpdateInfo, which sorts each archive's update_info.txt lines into workFiles,
 * htmlFiles and converterFiles and adds to the progress maximum. Next it loads customization code
 * and gathers converter classes, and either launches the client at once or runs startUpdate.
 * startUpdate shows a Swing window with a page panel, extracts basics, then modules, then runs
 * conversions, writes versions.dat, and blocks until the window is closed. All fields are shared
 * mutable state that every cycle resets, and the constructor repeats the cycle while a restart.dat
 * marker keeps appearing.
 */
package updater;

import WinAPI.Window;

import activex.IE_Panel2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import pdthinclient.displayplugin.MyFocusManager;
import pdthinclient.displayplugin.ResizableXYConstraints;
import pdthinclient.displayplugin.ResizableXYLayout;

import update_marketing.UpdateMarketingUtils;

import wow.win32tools.Win32;
import wow.win32tools.WinIO;
import wow.win32tools.dlls.Win32_Consts;

/**
 * Passed as this to converter classes and loaded custom code, which receive it typed as
 * UpdaterInterface and can call its public helpers such as file extraction, copying, deleting,
 * property edits and progress updates.
 */
public class Updater implements UpdaterInterface {

  /**
   * Maps an archive's path, exactly as ZipFile.getName returns it, to a Vector of instruction
   * lines from its update_info.txt that are neither html nor converter lines. extract uses this:
   * an empty Vector means the whole archive is unpacked, and a missing key makes extract fail.
   */
  Hashtable workFiles = new Hashtable();
  /**
   * Archive path to its update_info.txt lines that contain "converter"; extract_Converters acts
   * only on their extract commands.
   */
  Hashtable converterFiles = new Hashtable();
  /**
   * Archive path to lines that start with "html" or contain "update/texte"; read by the
   * no-argument showHTML to extract pages and add them to the page list.
   */
  Hashtable htmlFiles = new Hashtable();
  /**
   * Absolute root path with forward slashes, so paths built by appending "/" segments stay
   * uniform.
   */
  String root_dir;
  String customization_dir;
  /**
   * Filled by the customization class's getWindowTitle; a non-empty value is passed to
   * Window.changeWindow at the end of loadCustomization.
   */
  String windowTitle = "";
  /**
   * Version table keyed by archive base name, for example the key for tmp_modules/abc_module.zip
   * is abc_module. It is loaded by readVersionFile, changed by version instructions and the
   * updater_version property, and saved by writeUpdateFile.
   */
  Properties updateStatus;
  /**
   * Running progress maximum: one unit per instruction line, per archive entry, or per converter
   * slot. It is added up before the progress bar exists and applied when showUpdate creates the
   * bar.
   */
  int update_great = 0;
  int update_great_zip = 0;
  String[] texte;
  /**
   * Set by the cancel button on the event thread; extract_module_list stops before the next
   * module, and startUpdate returns false so the client is not launched.
   */
  boolean cancel = false;
  /**
   * Set after a failed update so the cancel button can close the window even though the ready
   * button stays disabled.
   */
  boolean error_occured = false;
  /**
   * True when system property myargsMODE is "silent": the window closes itself on completion and
   * startClient launches nothing.
   */
  boolean is_silent = false;
  List<String> html_list = new ArrayList<String>();
  /**
   * Page-number buttons positioned by UpdateMarketingUtils; validateNavigationButtons relabels
   * them and marks the current page with brackets.
   */
  List<JButton> google_buttons = new ArrayList<JButton>();

  //This handler defines the behavior performed after a click on a google-button
  private UpdateMarketingUtils.GoogleButtonHandler googleButtonHandler = new UpdateMarketingUtils.GoogleButtonHandler() {

    // Called by UpdateMarketingUtils when a page button is clicked: moves show_page to the chosen
    // index and loads that page, swallowing any exception from the list lookup or the load.
    public void jumpToPage(int newPage) {
      try {
        show_page = newPage;
        ie_panel.loadPage(html_list.get(show_page));
      } catch (Exception ex) {
      }
    }

  };
  /**
   * Shared checksum engine reused by getFileCRC, which resets it at the start of each call.
   */
  CRC32 crc32 = new CRC32();
  /**
   * Archive names in tmp_basics whose names contain basic_system or updater, plus any extra names
   * supplied by the customization class.
   */
  String[] basic_list = new String[0];
  /**
   * Archive names in tmp_modules containing "_module"; the part before the first dot also names
   * the module's target folder under root_dir.
   */
  String[] module_list = new String[0];
  /**
   * Win32 handle of blocked.bin, held open while a cycle runs and closed at the end of
   * startUpdater.
   */
  int blockFileHandle;
  String defaultHTMLSite;
  /**
   * Vertical position of the back and next buttons, computed in showUpdate and reused when page
   * buttons are placed on the same row.
   */
  int buttonY = 0;
  /**
   * Written to null on the event thread by the ready or cancel handler while startUpdate polls it
   * on another thread; volatile makes that write visible to the polling loop.
   */
  volatile JFrame mainframe;
  JTextArea area;
  IE_Panel2 ie_panel;
  JLabel extract_lbl;
  JProgressBar progressbar;
  /**
   * Enabled only after a successful run; releasing it calls readyBtnClicked, which archives the
   * update texts and closes the window.
   */
  JButton ready_btn;
  JButton cancel_btn;
  JButton next_btn;
  JButton back_btn;

  /**Constructor.*/
  public Updater() {
    // Runs one full update cycle. The loop below runs another cycle each time restart.dat exists
    // afterwards, deleting the marker first so the loop ends once a cycle does not recreate it.
    startUpdater();
    try {
      while (true) {
        File f = new File(root_dir + "/restart.dat");
        if (f.exists()) {
          f.delete();
          f = null;
          startUpdater();
          continue;
        }
        break;
      }
    } catch (Exception ex) {
    }
    // The JVM exits unless system property system_exit_allowed is set to something other than
    // "true"; with the property unset the default is to exit.
    if ("true".equals(System.getProperty("system_exit_allowed", "true"))) {
      System.exit(0);
    }
  }

  /** Start the Update-process for the basic files.*/
  private void startUpdater() {
    // Starts each cycle with the bundled logo; loadCustomization may replace it with a URL
    // supplied by the customization class.
    mainFrameImageIconURL = getClass().getResource("/updater/wow_logo_32_32.jpg");
    // Requires system property updater.root_dir. The value is made absolute and written back, so
    // later getProperty calls and root_dir agree on the absolute form.
    File tmpFile = new File(System.getProperty("updater.root_dir"));
    System.setProperty("updater.root_dir", tmpFile.getAbsolutePath());
    root_dir = System.getProperty("updater.root_dir");
    // Backslashes become forward slashes so that paths built by appending "/" segments use one
    // separator style.
    root_dir = root_dir.replace('\\', '/');
    customization_dir = "";
    defaultHTMLSite = null;
    windowTitle = "";
    is_silent = "silent".equals(System.getProperty("myargsMODE", "no_silent"));
    try {
      // updater.properties is loaded on top of the current system properties, which serve as its
      // defaults, and the result replaces the system properties. After this, labels, messages and
      // image paths come from System.getProperty. A failure is only logged, and the UI defaults
      // below are then not set.
      FileInputStream propFile = new FileInputStream(System.getProperty("updater.root_dir") + "/" + "updater.properties");
      Properties p = new Properties(System.getProperties());
      p.load(propFile);
      propFile.close();
      System.setProperties(p);
      UIManager.put("EditorPane.background", new Color(240, 240, 240));
      UIManager.put("EditorPane.font", new Font("Dialog", Font.BOLD, 13));
      UIManager.put("Panel.background", Color.white);
    } catch (Exception ex) {
      logToFile("Updater exception read properties_file " + ex.toString());
      ex.printStackTrace();
    }
    try {
      // Opens blocked.bin in the working directory through WinIO. If this throws, the cycle
      // returns at once: nothing is scanned or extracted and no client is launched.
      blockFileHandle = WinIO.createFile("blocked.bin",
              Win32_Consts.GENERIC_WRITE,
              0,
              false,
              2,
              128);
    } catch (Exception ex) {
      logToFile("Updater exception  " + ex.toString());
      return;
    }
    long currentTime = System.currentTimeMillis();
    Date date = new Date(currentTime);
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    setLogText("");
    setLogText("====================================================================================");
    setLogText("execute Update on :   " + sdf.format(date));
    setLogText("");
    // Every field is reset because the constructor may run several cycles on the same instance.
    workFiles = new Hashtable();
    converterFiles = new Hashtable();
    htmlFiles = new Hashtable();
    basic_list = new String[0];
    module_list = new String[0];
    update_great = 0;
    update_great_zip = 0;
    cancel = false;
    error_occured = false;
    first = true;
    html_list = new Vector();
    crc32 = new CRC32();
    mainframe = null;
    area = null;
    ie_panel = null;
    extract_lbl = null;
    progressbar = null;
    ready_btn = null;
    cancel_btn = null;
    next_btn = null;
    back_btn = null;
    show_page = 0;
    // Counts archives that contribute nothing. It starts at the list length and drops by one for
    // each archive scanned without an exception. For example, with three archives of which one
    // ends in .no_extract, it ends at 1, so basic_list.length - basic_extract is 2.
    int basic_extract = 0;
    File tmp_basics = new File(root_dir + "/tmp_basics");
    if (tmp_basics.isDirectory()) {
      // Keeps only names containing basic_system or updater; null and empty names are rejected.
      basic_list = tmp_basics.list(new FilenameFilter() {

        public boolean accept(File dir, String name) {
          if (name == null) {
            return false;
          }
          if ("".equals(name)) {
            return false;
          }
          if (name.indexOf("basic_system") != -1) {
            return true;
          }
          if (name.indexOf("updater") != -1) {
            return true;
          }
          return false;
        }
      });
      basic_extract = basic_list.length;
      for (int i = 0; i < basic_list.length; i++) {
        try {
          // Archives marked .no_extract stay in basic_list but are neither scanned nor counted;
          // the extract loops skip them as well.
          if (basic_list[i].endsWith(".no_extract")) {
            continue;
          }
          // Scanning registers the archive's instruction lists and returns its work size
          // (instruction count or entry count), which is added to the progress maximum.
          addProgressValueToMax(getZipGreatandReadUpdateInfo(root_dir + "/tmp_basics/" + basic_list[i]));
          basic_extract--;
        } catch (Exception ex) {
        }
      }
    }
    int module_extract = 0;
    File tmp_modules = new File(root_dir + "/tmp_modules");
    if (tmp_modules.isDirectory()) {
      // Keeps only names containing "_module"; null and empty names are rejected.
      module_list = tmp_modules.list(new FilenameFilter() {

        public boolean accept(File dir, String name) {
          if (name == null) {
            return false;
          }
          if ("".equals(name)) {
            return false;
          }
          if (name.indexOf("_module") != -1) {
            return true;
          }
          return false;
        }
      });
      module_extract = module_list.length;
      for (int i = 0; i < module_list.length; i++) {
        try {
          if (module_list[i].endsWith(".no_extract")) {
            continue;
          }
          addProgressValueToMax(getZipGreatandReadUpdateInfo(root_dir + "/tmp_modules/" + module_list[i]));
          module_extract--;
        } catch (Exception ex) {
        }
      }
    }
    // Customization is loaded first because it can replace system properties and append basic
    // archives. extract_Converters runs before getConvertersForExecute so the files its lines
    // extract are on disk before the converters folder is listed.
    loadCustomization();
    extract_Converters();
    UpdateConversionInterface[] converterClasses = getConvertersForExecute();
    // Launches the client directly when no archive was scanned and no converter needs to run.
    // Extra basic archives added by loadCustomization raise basic_list.length without lowering
    // basic_extract, so they also force the update path.
    if ((basic_list.length - basic_extract == 0) && (module_list.length - module_extract == 0) && converterClasses.length <= 0) {
      startClient();
    } else {
      // After a completed update, the updater.properties of the first subfolder holding
      // customization.zip is layered on again, because the archives just applied may have changed
      // it, and then the client is launched.
      if (startUpdate(basic_list, module_list, converterClasses)) {
        File dir = new File(System.getProperty("updater.root_dir"));
        File[] dirs = dir.listFiles();
        File file = null;
        for (int i = 0; i < dirs.length; i++) {
          if (dirs[i].isDirectory()) {
            file = new File(dirs[i].getPath() + "/" + "customization.zip");
            if (file.exists()) {
              file = null;
              try {
                FileInputStream prop_newFile = new FileInputStream(dirs[i].getPath() + "/updater/" + "updater.properties");
                Properties p_new = new Properties(System.getProperties());
                p_new.load(prop_newFile);
                System.setProperties(p_new);
              } catch (Exception fnfe) {
                fnfe.printStackTrace();
              }
              break;
            }
          }
        }
        startClient();
      }
    }
    // Releases blocked.bin on every path that gets past its creation.
    try {
      WinIO.closeHandle(blockFileHandle);
    } catch (Exception ex) {
    }
  }

    /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    new Updater();
  }

  /**
   * Starts the update-process.
   * @param basic_list contains the names of the basic-system-files.
   * @param module_list contains the names of the used modules.
   */
  private boolean startUpdate(String[] basic_list, String[] module_list, UpdateConversionInterface[] converterClasses) {

    // Each stage combines into success with &=, so one failed stage makes the result false while
    // the later stages still run.
    boolean success = true;
    // When versions.dat is missing, a fresh table is used with only an "updater" entry. Otherwise
    // the entry is overwritten from the updater_version property when that property is set.
    updateStatus = readVersionFile();
    if (updateStatus == null) {
      updateStatus = new Properties();
      setLogText("updater_version  " + System.getProperty("updater_version"));
      updateStatus.setProperty("updater", "103");
    } else {
      String updater_ver = System.getProperty("updater_version");
      if (updater_ver != null) {
        setLogText("updater_version  " + updater_ver);
        updateStatus.setProperty("updater", updater_ver);
      }
    }
    // Builds and shows the progress window; extract_lbl, progressbar and the buttons used below
    // exist only after this call.
    showUpdate();

    // Background thread that fetches external site URLs from UpdateMarketingUtils and adds each
    // reachable one as a page, repositioning the page buttons after each. It then wakes the
    // waiting update thread.
    Thread t = new Thread() {

      /**
       * When an object implementing interface <code>Runnable</code> is used
       * to create a thread, starting the thread causes the object's
       * <code>run</code> method to be called in that separately executing
       * thread.
       * <p/>
       * The general contract of the method <code>run</code> is that it may
       * take any action whatsoever.
       *
       * @see java.lang.Thread#run()
       */
      @Override
      public void run() {
        // The thread has no Runnable target, so Thread.run does nothing here.
        super.run();
        try {
          String[] externalSites = UpdateMarketingUtils.getExternalSiteURLs();
          for (int i = 0; i < externalSites.length; i++) {
            showHTML(externalSites[i]);
                        //The google-buttons must be moved manually because the size of the screen is unknown
            //(Only the number of html-pages in the html-list depends on the running update)
            int screenwidth = Toolkit.getDefaultToolkit().getScreenSize().width;
            // The layout is designed for a width of 700 pixels; plus_width is the extra screen
            // width, and 638 + plus_width matches the x position of the next button in showUpdate.
            int plus_width = screenwidth - 700;
            UpdateMarketingUtils.manageGoogleButtons(show_page, google_buttons, html_list, back_btn, next_btn,
                          638 + plus_width, buttonY, googleButtonHandler);
          }
        } catch (IOException ex) {
          ex.printStackTrace();
          logToFile("Could not load external site urls: " + ex.toString());
        }
                // Notifies on the thread object itself, which is the monitor the update thread
                // waits on below.
                synchronized(this) {
                    this.notifyAll();
                }
      }

    };
        t.start();
        try {
        // Returns on the background thread's notifyAll or after 10000 ms, whichever comes first,
        // so slow external sites hold up the update by about ten seconds at most before the local
        // pages are added.
        synchronized(t) {
                    t.wait(10000);
                }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    // Adds the archives' local html pages after any external ones already collected.
    showHTML();
        //The google-buttons must be moved manually because the size of the screen is unknown
        //(Only the number of html-pages in the html-list depends on the running update)
        int screenwidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        int plus_width = screenwidth - 700;
        UpdateMarketingUtils.manageGoogleButtons(show_page, google_buttons, html_list, back_btn, next_btn,
        638 + plus_width, buttonY, googleButtonHandler);

    // Order matters: basic archives first, then modules, then conversions, which may depend on the
    // files just extracted.
    if (basic_list.length != 0) {
      success &= extract_basic_list(basic_list);
    }
    if (module_list.length != 0) {
      success &= extract_module_list(module_list);
    }
    // When no converter was pending before extraction, the converters folder is checked again,
    // since the archives just extracted may have placed converter classes there.
    if (converterClasses.length == 0) {
      converterClasses = getConvertersForExecute();
    }
    if (converterClasses.length > 0) {
      success &= runConversions(converterClasses);
    }
    // On cancel the version table is still saved, so versions recorded for archives already
    // processed persist, and false stops the client launch.
    if (cancel) {
      writeUpdateFile();
      return false;
    }

    // Data tables are moved into module folders only when BASEPRICE_STA.config exists in
    // root_dir/data.
    if (new File(root_dir + "/data/BASEPRICE_STA.config").exists()) {
      copyOldValues();
    }
    writeUpdateFile();
    // Success shows the ready text, disables cancel and sets system property updateSuccessful to
    // "true" for later readers.
    if (success) {
      extract_lbl.setText(System.getProperty("updater.ready"));
      cancel_btn.setEnabled(false);
      System.setProperty("updateSuccessful", "true");
    } else {
      // On failure the ready button stays disabled; error_occured lets the cancel button close the
      // window.
      error_occured = true;
      extract_lbl.setText(System.getProperty("updater.error"));
    }
    if (success) {
      ready_btn.setEnabled(true);
    }
    // in silent mode updater ends automatically!!!
    if (is_silent) {
      // Silent mode closes the window at once, even after a failure, so the wait loop below ends
      // immediately.
      readyBtnClicked();
    }
    // Blocks the update thread, polling every 500 ms, until readyBtnClicked or the cancel handler
    // disposes the window and sets mainframe to null.
    while (mainframe != null) {
      try {
        Thread.sleep(500);
      } catch (Exception ex) {
      }
    }

    // True when the window was closed by the ready path (button or silent mode); closing through
    // cancel yields false, and the caller then skips the client launch.
    return !cancel;
  }

  /**
   * Starts the WOW-Client.
   */
  private void startClient() {
    try {
      // In silent mode only a log line is written; no process is started.
      if (is_silent) {
        setLogText("Done with start, silent-Mode activ!");
      } else {
        // The command comes from updater.start_file. Each system property named myargs<X> adds "
        // /<X>=<value>"; for example myargsMODE=silent adds " /MODE=silent".
        String start = System.getProperty("updater.start_file");
        // Rewrites the matching .lax file before launch so the client's class path lists the
        // current libs.
        prepareStartLax(start);
        Properties pr = System.getProperties();
        Enumeration names = pr.propertyNames();
        while (names.hasMoreElements()) {
          String name = (String) names.nextElement();
          if (name == null) {
            continue;
          }
          if (name.startsWith("myargs")) {
            start += " /" + name.substring(6, name.length()) + "=" + pr.getProperty(name);
          }
        }
        // Runtime.exec(String) splits the command on whitespace. waitFor blocks until the client
        // exits, so the constructor's restart.dat check runs only after the client ends.
        Process p = Runtime.getRuntime().exec(start);
        p.waitFor();
      }
    } catch (Exception ex) {
      setLogText(ex.toString());
    }
  }

  /**
   * Rewrites the .lax file that sits next to the executable: the last four characters of the path
   * are replaced, so "bin/client.exe" becomes "bin/client.lax". A missing file is left alone and
   * any error is only logged.
   */
  private void prepareStartLax(String pathToExe) {
    try {
      File lax = new File(pathToExe.substring(0, pathToExe.length() - 4) + ".lax");
      if (lax.exists()) {
        BufferedReader reader = new BufferedReader(new FileReader(lax));
        String data = "";
        while (true) {
          String line = reader.readLine();
          if (line == null) {
            break;
          }
          // The class path line is rebuilt as lax.jar followed by every file in ./libs, each
          // written as libs\name and ended by a semicolon. All other lines are kept unchanged with
          // CRLF endings.
          if (line.startsWith("lax.class.path=")) {
            data += "lax.class.path=lax.jar;";
            // ./libs is resolved against the process working directory, not root_dir.
            for (File lib : new File("./libs/").listFiles()) {
              data += "libs\\" + lib.getName() + ";";
            }
            data += "\r\n";
          } else {
            data += (line + "\r\n");
          }
        }
        reader.close();
        FileOutputStream fos = new FileOutputStream(lax);
        fos.write(data.getBytes());
        fos.close();
      }
    } catch (Exception ex) {
      setLogText(ex.toString());
    }
  }

  /**
   * Extracts the basic-system-files.
   * @param basic_list
   * @return
   */
  private boolean extract_basic_list(String[] basic_list) {
    // Extracts each basic archive into root_dir in list order. Archives named with "updater" are
    // skipped here. Each archive file is deleted right after its attempt, including a failed one,
    // and the first failure ends the loop with false, leaving later archives untouched.
    try {
      boolean success = true;
      for (int i = 0; i < basic_list.length; i++) {
        // A name made only of dots yields no tokens and is skipped.
        String[] arr = getStringArray(basic_list[i], ".");
        if (arr.length == 0) {
          continue;
        }
        if (basic_list[i].endsWith(".no_extract")) {
          continue;
        }
        if (basic_list[i].indexOf("updater") != -1) {
          continue;
        }
        setLogText("");
        setLogText("extract Basic : " + basic_list[i]);
        setLogText("");
        // Basic archives unpack into root_dir itself; instruction paths inside extract are also
        // relative to root_dir.
        success &= extract(root_dir + "/tmp_basics/" + basic_list[i], root_dir, true);
        File delFile = new File(root_dir + "/tmp_basics/" + basic_list[i]);
        boolean check = delFile.delete();
        if (check == false) {
          logToFile("Could not delete file" + delFile.getName());
        }
        delFile = null;
        if (success == false) {
          throw new Exception();
        }
      }
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Extracts the modules-files.
   * @param module_list
   * @return
   */
  private boolean extract_module_list(String[] module_list) {
    // Extracts each module archive into root_dir/<name before the first dot>, so "abc_module.zip"
    // goes to root_dir/abc_module. It stops quietly when cancel is set, and on the first failure
    // it returns false after deleting the failed archive.
    try {
      boolean success = true;
      for (int i = 0; i < module_list.length; i++) {
        if (cancel) {
          break;
        }
        String[] arr = getStringArray(module_list[i], ".");
        if (arr.length == 0) {
          continue;
        }
        if (module_list[i].endsWith(".no_extract")) {
          continue;
        }
        setLogText("");
        setLogText("extract Module : " + module_list[i]);
        setLogText("");
        File folder = new File(root_dir + "/" + arr[0]);
        if (!folder.isDirectory()) {
          // The module folder is created beforehand because whole-archive extraction writes files
          // straight into it.
          folder.mkdirs();
        }
        success &= extract(root_dir + "/tmp_modules/" + module_list[i], root_dir + "/" + arr[0], true);
        File delFile = new File(root_dir + "/tmp_modules/" + module_list[i]);
        boolean check = delFile.delete();
        if (check == false) {
          logToFile("Could not delete file " + delFile.getName());
        }
        delFile = null;
        if (success == false) {
          throw new Exception();
        }
      }
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Execute the conversions-files.
   * @param converterClasses
   * @return
   */
  private boolean runConversions(UpdateConversionInterface[] converterClasses) {
    // For each converter slot whose check passes, it verifies the dependencies, runs the
    // conversion, then commits or rolls back. An error in one converter does not stop the rest; it
    // only sets errorOccurred. One progress unit is added per slot, dummy slots included.
    try {
      boolean errorOccurred = false;
      for (int i = 0; i < converterClasses.length; i++) {
        try {
          if (converterClasses[i].check(this)) {
            boolean allDependenciesSuccessFull = true;
            int[] dependencies = converterClasses[i].getDependencies(this);
            if (dependencies.length > 0) {
              for (int j = 0; j < dependencies.length; j++) {
                //Converter start with 1...
                allDependenciesSuccessFull = allDependenciesSuccessFull & converterClasses[dependencies[j] - 1].wasSuccessFull(this);
              }
            }
            if (allDependenciesSuccessFull) {
              if (converterClasses[i].runConversion(this)) {
                converterClasses[i].commit(this);
                logToFile("Updater.runConversions was successfully for converterClass " + converterClasses[i].toString());
              } else {
                converterClasses[i].rollBack(this);
                logToFile("ERROR  Updater.runConversions : Conversion was not successfull for " + converterClasses[i].toString());
                errorOccurred = true;
              }
              } else {
              logToFile("Updater.runConversions was not successfully for converterClass " + converterClasses[i].toString() + "  dependencies are not ok");
              errorOccurred = true;
            }
          }
        } catch (Throwable er) {
          // Any Throwable, Errors included, rolls the converter back and marks the run as failed.
          converterClasses[i].rollBack(this);
          errorOccurred = true;
          logToFile("Updater.conversions get " + er + " in converterClass  " + converterClasses[i].toString());
        }
        setProgressValue(1);
      }
      if (errorOccurred) {
        // The modal dialog blocks this thread until the user closes it, and the method then
        // reports failure.
        showDialog(System.getProperty("updater.error"), System.getProperty("updater.error.message_conversion", "An error has occured. Please contact your Hotline!"));
        return false;
      }
      return true;
    } catch (Exception ex) {
      logToFile("Error Updater.runConversions  " + ex.getMessage());
      return false;
    }

  }

  /**
   * Extracts the zip-file.
   * @param sourceZip
   * @param targetDirectory
   * @param overwrite
   * @return
   */
  private boolean extract(String sourceZip, String targetDirectory, boolean overwrite) {
    // Works in one of two modes. If the archive's workFiles list is non-empty, its instruction
    // lines run in order. Otherwise every entry except update_install ones is unpacked into
    // targetDirectory. Returns false on the first failing step after closing the archive and
    // logging the message.
    System.out.println(".extracting '" + sourceZip + "'");
    ZipFile zip = null;
    try {
      zip = new ZipFile(sourceZip);
      Vector work;
      // An archive that getZipGreatandReadUpdateInfo never registered has no entry here; the
      // resulting exception makes the method return false.
      work = (Vector) workFiles.get(zip.getName());
      if (work.size() != 0) {
        // Holds the executecustomcode classes so they run only after every instruction line of
        // this archive has been applied.
        ArrayList customCodeList = new ArrayList();
        for (int i = 0; i < work.size(); i++) {
          String t = (String) work.get(i);

          // Instructions look like command(arg,arg,...) and are split on "(", ")" and ",", so
          // arguments cannot contain those characters. For example "extract(a/b.txt,data/b.txt)"
          // extracts entry a/b.txt to root_dir/data/b.txt.
          StringTokenizer token = new StringTokenizer(t, "(),");
          String tok = token.nextToken().toLowerCase();
          if ("extract".equals(tok)) {
            if (extract_file(zip, token.nextToken(), root_dir + "/" + token.nextToken(), true) == false) {
              throw new Exception("error extract " + t);
            }
          } else if ("extract_ifnotexisting".equals(tok)) {
            String source_file = token.nextToken();
            String target_file = root_dir + "/" + token.nextToken();
            File outFile = new File(target_file);
            if (!outFile.exists()) {
              if (extract_file(zip, source_file, target_file, true) == false) {
                throw new Exception("error extract " + t);
              }
            }
          } else if ("extract_onlyifexisting".equals(tok)) {
            String source_file = token.nextToken();
            String first_target_file = root_dir + "/" + token.nextToken();
            String second_target_file = root_dir + "/" + token.nextToken();
            File outFile = new File(second_target_file);
            if (outFile.exists()) {
              if (extract_file(zip, source_file, second_target_file, true) == false) {
                throw new Exception("error extract " + t);
              }
            } else {
              if (extract_file(zip, source_file, first_target_file, true) == false) {
                throw new Exception("error extract " + t);
              }
            }
          } else if ("copy".equals(tok)) {
            String source = root_dir + "/" + token.nextToken();
            String target = root_dir + "/" + token.nextToken();
            if (copy(source, target, true, false, 10000) == false) {
              throw new Exception("error copy " + t);
            }
          } else if ("delete".equals(tok)) {
            String tmpToken = token.nextToken();
            int pos = 0;
            if (tmpToken.startsWith("basic_system/")) {
              pos = 13;
            } else if (tmpToken.startsWith("updater/")) {
              pos = 8;
            }
            if (delete(root_dir + "/" + tmpToken.substring(pos)) == false) {
              logToFile("could not delete the file " + t + ". It is possible is now in use!");
            }
          } else if ("join".equals(tok)) {
            String inFile = token.nextToken();
            String targetFile = token.nextToken();
            join(root_dir + "/" + inFile, root_dir + "/" + targetFile);
            delete(root_dir + "/" + inFile);
          } else if ("addproperty".equals(tok)) {
            addProperty(root_dir + "/" + token.nextToken(), token.nextToken(), token.nextToken());
          } else if ("changeproperty".equals(tok)) {
            changeProperty(root_dir + "/" + token.nextToken(), token.nextToken(), token.nextToken());
          } else if ("removeproperty".equals(tok)) {
            removeProperty(root_dir + "/" + token.nextToken(), token.nextToken());
          } else if ("execute".equals(tok)) {
            String packagePath = token.nextToken();
            String className = token.nextToken();
            String packageName = "";
            StringTokenizer pack = new StringTokenizer(packagePath, "\\/", false);
            while (pack.hasMoreTokens()) {
              packageName = pack.nextToken();
            }
            extract_file(zip, packagePath, root_dir + "/" + packageName, true);
            executeCustomCode(packageName, className);
            delete(root_dir + "/" + packageName);
          } else if ("executecustomcode".equals(tok)) {
            setLogText("start executecustomcode");
            String packagePath = token.nextToken();
            String className = token.nextToken();
            String versionNumber = token.nextToken();
            //The next member is not described in properties-file
            String companyID = token.nextToken();
            String packageName = "";
            StringTokenizer pack = new StringTokenizer(packagePath, "\\/", false);
            while (pack.hasMoreTokens()) {
              packageName = pack.nextToken();
            }
            String zipName = "";
            StringTokenizer zipNames = new StringTokenizer(zip.getName(), "\\/", false);
            while (zipNames.hasMoreTokens()) {
              zipName = zipNames.nextToken();
            }
            // The archive's base name is the file name up to its first dot, matching the keys of
            // updateStatus.
            int pointPos = zipName.indexOf(".");
            if (pointPos != -1) {
              zipName = zipName.substring(0, pointPos);
            }
            setLogText("zipName :" + zipName);
            int oldVersion = getInt(updateStatus.getProperty(zipName));
            int newVersion = getInt(versionNumber);
            setLogText("executecustomcode:" + packagePath + " | " + className + " | " + versionNumber + " | " + companyID + " | oldVersionNumber:" + oldVersion);
            if (oldVersion > 0 && newVersion > 0 && oldVersion < newVersion) {
              setLogText("executecustomcode:" + zip.getName() + " | " + packagePath + " | " + root_dir + "/" + packageName);
              extract_file(zip, packagePath, root_dir + "/" + packageName, true);
              customCodeList.add(new String[]{packageName, className});
            }
          } else if ("html".equals(tok)) {
            String name = token.nextToken();
            String file = "";
            StringTokenizer fileTokens = new StringTokenizer(name, "/\\", false);
            while (fileTokens.hasMoreTokens()) {
              file = fileTokens.nextToken();
            }
            File tmp_file = new File(targetDirectory + "/update/texte/");
            if (!tmp_file.exists()) {
              tmp_file.mkdirs();
            }
            extract_file(zip, name, targetDirectory + "/update/texte/" + file, true);
            showHTML(targetDirectory + "/update/texte/" + file);
          } else if ("version".equals(tok)) {
            StringTokenizer utoken = new StringTokenizer(zip.getName(), ".\\/");
            String tok_tmp = "";
            String tok_version = "";
            while (utoken.hasMoreTokens()) {
              tok_tmp = utoken.nextToken();
              // Skipped explicitly because "tmp_modules" contains "_module" and would otherwise
              // take a version argument.
              if (tok_tmp.indexOf("tmp_modules") != -1) {
                continue;
              } else if (tok_tmp.indexOf("basic_system") != -1) {
                tok_version = token.nextToken();
                updateStatus.setProperty(tok_tmp, tok_version);
                continue;
              } else if (tok_tmp.indexOf("_module") != -1) {
                tok_version = token.nextToken();
                updateStatus.setProperty(tok_tmp, tok_version);
                continue;
              } else if (tok_tmp.indexOf("updater") != -1) {
                tok_version = token.nextToken();
                updateStatus.setProperty(tok_tmp, tok_version);
              }

            }
            setLogText("Version :" + tok_version);

          } else {
            setLogText("Error in line " + i);
            break;
          }
          // One progress unit per instruction line, matching the work.size() that scanning added
          // to the maximum.
          setProgressValue(1);
        }
        // Deferred custom code runs in order of appearance, and each extracted class file is
        // deleted after it runs.
        for (int cc = 0; cc < customCodeList.size(); cc++) {
          String[] customCode = (String[]) customCodeList.get(cc);
          executeCustomCode(customCode[0], customCode[1]);
          delete(root_dir + "/" + customCode[0]);
        }
      } else {
        Enumeration entries = zip.entries();
        while (entries.hasMoreElements()) {
          // One progress unit per entry, matching the zip.size() that scanning added when the
          // archive had no instruction lines.
          setProgressValue(1);
          ZipEntry entry = (ZipEntry) entries.nextElement();
          String name = entry.getName();
          if (name.indexOf("update_install") != -1) {
            continue;
          }
          // An entry whose resolved path leaves targetDirectory, for example through "../", fails
          // the whole archive.
          if (!isInsideDirectory(targetDirectory, targetDirectory + "/" + name)) {
            throw new Exception("entry outside of target directory: " + name);
          }
          File outFile = new File(targetDirectory + "/" + name);
          // An existing file is deleted first; an existing directory is left as it is.
          if (outFile.exists() && !outFile.isDirectory()) {
            if (overwrite == false) {
              throw new Exception("overwriting file not allowed");
            }
            boolean delErg = outFile.delete();
            if (delErg == false) {
              throw new Exception("could not delete file");
            }
          }

          // Directory entries only create folders; file entries are written directly and rely on
          // their parent folder already existing.
          if (entry.isDirectory()) {
            File dir = new File(targetDirectory + "/" + name);
            if (!dir.exists()) {
              dir.mkdirs();
            }
            continue;
          }
          extract_lbl.setText(System.getProperty("updater.extract") + ":  " + name);
          InputStream is = zip.getInputStream(entry);
          FileOutputStream os = new FileOutputStream(targetDirectory + "/" + name);
          byte[] bytes = new byte[20000];
          int len;
          while (true) {
            len = is.read(bytes);
            if (len == -1) {
              break;
            }
            os.write(bytes, 0, len);
          }
          is.close();
          os.close();
        }
      }
      zip.close();
      zip = null;
      System.out.println(".ok");
      return true;
    } catch (Exception ex) {
      try {
        // Closes the archive on failure so its file can be deleted by the caller.
        if (zip != null) {
          zip.close();
          zip = null;
        }
      } catch (Exception ex2) {
      }
      System.out.println(".failed ('" + ex.getMessage() + "')");
      setLogText(ex.getMessage());
      logToFile(ex.getMessage());
      logToFile(ex.toString());
      return false;
    }

  }

  /**
   * Checks whether the given path lies inside the given base directory.
   */
  private boolean isInsideDirectory(String baseDir, String path) throws IOException {
    // Canonical paths resolve "." and ".." segments and links before comparison. The separator is
    // appended so that base /a/b does not accept /a/bc/x, while /a/b/c is accepted.
    String base = new File(baseDir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    if (target.equals(base)) {
      return true;
    }
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return target.startsWith(base);
  }

  /**
   * Get an integer-value from a string, 0 by a parser exception
   * @param value
   * @return
   */
  public int getInt(String value) {
    // Surrounding whitespace is trimmed; null or unparsable text yields 0, which callers read as
    // "no version known".
    if (value == null) {
      return 0;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Merges the entries of the source zip-file into the target zip-file.
   * @param sourceFile
   * @param targetFile
   * @return
   */
  public boolean join(String sourceFile, String targetFile) {
    // Rewrites targetFile as the union of both archives and deletes sourceFile only when the merge
    // succeeded.
    boolean success = true;
    setLogText(System.getProperty("updater.join") + ":  " + targetFile);
    success &= createZipFileRAM(sourceFile, targetFile);
    if (success == true) {
      File delFile = new File(sourceFile);
      boolean check = delFile.delete();
      if (check == false) {
        System.out.println("Could not delete file " + delFile.getName());
      }
      delFile = null;
    }

    return success;
  }

  /**
   * Adds a value to a property-file.
   * @param propertyFile
   * @param propertyName
   * @param propertyValue
   * @return
   */
  public boolean addProperty(String propertyFile, String propertyName, String propertyValue) {
    // Loads, sets and stores the whole file, so comments and key order in it are not kept. A
    // missing file yields false because it is opened for reading first.
    try {
      setLogText(System.getProperty("updater.addProperty") + ":  " + propertyName);
      FileInputStream fis = new FileInputStream(propertyFile);
      Properties p = new Properties();
      p.load(fis);
      fis.close();
      p.setProperty(propertyName, propertyValue);
      FileOutputStream fos = new FileOutputStream(propertyFile);
      p.store(fos, "");
      fos.close();
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Delete a value in a property-file and adding a new one to it.
   * @param propertyFile
   * @param propertyName
   * @param propertyValue
   * @return
   */
  public boolean changeProperty(String propertyFile, String propertyName, String propertyValue) {
    try {
      // Removal must succeed first, so changeProperty cannot create a key that is absent; it
      // returns false and leaves the file unchanged.
      if (!removeProperty(propertyFile, propertyName)) {
        return false;
      }
      if (!addProperty(propertyFile, propertyName, propertyValue)) {
        return false;
      }
      setLogText(System.getProperty("updater.changeProperty") + ":  " + propertyName);
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Removes a value in the property-file.
   * @param propertyFile
   * @param propertyName
   * @return
   */
  public boolean removeProperty(String propertyFile, String propertyName) {
    try {
      setLogText(System.getProperty("updater.removeProperty") + ":  " + propertyName);
      FileInputStream fis = new FileInputStream(propertyFile);
      Properties p = new Properties();
      p.load(fis);
      fis.close();
      // An absent key returns false without rewriting the file.
      if (!p.containsKey(propertyName)) {
        return false;
      }
      p.remove(propertyName);
      FileOutputStream fos = new FileOutputStream(propertyFile);
      p.store(fos, "");
      fos.close();
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Extract a file from a zip-file.
   * @param inZip
   * @param sourceFile
   * @param targetFile
   * @param overwrite
   * @return
   */
  public boolean extract_file(ZipFile inZip, String sourceFile, String targetFile, boolean overwrite) {
    // Looks up the entry by its exact name. A missing entry, an existing target that cannot be
    // deleted, or overwrite == false with an existing target all return false. Directory entries
    // only create the folder, and missing parent folders of a file are created.
    InputStream is = null;
    FileOutputStream os = null;
    try {
      setLogText(System.getProperty("updater.extract") + ":  " + targetFile);
                ZipEntry entry = inZip.getEntry(sourceFile);
      File outFile = new File(targetFile);
      if (outFile.exists() && !outFile.isDirectory()) {
        if (overwrite == false) {
          throw new Exception("overwriting file " + targetFile + " not allowed");
        }
        boolean delErg = outFile.delete();
        if (delErg == false) {
          throw new Exception("could not delete file  " + targetFile);
        }
      }
      if (entry.isDirectory()) {
        File dir = new File(targetFile);
        if (!dir.exists()) {
          dir.mkdirs();
        }
        return true;
      }
      File target_dir = new File(targetFile).getParentFile();
      if (!target_dir.exists()) {
        target_dir.mkdirs();
      }

      is = inZip.getInputStream(entry);
      os = new FileOutputStream(targetFile, false);

      byte[] bytes = new byte[20000];
      int len;
      while (true) {
        len = is.read(bytes);
        if (len == -1) {
          break;
        }

        // Pauses 1 ms per chunk of up to 20000 bytes, so large entries take noticeably longer to
        // extract.
        Thread.sleep(1);
        os.write(bytes, 0, len);
      }
      is.close();
      os.close();

    } catch (Exception ex) {
      setLogText("extract_file:  " + ex.getMessage());
      return false;
    } finally {
      // Closing again in finally covers the failure paths. Closing streams that were already
      // closed is harmless, and null streams throw into the ignored catch.
      try {
        is.close();
        os.close();
      } catch (Exception ex1) {
      }
    }
    return true;
  }

  /**
   * Reads every file entry of both archives into memory keyed by entry name. zipFileDiv is read
   * second, so its entries replace same-named entries of zipFileOld. All entries are then written
   * back over zipFileOld. Directory entries are dropped and the output order follows the
   * Hashtable.
   */
  private boolean createZipFileRAM(String zipFileDiv, String zipFileOld) {
    try {
      System.out.print(".reassembling of '" + zipFileOld + "' with '" + zipFileDiv + "'");
      Hashtable hashFiles = new Hashtable();
      ZipFile zipFile1 = new ZipFile(zipFileOld);
      ZipFile zipFile2 = new ZipFile(zipFileDiv);
      Enumeration elementsOfZipOld = zipFile1.entries();
      Enumeration elementsOfZipDiv = zipFile2.entries();
      while (elementsOfZipOld.hasMoreElements()) {
        ZipEntry zipEntryOld = (ZipEntry) elementsOfZipOld.nextElement();
        if (zipEntryOld.isDirectory()) {
          continue;
        }
        InputStream is = zipFile1.getInputStream(zipEntryOld);
        byte[] bytes = new byte[100000];
        int len = 0;
        // The buffer is sized from the recorded entry size; an unknown size of -1 makes the array
        // allocation throw, and the merge then returns false.
        byte[] fileContent = new byte[(int) zipEntryOld.getSize()];
        int tlen = 0;
        while (true) {
          len = is.read(bytes);
          if (len == -1) {
            break;
          }
          System.arraycopy(bytes, 0, fileContent, tlen, len);
          tlen += len;
        }
        is.close();
        hashFiles.put(zipEntryOld.getName(), fileContent);
      }
      while (elementsOfZipDiv.hasMoreElements()) {
        ZipEntry zipEntryDiv = (ZipEntry) elementsOfZipDiv.nextElement();
        if (zipEntryDiv.isDirectory()) {
          continue;
        }
        InputStream is = zipFile2.getInputStream(zipEntryDiv);
        byte[] bytes = new byte[100000];
        int len = 0;
        byte[] fileContent = new byte[(int) zipEntryDiv.getSize()];
        int tlen = 0;
        while (true) {
          len = is.read(bytes);
          if (len == -1) {
            break;
          }
          System.arraycopy(bytes, 0, fileContent, tlen, len);
          tlen += len;
        }
        is.close();
        hashFiles.put(zipEntryDiv.getName(), fileContent);
      }
      zipFile1.close();
      zipFile2.close();
      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileOld));
      zos.setMethod(ZipOutputStream.DEFLATED);
      Enumeration keys = hashFiles.keys();
      while (keys.hasMoreElements()) {
        String filename = (String) keys.nextElement();
        byte[] bytes = (byte[]) hashFiles.get(filename);
        zos.putNextEntry(new ZipEntry(filename));
        zos.write(bytes);
        zos.flush();
      }
      zos.close();

      System.out.println(".ok");
      return true;
    } catch (Exception ex) {
      System.out.println(".failed ('" + ex.getMessage() + "')");
      ex.printStackTrace();
    }
    return false;
  }

  /** Read the file with the version-information.
   * @return The content of the versions-file.
   */
        private Properties readVersionFile() {
    // versions.dat is read from the working directory and versions_backup.dat from root_dir. The
    // backup is loaded first so that entries in versions.dat override it, and a missing backup is
    // ignored.
    File versionFile = new File("versions.dat");
    if (!versionFile.exists()) {
      return null;
    }
    try {
        Properties versions = new Properties();
                try {
                    File versionsBackup = new File(root_dir + "\\versions_backup.dat");
                    try (FileInputStream in = new FileInputStream(versionsBackup)) { versions.load(in); }
                } catch(Exception ex) {}
                try (FileInputStream in = new FileInputStream(versionFile)) { versions.load(in); }
        return versions;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /** Write the content written during the run into a version-file.
   * @return Success of the task.
   */
  private boolean writeUpdateFile() {
    // An empty table returns false without touching versions.dat, which is written to the working
    // directory.
    try {
      if (updateStatus.size() == 0) {
        throw new Exception("no updates inserted");
      }
      FileOutputStream fos = new FileOutputStream("versions.dat");
      updateStatus.store(fos, "");
      fos.close();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

    /**
     * Each character of tokens is a delimiter and empty pieces are dropped: "a..b" with "." gives
     * [a, b], and "x_3.jar" with "_." gives [x, 3, jar]. Null input gives an empty array.
     */
    public String[] getStringArray(String value, String tokens) {
    if (value == null || tokens == null) {
      return new String[0];
    }
    StringTokenizer tok = new StringTokenizer(value, tokens);
    int tokCount = tok.countTokens();
    String[] str = new String[tokCount];
    for (int i = 0; i < tokCount; i++) {
      str[i] = tok.nextToken();
    }
    return str;
    }

    /**
     * Index into html_list of the page shown; changed by the next, back and page buttons.
     */
    int show_page = 0;
    URL mainFrameImageIconURL = null;

    /**
   * We create an dialog to show the progress.
   */
  private void showUpdate() {
    // Lays out the window with absolute coordinates designed for 700x600 and shifted by the extra
    // screen size. On a 1280x800 screen, plus_width is 580 and plus_height is 200, so buttonY is
    // 635 and the next button sits at x 1218.
    JScrollPane sp = new JScrollPane();
    ie_panel = new IE_Panel2();
        try {
            if (defaultHTMLSite != null) {
                logToFile("defaultHTMLSite  " + defaultHTMLSite);
                if (checkIsFile(defaultHTMLSite)) {
                    ie_panel.loadPage(defaultHTMLSite);
                }
            } else {
                if (checkIsFile("file:///" + root_dir + "/update/texte/default.htm")) {
                    ie_panel.loadPage("file:///" + root_dir + "/update/texte/default.htm");
                }
            }
        } catch (Exception ex) {
            logToFile("error in showUpdate " + ex.toString());
            ex.printStackTrace();
        }
        sp.getViewport().add(ie_panel);
    sp.setPreferredSize(new Dimension(560, 400));
    ready_btn = new JButton(System.getProperty("updater.ready"));
    ready_btn.setEnabled(false);
    ready_btn.setPreferredSize(new Dimension(120, 30));
    ready_btn.addMouseListener(new MouseAdapter() {

      // Mouse listeners fire even on disabled buttons, hence the isEnabled checks in each handler.
      public void mouseReleased(MouseEvent e) {
        if (ready_btn.isEnabled()) {
          readyBtnClicked();
        }
      }

    });
    cancel_btn = new JButton(System.getProperty("updater.cancel"));
    cancel_btn.setPreferredSize(new Dimension(120, 30));
    cancel_btn.addMouseListener(new MouseAdapter() {

      // Sets cancel and disables the button. The window closes immediately only when the update is
      // already finished or has failed; otherwise the update thread reacts to the flag.
      public void mouseReleased(MouseEvent e) {
        if (cancel_btn.isEnabled()) {
          cancel = true;
          cancel_btn.setEnabled(false);
          if (ready_btn.isEnabled() || error_occured) {
            mainframe.dispose();
            mainframe = null;
          }
        }
      }

    });

    // Image resource paths come from updater.image_next and updater.image_back in the loaded
    // properties.
    Icon ic_next = new ImageIcon(getClass().getResource(System.getProperty("updater.image_next")));
    if (ic_next != null) {
      next_btn = new JButton(ic_next);
    } else {
      next_btn = new JButton("next");
    }
    next_btn.setEnabled(false);
    next_btn.setPreferredSize(new Dimension(40, 32));
    next_btn.setSize(new Dimension(40, 32));
    next_btn.addMouseListener(new MouseAdapter() {

      public void mouseReleased(MouseEvent e) {
        if (next_btn.isEnabled()) {
          // Next, back and page clicks change show_page and load that page, then refresh the
          // buttons through UpdateMarketingUtils.
          show_page++;
          try {
            ie_panel.loadPage(html_list.get(show_page));
          } catch (Exception ex) {
          }
          //The google-buttons must be moved manually because the size of the screen is unknown
                  UpdateMarketingUtils.validateNavigationButtons(show_page, google_buttons, html_list, back_btn, next_btn);
        }
      }

    });

    Icon ic_back = new ImageIcon(getClass().getResource(System.getProperty("updater.image_back")));
    if (ic_back != null) {
      back_btn = new JButton(ic_back);
    } else {
      back_btn = new JButton("back");
    }
    back_btn.setEnabled(false);
    back_btn.setPreferredSize(new Dimension(40, 32));
    back_btn.setSize(new Dimension(40, 32));
    back_btn.addMouseListener(new MouseAdapter() {

      public void mouseReleased(MouseEvent e) {
        if (back_btn.isEnabled()) {
          show_page--;
          try {
            ie_panel.loadPage(html_list.get(show_page));
          } catch (Exception ex) {
          }
                  //The google-buttons must be moved manually because the size of the screen is unknown
          UpdateMarketingUtils.validateNavigationButtons(show_page, google_buttons, html_list, back_btn, next_btn);
        }
      }

    });

    extract_lbl = new JLabel("");
    extract_lbl.setPreferredSize(new Dimension(650, 30));
    extract_lbl.setSize(650, 30);

    progressbar = new JProgressBar(JProgressBar.HORIZONTAL);
    progressbar.setMinimum(0);
    System.out.println("update_great :" + update_great);
    // Applies the maximum gathered while scanning; later addProgressValueToMax calls update the
    // bar directly.
    progressbar.setMaximum(update_great);
    progressbar.setPreferredSize(new Dimension(650, 30));

    Dimension screen_dim = Toolkit.getDefaultToolkit().getScreenSize();
    JPanel panel = new JPanel(new ResizableXYLayout(screen_dim.width, screen_dim.height));
    panel.setSize(screen_dim.width, screen_dim.height);
    panel.setPreferredSize(screen_dim);
    int plus_width = screen_dim.width - 700;
    int plus_height = screen_dim.height - 600;
    buttonY = 435 + plus_height;
    panel.add(back_btn, new ResizableXYConstraints(600 + plus_width, buttonY, 32, 32));
    panel.add(next_btn, new ResizableXYConstraints(638 + plus_width, buttonY, 32, 32));
    ie_panel.setPreferredSize(new Dimension(550, 370 + plus_height));
    panel.add(sp, new ResizableXYConstraints(25, 25, 645 + plus_width, 400 + plus_height));
    panel.add(extract_lbl, new ResizableXYConstraints(25, 457 + plus_height, 645 + plus_width, 20));
    panel.add(progressbar, new ResizableXYConstraints(25, 478 + plus_height, 645 + plus_width, 20));
    panel.add(cancel_btn, new ResizableXYConstraints(420 + plus_width, 501 + plus_height, 120, 30));
    panel.add(ready_btn, new ResizableXYConstraints(550 + plus_width, 501 + plus_height, 120, 30));

        mainframe = new JFrame("  " + System.getProperty("updater.name"));
    try {
      // Reads four desktop coordinates from the registry. When all are non-empty, the window is
      // undecorated and placed at x1,y1 with size x2-x1 by y2-y1. Any exception, such as
      // unparsable numbers, leads to the fallback below.
      String x1 = Win32.readRegistryValueString(-2147483646,
              "SOFTWARE\\WOW!\\Desktop", "X1");
      String y1 = Win32.readRegistryValueString(-2147483646,
              "SOFTWARE\\WOW!\\Desktop", "Y1");
      String x2 = Win32.readRegistryValueString(-2147483646,
              "SOFTWARE\\WOW!\\Desktop", "X2");
      String y2 = Win32.readRegistryValueString(-2147483646,
              "SOFTWARE\\WOW!\\Desktop", "Y2");
      if (!"".equals(x1) && !"".equals(y1) && !"".equals(x2) && !"".equals(y2)) {
        mainframe.setUndecorated(true);
        mainframe.setBounds(Integer.parseInt(x1), Integer.parseInt(y1), Integer.parseInt(x2) - Integer.parseInt(x1), Integer.parseInt(y2) - Integer.parseInt(y1));
      }
    } catch (Exception ex) {
      // Fallbacks: development_mode=1 gives a decorated 920x540 window, a 1024x600 screen gives an
      // undecorated maximized window, and any other screen gives a maximized window.
      if ("1".equals(System.getProperty("development_mode", "0"))) {
        mainframe.setUndecorated(false);
        mainframe.setSize(920, 540);
      } else {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if (screen.width == 1024 && screen.height == 600) {
          mainframe.setUndecorated(true);
          mainframe.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {
          mainframe.setSize(new Dimension(screen_dim.width, screen_dim.height - 30));
          mainframe.setLocationRelativeTo(null);
          mainframe.setExtendedState(JFrame.MAXIMIZED_BOTH);

        }
      }
    }
        if (mainFrameImageIconURL != null) {
            mainframe.setIconImage(Toolkit.getDefaultToolkit().getImage(mainFrameImageIconURL));
        }
    mainframe.getContentPane().add(panel);
    // The title-bar close does nothing; only the ready and cancel paths close the window, which
    // ends the wait loop in startUpdate.
    mainframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    mainframe.setVisible(true);
    mainframe.requestFocus();
    mainframe.toFront();
  }

  /**
   * Archives the update texts, then disposes the window and sets mainframe to null, which releases
   * the polling loop in startUpdate. It runs on the event thread from the ready button or on the
   * update thread in silent mode.
   */
  private void readyBtnClicked() {
    clearUpdateTexts();
    mainframe.dispose();
    mainframe = null;

  }

    private boolean checkIsFile(String filePath) {
        try {
            File f = new File(filePath.substring(8));
            if (f.isFile()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

  /**
   * Start a modal dialog to report a message with OK-button.
   */
  private void showDialog(String title, String message) {
    // Modal dialog, so show() blocks the calling thread until the ok button disposes it.
    final JDialog dialog = new JDialog(mainframe, title, true);
    dialog.setBounds(300, 200, 400, 200);
    JPanel dialogPanel = new JPanel();
    JEditorPane textarea = new JEditorPane();
    textarea.setContentType("text/html");
    textarea.setEditable(false);
    textarea.setBackground(Color.white);
    textarea.setBorder(new EmptyBorder(0, 0, 0, 0));
    textarea.setText(message);
    JScrollPane scrollpane = new JScrollPane(textarea);
    scrollpane.setBorder(new EmptyBorder(0, 0, 0, 0));
    scrollpane.setPreferredSize(new Dimension(390, 140));
    dialogPanel.add(scrollpane);
    dialogPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
    JPanel buttonPanel = new JPanel(new ResizableXYLayout());
    JButton button = new JButton("ok");
    button.setPreferredSize(new Dimension(120, 24));
    button.addKeyListener(new KeyAdapter() {

      public void keyTyped(KeyEvent e) {
        // Enter, newline or space closes the dialog. Every key typed on the button also asks a
        // MyFocusManager, when installed, to ignore events for 1000 ms, and then the key event is
        // consumed.
        if (e.getKeyChar() == '\r' || e.getKeyChar() == '\n' || e.getKeyChar() == ' ') {
          dialog.dispose();
        }
        FocusManager myFocusManager = FocusManager.getCurrentManager();
        if (myFocusManager instanceof MyFocusManager) {
          ((MyFocusManager) myFocusManager).disableAllEventForTime(1000);
        }
        e.consume();
      }

    });
    button.addMouseListener(new MouseAdapter() {

      public void mouseReleased(MouseEvent e) {
        dialog.dispose();
      }
    });

    buttonPanel.add(button, new ResizableXYConstraints(270, 3, -1, -1));
    JPanel dialogMainPanel = new JPanel(new BorderLayout());
    dialogMainPanel.add(dialogPanel, BorderLayout.CENTER);
    dialogMainPanel.add(buttonPanel, BorderLayout.SOUTH);
    dialog.getContentPane().add(dialogMainPanel);
    dialog.show();
  }

  /**
   * Moves table files from root_dir/data into a module's data folder, but only when that module
   * folder and the matching config file exist. Each group is copied with overwrite and then the
   * originals are deleted.
   */
  private void copyOldValues() {
    File diagnosis_dir = new File(root_dir + "/ac_diagnosis_module/data");
    File faktura_dir = new File(root_dir + "/faktura_module/data");
    if (diagnosis_dir.exists() && new File(root_dir + "/data/SAVE_PROTOCOL_STA.config").exists()) {
      copy(root_dir + "/data/SAVE_PROTOCOL_STA.config", root_dir + "/ac_diagnosis_module/data/SAVE_PROTOCOL_STA.config", true, false, 10000);
      copy(root_dir + "/data/SAVE_PROTOCOL_STA.data", root_dir + "/ac_diagnosis_module/data/SAVE_PROTOCOL_STA.data", true, false, 10000);
      copy(root_dir + "/data/SAVE_PROTOCOL_STA.blob", root_dir + "/ac_diagnosis_module/data/SAVE_PROTOCOL_STA.blob", true, false, 10000);
      delete(root_dir + "/data/SAVE_PROTOCOL_STA.config");
      delete(root_dir + "/data/SAVE_PROTOCOL_STA.data");
      delete(root_dir + "/data/SAVE_PROTOCOL_STA.blob");
    }
    if (faktura_dir.exists() && new File(root_dir + "/data/BASEPRICE_STA.config").exists()) {
      copy(root_dir + "/data/BASEPRICE_STA.config", root_dir + "/faktura_module/data/BASEPRICE_STA.config", true, false, 10000);
      copy(root_dir + "/data/BASEPRICE_STA.data", root_dir + "/faktura_module/data/BASEPRICE_STA.data", true, false, 10000);
      copy(root_dir + "/data/BASEPRICE_STA.blob", root_dir + "/faktura_module/data/BASEPRICE_STA.blob", true, false, 10000);
      copy(root_dir + "/data/CURRENCY_STA.config", root_dir + "/faktura_module/data/CURRENCY_STA.config", true, false, 10000);
      copy(root_dir + "/data/CURRENCY_STA.data", root_dir + "/faktura_module/data/CURRENCY_STA.data", true, false, 10000);
      copy(root_dir + "/data/CURRENCY_STA.blob", root_dir + "/faktura_module/data/CURRENCY_STA.blob", true, false, 10000);
      copy(root_dir + "/data/SAVE_REPAIRTIMES_COST_STA.config", root_dir + "/faktura_module/data/SAVE_REPAIRTIMES_COST_STA.config", true, false, 10000);
      copy(root_dir + "/data/SAVE_REPAIRTIMES_COST_STA.data", root_dir + "/faktura_module/data/SAVE_REPAIRTIMES_COST_STA.data", true, false, 10000);
      copy(root_dir + "/data/SAVE_REPAIRTIMES_COST_STA.blob", root_dir + "/faktura_module/data/SAVE_REPAIRTIMES_COST_STA.blob", true, false, 10000);
      delete(root_dir + "/data/BASEPRICE_STA.config");
      delete(root_dir + "/data/BASEPRICE_STA.data");
      delete(root_dir + "/data/BASEPRICE_STA.blob");
      delete(root_dir + "/data/CURRENCY_STA.config");
      delete(root_dir + "/data/CURRENCY_STA.data");
      delete(root_dir + "/data/CURRENCY_STA.blob");
      delete(root_dir + "/data/SAVE_REPAIRTIMES_COST_STA.config");
      delete(root_dir + "/data/SAVE_REPAIRTIMES_COST_STA.data");
      delete(root_dir + "/data/SAVE_REPAIRTIMES_COST_STA.blob");
    }
  }

  /**
   * Delete the file at the destination
   * @param file
   * @return
   */
  public boolean delete(String file) {
    // A file that does not exist counts as deleted. File.delete removes only files and empty
    // folders, so a folder with content returns false.
    try {
      setLogText(System.getProperty("updater.delete") + ":  " + file);
      File _file = new File(file);
      if (!_file.exists()) {
        return true;
      }
      if (_file.delete() == false) {
        throw new Exception();
      }
    } catch (Exception ex) {
      System.out.println("error delete " + ex.toString());
      return false;
    }
    return true;
  }

  /**
   * Copy the file from a source to the destination.
   * @param source
   * @param destination
   * @param overwrite
   * @param comment_if_blocked
   * @param size
   * @return
   */
  public boolean copy(String source, String destination, boolean overwrite, boolean comment_if_blocked, long size) {
    setLogText(System.getProperty("updater.copy") + ":  " + source);
    // size only paces the console dots: a step is size/25, for example 400 bytes for 10000, and
    // size -1 means one dot per 1,000,000 bytes.
    long step = size != -1 ? size / 25 : 1000000;
    long nextStep = 0;
    boolean file_commented = false;
    try {
      File outFile = new File(destination);
      if (outFile.exists()) {
        if (overwrite == false) {
          throw new Exception("overwriting file not allowed");
        }
        if (outFile.delete() == false) {
          if (comment_if_blocked == false) {
            throw new Exception("could not delete file");
          } else {
            destination = destination + "_";
            file_commented = true;
            System.out.print("...blocked....");
          }
        }
      }
      FileInputStream is = new FileInputStream(source);
      FileOutputStream os = new FileOutputStream(destination);
      byte[] bytes = new byte[20000];
      int len = 0;
      int totalLen = 0;
      while (true) {
        len = is.read(bytes);
        if (len == -1) {
          break;
        }
        os.write(bytes, 0, len);
        totalLen += len;
        if (totalLen > nextStep) {
          nextStep += step;
          System.out.print(".");

        }
      }
      is.close();
      os.flush();
      os.close();
      if (file_commented == true) {
        FileOutputStream updateFile = new FileOutputStream("update.todo");
        updateFile.write(new StringBuilder("rename").append(System.currentTimeMillis()).append("=").append(destination).append(",").append(destination.substring(0, destination.length() - 1)).toString().getBytes());
        updateFile.close();
      }
    } catch (Exception ex) {
      System.out.println(".failed ('" + ex.getMessage() + "')");
      return false;
    }
    System.out.println(".ok");
    return true;
  }

  /**
   * Starts a special custom-code for someone customer.
   * @param packageName Name of the package, where is the class included.
   * @param className Name of the class in the package.
   */
  public void executeCustomCode(String packageName, String className) throws UpdateException {
    // Loads className from root_dir/packageName through a new class loader whose parent is this
    // class's loader. It then calls the public method startCustomCode(UpdaterInterface) on a new
    // instance created with the no-argument constructor. Every failure is wrapped in
    // UpdateException.
    try {
      setLogText(System.getProperty("updater.execute") + ":  " + className);
      File f = new File(root_dir + "/" + packageName);
      String path = "file:///" + f.getAbsolutePath();
      URL url = new URL(path);
      URLClassLoader classLoader = new URLClassLoader(new URL[]{url}, getClass().getClassLoader());
      if (className.endsWith(".class")) {
        // Everything from the first dot is removed when the name ends in ".class", so
        // "Setup.class" becomes "Setup".
        className = className.substring(0, className.indexOf("."));
      }
      Class appClass = classLoader.loadClass(className);
      Method startMethod = appClass.getMethod("startCustomCode", new Class[]{UpdaterInterface.class});
      startMethod.setAccessible(true);
      startMethod.invoke(startMethod.getDeclaringClass().newInstance(), new Object[]{this});
      classLoader.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new UpdateException(ex.toString());
    }
  }

  /**
   * Defines where to write the log-text to.
   * @param txt
   */
  public void setLogText(String txt) {
    // Messages go to the label only once showUpdate has created it; they always go to updater.log
    // and the console.
    if (extract_lbl != null) {
      extract_lbl.setText(txt);
    }
    logToFile(txt);
    System.out.println(txt);
  }

  /**
   * For each registered archive with converter lines, only extract commands run, with targets
   * resolved against root_dir. Any failure stops the remaining archives, since one try covers the
   * whole loop.
   */
  private void extract_Converters() {
    try {
      Enumeration zipFiles = converterFiles.keys();
      while (zipFiles.hasMoreElements()) {
        String zipFileName = (String) zipFiles.nextElement();
        if (zipFileName.endsWith(".no_extract")) {
          continue;
        }
        ZipFile zip = new ZipFile(zipFileName);
        String targetDirectory = root_dir;
        if (zipFileName.indexOf("basic_system") != -1 || zipFileName.indexOf("updater") != -1) {
          targetDirectory = targetDirectory + "";
        } else {
          int pos = zipFileName.lastIndexOf("\\");
          if (pos == -1) {
            pos = zipFileName.lastIndexOf("/");
          }
          String[] arr = getStringArray(zipFileName.substring(pos + 1), ".");
          if (arr.length == 0) {
            continue;
          }
          // The module folder root_dir/<name before the first dot> is created here, although
          // extract targets are resolved against root_dir.
          targetDirectory = targetDirectory + "/" + arr[0];
          File folder = new File(targetDirectory);
          if (!folder.isDirectory()) {
            folder.mkdirs();
          }

        }
        Vector converter = (Vector) converterFiles.get(zipFileName);
        for (int i = 0; i < converter.size(); i++) {
          String t = (String) converter.get(i);
          StringTokenizer token = new StringTokenizer(t, "(),");
          String tok = token.nextToken().toLowerCase();
          if ("extract".equals(tok)) {
            if (extract_file(zip, token.nextToken(), root_dir + "/" + token.nextToken(), true) == false) {
              throw new Exception("error extract " + t);
            }
          }

        }
        zip.close();
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**Show all files with the extension ".htm" or ".html" as html-page.*/
  public void showHTML() {
    // For each archive's html lines of the form command(source,target), the entry is extracted to
    // root_dir/target. The file is added as a page when the command is html or the name ends in
    // .htm or .html. Lines whose target ends in a "texte" segment are skipped.
    try {
      Enumeration zipFiles = htmlFiles.keys();
      while (zipFiles.hasMoreElements()) {
        String zipFileName = (String) zipFiles.nextElement();
        if (zipFileName.endsWith(".no_extract")) {
          continue;
        }
        ZipFile zip = new ZipFile(zipFileName);
        String targetDirectory = root_dir;
        if (zipFileName.indexOf("basic_system") != -1 || zipFileName.indexOf("updater") != -1) {
          targetDirectory = targetDirectory + "";
        } else {
          int pos = zipFileName.lastIndexOf("\\");
          if (pos == -1) {
            pos = zipFileName.lastIndexOf("/");
          }
          String[] arr = getStringArray(zipFileName.substring(pos + 1), ".");
          if (arr.length == 0) {
            continue;
          }
          targetDirectory = targetDirectory + "/" + arr[0];
          File folder = new File(targetDirectory);
          if (!folder.isDirectory()) {
            folder.mkdirs();
          }
        }
        Vector html = (Vector) htmlFiles.get(zipFileName);
            for (int i = 0; i < html.size(); i++) {
          String t = (String) html.get(i);
          StringTokenizer token = new StringTokenizer(t, "(),");
          String tok = token.nextToken().toLowerCase();
          String sourceName = token.nextToken();
          String targetName = root_dir + "/" + token.nextToken();
          String file = "";
          StringTokenizer fileTokens = new StringTokenizer(targetName, "/\\", false);
          while (fileTokens.hasMoreTokens()) {
            file = fileTokens.nextToken();
          }

          if ("texte".equals(file)) {
            continue;
          }

          File tmp_file = new File(targetDirectory + "/update/texte/");
          if (!tmp_file.exists()) {
            tmp_file.mkdirs();
          }
          extract_file(zip, sourceName, targetName, true);
          if ("html".equals(tok) || (file.endsWith(".htm") || file.endsWith(".html"))) {
            showHTML(targetName);
          }
        }
        zip.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

    /**
     * True until the first page is added; that page clears the list and is loaded into the panel
     * at once. Each cycle resets it.
     */
    boolean first = true;

    /**
     * Number of external pages added so far, used as their insertion index. If local pages L1 and
     * L2 are listed first, the first external page A is inserted at index 1, giving [L1, A, L2].
     * If external pages come first, they are appended: [A, B, L].
     */
    int external_page_counter = 0;

  /**
   * Adds the page to the list of shown html-pages; the first page is loaded directly.
   */
  public void showHTML(String path) {
        boolean isExternal = false;
        try {
            if ((path.startsWith("http://") || path.startsWith("https://"))) {
                isExternal = true;
                if (!UpdateMarketingUtils.checkIfSiteIsAvailable(path)) {
                    return;
                }
            } else {
                path = "file:///" + path;
                if (!checkIsFile(path)) {
                    return;
                }
            }
            final String pathCopy = path;
            // Locked because the background thread in startUpdate and the update thread both add
            // pages.
            synchronized (html_list) {
                if (first) {
                    html_list.clear();
                    try {
                        // Panel loading is queued on the event thread because this method runs on
                        // non-UI threads.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                ie_panel.loadPage(pathCopy);
                            }
                        });
                    } catch (Exception ex) {
                    }
                    first = false;
                }
                if (isExternal) {
                    external_page_counter++;
                }
                if (isExternal && html_list.size() >= external_page_counter) {
                    html_list.add(external_page_counter, pathCopy);
                } else {
                    html_list.add(pathCopy);
                }
            }
            validateNavigationButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enable/Disable the back- and next-buttons.
     */
    private void validateNavigationButtons() {
        Runnable r = new Runnable() {

            // A single page hides both navigation buttons. Next is enabled while show_page is
            // before the last page, and back whenever it is past the first.
            public void run() {
                int size = html_list.size();
                if (size == 1) {
                    next_btn.setVisible(false);
                    back_btn.setVisible(false);
                    return;
                } else {
                    next_btn.setVisible(true);
                    back_btn.setVisible(true);
                }
                if (size > 1 && show_page < (size - 1)) {
                    next_btn.setEnabled(true);
                } else {
                    next_btn.setEnabled(false);
                }
                if (show_page > 0) {
                    back_btn.setEnabled(true);
                } else {
                    back_btn.setEnabled(false);
                }
                // Page buttons are labelled in reverse: with three buttons and show_page 0, button
                // 0 reads "3", button 1 reads "2" and button 2 reads "[1]".
                for (int i = (google_buttons.size() - 1); i >= 0; i--) {
                    JButton pageButton = google_buttons.get(google_buttons.size() - 1 - i);
                    if (i == show_page) {
                        pageButton.setText("[" + (i + 1) + "]");
                    } else {
                        pageButton.setText("" + (i + 1));
                    }
                }
            }
        };
        // Runs directly on the event thread; from other threads it waits until the update has been
        // applied there.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
    }

  /**
   * Write the comment into a log-file.
   * @param text
   */
  public void logToFile(String text) {
    // Opens root_dir/updater.log in append mode for each message and ends it with CRLF.
    File log_file = new File(root_dir + "/updater.log");
    try {
      FileOutputStream os = new FileOutputStream(log_file.getAbsolutePath(), true);
      os.write((text + "\r\n").getBytes());
      os.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void logToInstallLogFile(String key, String value) {
    try {
      String filename = root_dir + "/install.log";
      FileInputStream fis = new FileInputStream(filename);
      Properties p = new Properties();
      p.load(fis);
      p.setProperty(key, value);
      // The output is opened in append mode, so the whole property set is written again after the
      // existing content.
      FileOutputStream fos = new FileOutputStream(filename, true);
      p.store(fos, "");
      fos.close();
      fis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Scans one archive and registers its instruction lists in workFiles, htmlFiles and
   * converterFiles under zip.getName(). workFiles always receives an entry, even an empty one.
   * Returns the number of work lines, or the archive's entry count when there are none, matching
   * the progress steps of extract. An archive that cannot be opened returns 0 and registers
   * nothing.
   */
  private int getZipGreatandReadUpdateInfo(String path) {
    Vector work = new Vector();
    Vector html = new Vector();
    Vector converters = new Vector();
    ZipFile zip = null;
    try {
      zip = new ZipFile(path);
      InputStream is;
      BufferedReader br;
      FileOutputStream os;
      Enumeration elements = zip.entries();
      while (elements.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) elements.nextElement();
        String name = entry.getName().toLowerCase();
        // Entries whose lower-cased name contains "customization" are written at once to
        // root_dir/<lower-cased name> after the containment check. A failure is logged and the
        // entry skipped.
        if (name.indexOf("customization") != -1) {
          try {
            if (!isInsideDirectory(root_dir, root_dir + "/" + name)) {
              throw new IOException("entry outside of target directory: " + name);
            }
            is = zip.getInputStream(entry);
            os = new FileOutputStream(root_dir + "/" + name, false);
            byte[] bytes = new byte[20000];
            int len;
            while (true) {
              len = is.read(bytes);
              if (len == -1) {
                break;
              }
              os.write(bytes, 0, len);
            }
            is.close();
            os.close();
          } catch (Exception ex1) {
            logToFile("could not extract customization from zip " + zip.getName());
            continue;
          }
          continue;
        } else if (name.indexOf("update_install") != -1 && name.endsWith("update_info.txt")) {
          br = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
          while (br.ready()) {
            String line = br.readLine();
            if (line == null) {
              continue;
            }
            // Classification order matters: html takes precedence over converter, and everything
            // else is treated as a work instruction.
            if (line.startsWith("html") || (line.indexOf("update/texte")) != -1) {
              html.add(line);
              continue;
            } else if (line.indexOf("converter") != -1) {
              converters.add(line);
            } else if (line != null && !"null".equals(line)) {
              work.add(line);
            }
          }
        }
      }
      if (html.size() > 0) {
        htmlFiles.put(zip.getName(), html);
      }
      if (converters.size() > 0) {
        converterFiles.put(zip.getName(), converters);
      }
      workFiles.put(zip.getName(), work);
      if (work.size() != 0) {
        return work.size();
      }
      return zip.size();
    } catch (Exception ex) {
      return 0;
    } finally {
      try {
        zip.close();
        zip = null;
      } catch (Exception ex1) {
      }
    }
  }

  /**
   * Returns the CRC-32 of the whole file, or -1 on any error; -1 cannot be a real value since CRC
   * values lie between 0 and 2^32-1.
   */
  public long getFileCRC(File file) {
    crc32.reset();
    try {
      RandomAccessFile raf = new RandomAccessFile(file, "r");
      byte[] data = new byte[10000];
      long crc_value;
      int pos = 0;
      while (true) {
        pos = raf.read(data);
        if (pos == -1) {
          break;
        }
        crc32.update(data, 0, pos);
      }
      crc_value = crc32.getValue();
      raf.close();
      return crc_value;
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Removes root_dir/update/texte/customization, then archives loose update texts: root_dir once
   * for each basic archive, and root_dir/<module name> for each module.
   */
  public void clearUpdateTexts() {
    try {
      File targetDir = new File(root_dir + "/update/texte/customization/");
      deleteFolderAndFiles(targetDir);
    } catch (Exception ex) {
    }
    for (int i = 0; i < basic_list.length; i++) {
      zipAndDelete(root_dir);
    }
    for (int i = 0; i < module_list.length; i++) {
      StringTokenizer token = new StringTokenizer(module_list[i], ".");
      zipAndDelete(root_dir + "/" + token.nextToken());
    }
  }

  /**
   * Deletes depth first so folders are empty when their own delete runs; only the top-level result
   * is returned.
   */
  private boolean deleteFolderAndFiles(File deleteFile) {
    if (deleteFile == null) {
      return false;
    }
    if (deleteFile.isDirectory()) {
      File[] files = deleteFile.listFiles();
      for (int i = 0; i < files.length; i++) {
        deleteFolderAndFiles(files[i]);
      }
    }
    return delete(deleteFile.getAbsolutePath());
  }

  /**
   * Moves loose files in path/update/texte into update_texts.zip. Old entries are copied into
   * update_texts_.zip first, then new files are added under a folder named by their prefix before
   * the first underscore, so "abc_1.htm" becomes "abc/abc_1.htm". Finally the new archive is
   * renamed and the loose files are deleted.
   */
  public void zipAndDelete(String path) {
    try {
      File f = new File(path + "/update/texte");
      String[] f_arr = f.list();
      if (f_arr != null) {
        // Sorting groups names with the same prefix, so each folder entry is written once per run.
        Arrays.sort(f_arr);
        Hashtable entries_hash = new Hashtable();
        int zip_size = 0;
        File f_old = new File(path + "/update/texte/update_texts.zip");
        ZipFile zip = null;
        File file_new = new File(path + "/update/texte/update_texts_.zip");
        FileOutputStream fos = new FileOutputStream(file_new);
        ZipOutputStream zos = new ZipOutputStream(fos);
        zos.setMethod(ZipOutputStream.DEFLATED);
        if (f_old.exists()) {
          zip = new ZipFile(f_old);
          zip_size = zip.size();
          Enumeration entries = zip.entries();
          while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            entries_hash.put(entry.getName(), entry.getName());
            zos.putNextEntry(entry);
            byte[] data = new byte[10000];
            int len = 0;
            InputStream is = zip.getInputStream(entry);
            while (true) {
              len = is.read(data);
              if (len == -1) {
                break;
              }
              zos.write(data, 0, len);
            }
            zos.closeEntry();
          }
          zip.close();
          f_old.delete();
        }
        boolean insert = false;
        String folder = "";
        for (int i = 0; i < f_arr.length; i++) {
          // Skips the archives themselves and any name containing default.htm or logo.jpg, which
          // also covers wow_logo.jpg. Names without an underscore are not archived.
          if (f_arr[i].indexOf("update_texts.zip") == -1 && f_arr[i].indexOf("update_texts_.zip") == -1 && f_arr[i].indexOf("default.htm") == -1 && f_arr[i].indexOf("wow_logo.jpg") == -1 && f_arr[i].indexOf("logo.jpg") == -1) {
            int pos = f_arr[i].indexOf("_");
            if (pos != -1) {
              String value = f_arr[i].substring(0, pos);
              ZipEntry entry;
              if (!folder.equals(value)) {
                folder = value;
                if (!entries_hash.containsKey(folder + "/")) {
                  zos.putNextEntry(new ZipEntry(folder + "/"));
                  zos.closeEntry();
                }
                entry = new ZipEntry(folder + "/" + f_arr[i]);
              } else {
                if (f_arr[i].startsWith(folder))
                entry = new ZipEntry(folder + "/" + f_arr[i]);
                else
                entry = new ZipEntry(value + "/" + f_arr[i]);
              }
              // Entries already present in the old archive are not written again.
              if (!entries_hash.containsKey(entry.getName())) {
                zos.putNextEntry(entry);
                RandomAccessFile raf = new RandomAccessFile(path + "/update/texte/" + f_arr[i], "r");
                byte[] data = new byte[10000];
                while (true) {
                  int bytesRead = raf.read(data);
                  if (bytesRead == -1) {
                    break;
                  }
                  zos.write(data, 0, bytesRead);
                }
                raf.close();
                zos.closeEntry();
                insert = true;
              }
            }
          }
        }
        zos.close();
        fos.close();
        try {
          File zip_name = new File(path + "/update/texte/update_texts.zip");
          file_new.renameTo(zip_name);
          for (int i = 0; i < f_arr.length; i++) {
            // Deletes every listed file except default and logo files. update_texts.zip is deleted
            // only when nothing new was inserted and the old archive had no entries.
            if ((f_arr[i].indexOf("update_texts.zip") == -1 || (!insert && zip_size == 0)) && f_arr[i].indexOf("default.htm") == -1 && f_arr[i].indexOf("wow_logo.jpg") == -1 && f_arr[i].indexOf("logo.jpg") == -1) {
              File staleFile = new File(path + "/update/texte/" + f_arr[i]);
              if (staleFile.exists()) {
                staleFile.delete();
              }
            }
          }
        } catch (Exception ex) {
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Uses the first subfolder of root_dir that holds customization.zip: it copies that file to
   * root_dir/_customization.zip and layers the folder's updater/updater.properties onto the system
   * properties. Without a successful copy it falls back to an existing
   * root_dir/_customization.zip, then to root_dir/customization.zip.
   */
  public void loadCustomization() {
    try {
      File dir = new File(System.getProperty("updater.root_dir"));
      File[] dirs = dir.listFiles();
      File file = null;
      boolean success_copy = false;
      for (int i = 0; i < dirs.length; i++) {
        if (dirs[i].isDirectory()) {
          file = new File(dirs[i].getPath() + "/" + "customization.zip");
          if (file.exists()) {
            customization_dir = dirs[i].getPath();
            success_copy = copy(file.getAbsolutePath(), System.getProperty("updater.root_dir") + "/" + "_customization.zip", true, false, 10000);
            file = null;
            try {
              FileInputStream prop_newFile = new FileInputStream(dirs[i].getPath() + "/updater/" + "updater.properties");
              Properties p_new = new Properties(System.getProperties());
              p_new.load(prop_newFile);
              System.setProperties(p_new);
            } catch (FileNotFoundException fnfe) {
            }
            break;
          }
        }
      }
      if ((file != null && file.exists()) || !success_copy) {
        if (!success_copy) {
          file = new File(System.getProperty("updater.root_dir") + "/" + "_customization.zip");
          if (!file.exists()) {
            file = new File(System.getProperty("updater.root_dir") + "/" + "customization.zip");
            if (!file.exists()) {
              file = null;
            }
          }
        }
      } else {
        file = new File(System.getProperty("updater.root_dir") + "/" + "_customization.zip");
      }
      if (file != null && file.exists()) {
        // Loads custom_pdthinclient.code.UpdaterCustomization from the chosen zip. Each optional
        // method is looked up separately, so a missing one is only logged and the rest still
        // apply.
        URLClassLoader loader = new URLClassLoader(new URL[]{new URL("file:///" + file.getPath())}, getClass().getClassLoader());
        Class external_customize_class = loader.loadClass("custom_pdthinclient.code.UpdaterCustomization");
        Object external_customize_obj = external_customize_class.newInstance();
        try {
          Method method = external_customize_class.getMethod("customizeUpdater");
          mainFrameImageIconURL = (URL) method.invoke(external_customize_obj);
        } catch (Exception wt) {
          logToFile("Updater exception read properties_file: customizeUpdater not implemented " + wt.toString());
        }
        try {
          Method method_1 = external_customize_class.getMethod("getWindowTitle");
          windowTitle = (String) method_1.invoke(external_customize_obj);
        } catch (Exception wt) {
          logToFile("Updater exception read properties_file: getWindowTitle not implemented " + wt.toString());
        }
        try {
          Method method_customizeDefaultHTML = external_customize_class.getMethod("customizeDefaultHTML");
          URL url = (URL) method_customizeDefaultHTML.invoke(external_customize_obj);
          extractCustomizationZipToFolderUpdate(file, url);
        } catch (Exception wt) {
          logToFile("Updater exception read properties_file: customizeDefaultHTML not implemented " + wt.toString());
        }
        try {
          // The names returned by getAdditionalBasicSystemFiles are archive names in tmp_basics;
          // each one is scanned, which also raises the progress maximum, and appended to
          // basic_list.
          Method method_getAdditionalBasicSystemFiles = external_customize_class.getMethod("getAdditionalBasicSystemFiles");
          String[] addFiles = (String[]) method_getAdditionalBasicSystemFiles.invoke(external_customize_obj);
          Vector<String> newList = new Vector<String>();
          for (String b : basic_list) {
            newList.add(b);
          }
          for (String f : addFiles) {
            addProgressValueToMax(getZipGreatandReadUpdateInfo(root_dir + "/tmp_basics/" + f));
            newList.add(f);
          }
          basic_list = newList.toArray(new String[0]);
        } catch (Exception wt) {
          logToFile("Updater exception getAdditionalBasicSystemFiles: getAdditionalBasicSystemFiles not implemented " + wt.toString());
        }
      }
    } catch (Exception ex) {
      logToFile("loadCustomization:  Updater exception read properties_file " + ex.toString());
      ex.printStackTrace();
    }
    try {
      if (!"".equals(windowTitle)) {
        Window.changeWindow(windowTitle);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void extractCustomizationZipToFolderUpdate(File file, URL path) {
    try {
      ZipFile zipFile = new ZipFile(file);
      String targetDir = root_dir + "/update/texte/" + "customization";
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        if (entry == null) {
          continue;
        }
        if (entry.getName().indexOf(".class") != -1) {
          continue;
        }
        if (!isInsideDirectory(targetDir, targetDir + "/" + entry.getName())) {
          logToFile("skipping entry outside of target directory: " + entry.getName());
          continue;
        }
        extract_file(zipFile, entry.getName(), targetDir + "/" + entry.getName(), true);
      }
      String[] urlpath = getStringArray(path.getPath(), "/");
      defaultHTMLSite = "file:///" + targetDir + "/" + urlpath[urlpath.length - 1];
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Orders files by the number between the first underscore and the first dot: "converter_12.jar"
   * sorts after "converter_3.jar". Unparsable numbers count as 0, and names that throw compare as
   * equal.
   */
  class FileNameCompare implements Comparator {

    public int compare(Object o1, Object o2) {
      try {
        File file1 = (File) o1;
        File file2 = (File) o2;
        String fileName_1 = file1.getName();
        String fileName_2 = file2.getName();
        String value_1 = fileName_1.substring(fileName_1.indexOf("_") + 1, fileName_1.indexOf("."));
        String value_2 = fileName_2.substring(fileName_2.indexOf("_") + 1, fileName_2.indexOf("."));
        if (getInt(value_1) < getInt(value_2)) {
          return -1;
        } else if (getInt(value_1) == getInt(value_2)) {
          return 0;
        } else {
          return 1;
        }
      } catch (Exception ex) {
      }
      return 0;
    }
  }

  /**
   * Lists files whose names contain "converter_", sorts them by number and sizes the slot array by
   * the highest number. Each file's class converters.<first part>_<number>.ConverterClass fills
   * slot number-1. Files converter_1.jar and converter_3.jar give three slots, with slot 2 a
   * DummyConverter. The array is returned only when at least one check passes; otherwise an empty
   * array is returned.
   */
  public UpdateConversionInterface[] getConvertersForExecute() {
    boolean classForConvertExist = false;
    try {
      File convertersDir = new File(System.getProperty("updater.root_dir") + "/converters");
      if (convertersDir.isDirectory()) {
        File[] converters = convertersDir.listFiles(new FilenameFilter() {

          public boolean accept(File dir, String name) {
            if (name == null) {
              return false;
            }
            if (name.indexOf("converter_") != -1) {
              return true;
            }
            return false;
          }
        });
        Arrays.sort(converters, new FileNameCompare());
        String fileName = converters[converters.length - 1].getName();
        String[] splittedFileName = getStringArray(fileName, "_.");
        UpdateConversionInterface[] allInterfaces = new UpdateConversionInterface[getInt(splittedFileName[1])];
        for (int i = 0; i < allInterfaces.length; i++) {
          allInterfaces[i] = new DummyConverter();
        }
        for (int i = 0; i < converters.length; i++) {
          URL url = new URL("file:///" + converters[i].getPath());
          URLClassLoader loader = new URLClassLoader(new URL[]{url}, getClass().getClassLoader());
          String[] splittedName = getStringArray(converters[i].getName(), "_.");
          Class external_converter_class = loader.loadClass("converters." + splittedName[0] + "_" + splittedName[1] + ".ConverterClass");
          UpdateConversionInterface converterClass = (UpdateConversionInterface) external_converter_class.newInstance();
          try {
            if (!classForConvertExist && converterClass.check(this)) {
              classForConvertExist = true;
            }
            allInterfaces[getInt(splittedName[1]) - 1] = converterClass;
          } catch (Exception wt) {
            logToFile("Updater exception getConvertersForExecute: Error with convertClass " + wt.getMessage());
          }
        }
        if (classForConvertExist) {
          // Each slot, dummies included, adds one progress unit, matching the per-slot step in
          // runConversions.
          addProgressValueToMax(allInterfaces.length);
          return allInterfaces;
        }
      } else {
        logToFile("Updater exception getConvertersForExecute: folder converters not exist in the installation-path ");
      }
    } catch (Exception ex) {
      logToFile("Updater exception getConvertersForExecute: Error occured on convertersDir " + ex.getMessage());
    }
    return new UpdateConversionInterface[0];
  }

  /**
   * Fills gaps in the numbered converter sequence: check returns false so it never runs, and
   * wasSuccessFull returns true so a dependency on a gap still counts as satisfied.
   */
  class DummyConverter implements UpdateConversionInterface {

    /**
     * Returns whether the converter needs to be executed.
     * @return True if the converter needs to be executed.
     */
    public boolean check(UpdaterInterface uif) throws UpdateException {
      return false;
    }

    /**
     * The methode must return true if the conversion was successfully.
     * @return True if the conversion was successfully.
     */
    public boolean wasSuccessFull(UpdaterInterface uif) throws UpdateException {
      return true;
    }

    /**
     * Return the dependencies of the converterClass.
     * @return Return the dependencies of the converterClass.
     */
    public int[] getDependencies(UpdaterInterface uif) throws UpdateException {
      return new int[0];
    }

    /**
     * On error, the updater calls this method to roll back all changes.
     */
    public void rollBack(UpdaterInterface uif) throws UpdateException {
    }

    /**
     * On success.
     */
    public void commit(UpdaterInterface uif) throws UpdateException {
    }

    /**
     * Returns true if the Converter was executed successfully.
     * @return boolean okay if the Converter was executed successfully.
     */
    public boolean runConversion(UpdaterInterface uif) throws UpdateException {
      return true;
    }
  }

  /**
   * Before showUpdate creates the bar, setMaximum throws and is ignored; the total in update_great
   * is applied when the bar is built.
   */
  public void addProgressValueToMax(int addMaxProgressValue) throws UpdateException {
    update_great += addMaxProgressValue;
    try {
      progressbar.setMaximum(update_great);
    } catch (Exception ex) {
    }
  }

  public int getProgressValue() throws UpdateException {
    if (progressbar != null) {
      return progressbar.getValue();
    }
    return 0;
  }

  /**
   * Adds to the current value rather than setting it: with the bar at 4, setProgressValue(1) moves
   * it to 5. The progress bar must already exist.
   */
  public void setProgressValue(int progressValue) throws UpdateException {
    progressbar.setValue((getProgressValue() + progressValue));
  }
}
