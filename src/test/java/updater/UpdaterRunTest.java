/*
 * Runs the updater and its window driver as separate Java processes on temporary install folders,
 * then checks what they leave behind: log lines, files, archives and the client's recorded start
 * options. Each test builds its folder with the shared helpers, packs an update archive under
 * tmp_basics, starts the process and waits for it to end. Converter plug-ins are compiled at test
 * time from the source template in converter, so each one's outcome and dependencies are set per
 * test.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static updater.UpdaterInstallTest.write;
import static updater.UpdaterTestSupport.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The update window, converters, customization, the client start and what follows the update. */
public class UpdaterRunTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A converter whose runConversion returns the given expression. */
  static String converter(int n, String result, String dependencies) {
    // Each callback writes a log line, and the tests find the order of those lines in updater.log.
    // ok keeps runConversion's result so wasSuccessFull reports it. dependencies is pasted into an
    // array literal: "" gives an empty array, and converter(2, "true", "1") makes converter 2
    // depend on converter 1.
    return "package converters.converter_" + n + ";\n"
        + "import updater.*;\n"
        + "public class ConverterClass implements UpdateConversionInterface {\n"
        + "  boolean ok;\n"
        + "  public boolean check(UpdaterInterface u) { return true; }\n"
        + "  public boolean runConversion(UpdaterInterface u) { u.logToFile(\"converter_" + n + " run\"); return ok = " + result + "; }\n"
        + "  public void commit(UpdaterInterface u) { u.logToFile(\"converter_" + n + " commit\"); }\n"
        + "  public void rollBack(UpdaterInterface u) { u.logToFile(\"converter_" + n + " rollBack\"); }\n"
        + "  public int[] getDependencies(UpdaterInterface u) { return new int[]{" + dependencies + "}; }\n"
        + "  public boolean wasSuccessFull(UpdaterInterface u) { return ok; }\n"
        + "}\n";
  }

  /**
   * The start script appends its arguments to client.txt, so that file exists only if the client
   * was launched, and it holds the options it got. libs/a.jar is the jar that later shows up in
   * the rewritten lax class path.
   */
  File clientInstall() throws Exception {
    File root = install(tmp.newFolder("install"));
    write(root, "start_wow.run", "#!/bin/sh\necho \"$@\" >> client.txt\n");
    new File(root, "start_wow.run").setExecutable(true);
    write(root, "libs/a.jar", "");
    return root;
  }

  @Test
  public void updateWindowShowsInfoAndMarketingPagesAndNavigates() throws Exception {
    // The server handles requests on its own threads while the test reads the list afterwards,
    // hence the synchronized wrapper.
    final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    // Port 0 lets the system pick a free port, which is read back into site below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requested.add(exchange.getRequestURI().getPath());
      byte[] page = ("<html><body>" + exchange.getRequestURI().getPath() + "</body></html>").getBytes();
      exchange.getResponseHeaders().add("Content-Type", "text/html");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    String site = "http://127.0.0.1:" + server.getAddress().getPort();
    File root = clientInstall();
    write(root, "start_wow.lax", "language=en\ncompany=acme\n");
    // Only the de entry names a language other than the one in start_wow.lax. The assertions
    // expect it never to be fetched, while the en entry and the acme company entry are shown.
    write(root, "webpage.properties", "a.en.x.x=" + site + "/m1.html\nb.de.x.x=" + site + "/de.html\nc.x.acme.x=" + site + "/m2.html\n");
    zip(new File(root, "tmp_basics/basic_system_2.zip"), "update/texte/info_a.htm", "<html>A</html>", "update/texte/info_b.htm", "<html>B</html>",
        "update_install/update_info.txt", "html(update/texte/info_a.htm,update/texte/info_a.htm)\nhtml(update/texte/info_b.htm,update/texte/info_b.htm)\n");
    File pages = new File(root, "pages.txt");
    // The driver writes each page it shows to pages.txt, one per line, and the assertions check
    // their order: m1, m2, m1 again, then the info page from the update archive.
    Process p = start(root, "updater.UpdateWindowDriver", "-Dupdater.root_dir=" + root.getPath(), "-Dsystem_exit_allowed=false", "-Dpages.file=" + pages.getPath());
    assertTrue(p.waitFor(90, TimeUnit.SECONDS));
    server.stop(0);
    String[] shown = read(pages).split("\n");
    assertTrue(shown[0].endsWith("/m1.html"));
    assertTrue(shown[1].endsWith("/m2.html"));
    assertTrue(shown[2].endsWith("/m1.html"));
    assertTrue(shown[3].endsWith("/update/texte/info_a.htm"));
    assertFalse(requested.contains("/de.html"));
    assertTrue(new File(root, "client.txt").exists());
  }

  @Test
  public void convertersRunInOrderAndCommit() throws Exception {
    File root = install(tmp.newFolder("install"));
    new File(root, "converters").mkdirs();
    // Converter 1 is already installed, and converter 2 arrives through the update's extract line.
    // So the run must cover both the existing converters and the new ones.
    java.nio.file.Files.write(new File(root, "converters/converter_1.jar").toPath(), jar("converters.converter_1.ConverterClass", converter(1, "true", "")));
    zip(new File(root, "tmp_basics/basic_system_2.zip"),
        "c/converter_2.jar", jar("converters.converter_2.ConverterClass", converter(2, "true", "1")),
        "update_install/update_info.txt", "extract(c/converter_2.jar,converters/converter_2.jar)\n");
    runUpdater(root);
    String log = read(new File(root, "updater.log"));
    // Converter 2 depends on 1, so converter 1 must be committed before converter 2 runs.
    assertTrue(log.indexOf("converter_1 commit") < log.indexOf("converter_2 run"));
    assertTrue(log.contains("converter_2 commit"));
  }

  @Test
  public void failedOrThrowingConverterRollsBackAndItsDependentIsNotRun() throws Exception {
    File root = install(tmp.newFolder("install"));
    // Converter 1 returns false and must be rolled back. Converter 2 depends on it and must never
    // run. Converter 3 throws a NumberFormatException from parseInt and must be rolled back too.
    // Converter 4 is independent and must still commit.
    zip(new File(root, "tmp_basics/basic_system_2.zip"),
        "c/converter_1.jar", jar("converters.converter_1.ConverterClass", converter(1, "false", "")),
        "c/converter_2.jar", jar("converters.converter_2.ConverterClass", converter(2, "true", "1")),
        "c/converter_3.jar", jar("converters.converter_3.ConverterClass", converter(3, "Integer.parseInt(\"not a number\") > 0", "")),
        "c/converter_4.jar", jar("converters.converter_4.ConverterClass", converter(4, "true", "")),
        "update_install/update_info.txt", "extract(c/converter_1.jar,converters/converter_1.jar)\n"
            + "extract(c/converter_2.jar,converters/converter_2.jar)\n"
            + "extract(c/converter_3.jar,converters/converter_3.jar)\n"
            + "extract(c/converter_4.jar,converters/converter_4.jar)\n");
    // Started directly rather than through runUpdater, because the error dialog keeps the process
    // alive and it would never end on its own.
    Process p = start(root, "updater.Updater", "-Dupdater.root_dir=" + root.getPath(), "-DmyargsMODE=silent");
    File log = new File(root, "updater.log");
    // The error dialog is modal: the log tells when the last converter is done.
    for (int i = 0; i < 300 && p.isAlive() && !(log.exists() && read(log).contains("converter_4 commit")); i++) {
      Thread.sleep(100);
    }
    // The loop above waits at most 300 × 100 ms = 30 s, so the process is killed whether or not it
    // is still showing the dialog.
    p.destroyForcibly();
    String text = read(log);
    assertTrue(text.contains("converter_1 rollBack"));
    assertTrue(text.contains("ERROR  Updater.runConversions"));
    assertTrue(text.contains("dependencies are not ok"));
    assertFalse(text.contains("converter_2 run"));
    assertTrue(text.contains("converter_3 rollBack"));
    assertTrue(text.contains("converter_4 commit"));
  }

  @Test
  public void customizationGivesTitleFirstPageAndExtraArchives() throws Exception {
    File root = install(tmp.newFolder("install"));
    // The class file is taken out of a one-class jar so that it sits at its package path inside
    // the customization archive, next to start.htm.
    zip(new File(root, "custom/customization.zip"), "start.htm", "<html>start</html>",
        "custom_pdthinclient/code/UpdaterCustomization.class", classBytes(jar("custom_pdthinclient.code.UpdaterCustomization",
            "package custom_pdthinclient.code;\n"
                + "public class UpdaterCustomization {\n"
                + "  public String getWindowTitle() { return \"Custom Update\"; }\n"
                + "  public java.net.URL customizeDefaultHTML() { return getClass().getResource(\"/start.htm\"); }\n"
                + "  public String[] getAdditionalBasicSystemFiles() { return new String[]{\"extra_pack.zip\"}; }\n"
                + "}\n")));
    // extra_pack.zip is the name that getAdditionalBasicSystemFiles returns, so its extra.txt
    // should be unpacked into the install folder.
    zip(new File(root, "tmp_basics/extra_pack.zip"), "extra.txt", "extra");
    runUpdater(root);
    // start redirects the process output to a file named after the folder, in the folder's parent,
    // so output from the install folder lands in install.out.
    assertTrue(read(new File(root.getParentFile(), "install.out")).contains("changeWindow: Custom Update"));
    assertTrue(read(new File(root, "updater.log")).contains("defaultHTMLSite  file:///" + root.getPath() + "/update/texte/customization/start.htm"));
    assertEquals("extra", read(new File(root, "extra.txt")));
  }

  @Test
  public void clientIsStartedWithOptionsAndLaxRewritten() throws Exception {
    File root = clientInstall();
    write(root, "start_wow.lax", "lax.class.path=old.jar\nlax.other=1\n");
    // Without silent mode the client is started, and myargsLANG=en must reach it as the argument
    // /LANG=en.
    Process p = start(root, "updater.Updater", "-Dupdater.root_dir=" + root.getPath(), "-DmyargsLANG=en");
    assertTrue(p.waitFor(90, TimeUnit.SECONDS));
    assertEquals("/LANG=en\n", read(new File(root, "client.txt")));
    // The class path is rebuilt from lax.jar and the jars under libs, with backslashes and
    // semicolons. The other key is kept, and every line ends in CRLF.
    assertEquals("lax.class.path=lax.jar;libs\\a.jar;\r\nlax.other=1\r\n", read(new File(root, "start_wow.lax")));
  }

  @Test
  public void silentModeStartsNoClientAndRestartDatRunsAgain() throws Exception {
    File root = clientInstall();
    write(root, "restart.dat", "");
    runUpdater(root);
    assertFalse(new File(root, "client.txt").exists());
    assertFalse(new File(root, "restart.dat").exists());
    // Splitting on the phrase gives three pieces only when it occurs twice, so restart.dat must
    // make the updater run a second time. The file must also be gone afterwards.
    assertEquals(3, read(new File(root, "updater.log")).split("execute Update on").length);
  }

  @Test
  public void secondUpdaterDoesNothingWhileBlockedBinIsHeld() throws Exception {
    File root = install(tmp.newFolder("install"));
    zip(new File(root, "tmp_basics/basic_system_1.zip"), "a.txt", "a");
    RandomAccessFile blocked = new RandomAccessFile(new File(root, "blocked.bin"), "rw");
    // The lock is held for the whole updater run. The archive must stay unextracted while it is
    // held.
    FileLock lock = blocked.getChannel().lock();
    runUpdater(root);
    lock.release();
    blocked.close();
    assertTrue(new File(root, "tmp_basics/basic_system_1.zip").exists());
    assertFalse(new File(root, "a.txt").exists());
  }

  @Test
  public void oldDataFilesMoveToModulesAndShownTextsArePacked() throws Exception {
    File root = install(tmp.newFolder("install"));
    // Four names times three extensions make twelve files. All of them must leave data, which is
    // checked to be empty below.
    for (String name : new String[]{"SAVE_PROTOCOL_STA", "BASEPRICE_STA", "CURRENCY_STA", "SAVE_REPAIRTIMES_COST_STA"}) {
      for (String ext : new String[]{"config", "data", "blob"}) {
        write(root, "data/" + name + "." + ext, name);
      }
    }
    new File(root, "ac_diagnosis_module/data").mkdirs();
    new File(root, "faktura_module/data").mkdirs();
    // An existing text archive with old pages. After the update it must still hold them beside the
    // new ones, each placed under info/ or news/ by the page name's prefix.
    zip(new File(root, "update/texte/update_texts.zip"), "info/info_old.htm", "old", "news/news_old.htm", "old");
    zip(new File(root, "tmp_basics/basic_system_2.zip"), "update/texte/info_a.htm", "<html>A</html>",
        "update/texte/news_b.htm", "B", "update/texte/info_c.htm", "C", "update/texte/news_d.htm", "D",
        "update_install/update_info.txt", "html(update/texte/info_a.htm,update/texte/info_a.htm)\n");
    runUpdater(root);
    assertEquals("SAVE_PROTOCOL_STA", read(new File(root, "ac_diagnosis_module/data/SAVE_PROTOCOL_STA.blob")));
    assertEquals("CURRENCY_STA", read(new File(root, "faktura_module/data/CURRENCY_STA.data")));
    assertEquals("SAVE_REPAIRTIMES_COST_STA", read(new File(root, "faktura_module/data/SAVE_REPAIRTIMES_COST_STA.config")));
    assertEquals(0, new File(root, "data").list().length);
    ZipFile texts = new ZipFile(new File(root, "update/texte/update_texts.zip"));
    for (String page : new String[]{"info/info_old.htm", "news/news_old.htm", "info/info_a.htm", "news/news_b.htm", "info/info_c.htm", "news/news_d.htm"}) {
      assertTrue(page, texts.getEntry(page) != null);
    }
    texts.close();
    // Only the archive may be left in update/texte: every loose page must have been packed into
    // it.
    assertEquals("[update_texts.zip]", Arrays.toString(new File(root, "update/texte").list()));
  }

  /** The class file inside a one-class jar. */
  static byte[] classBytes(byte[] jar) throws Exception {
    // Only the first entry is read. jar writes class entries without folder entries, so for a
    // one-class jar that entry is the class.
    java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(jar));
    in.getNextEntry();
    return in.readAllBytes();
  }
}
