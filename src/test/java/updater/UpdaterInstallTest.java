/*
 * Installs archives placed in tmp_basics and tmp_modules by running the updater on a fresh
 * temporary install, then checks the files, properties and versions.dat. update_info.txt inside an
 * archive carries instructions that are run in order. Custom code is compiled into a jar inside
 * the archive and reports back through a property file. Other checks cover entries that would land
 * outside the target, and choosing between two targets.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static updater.UpdaterTestSupport.*;

import java.io.File;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Installing archives, following update_info.txt and running custom code. */
public class UpdaterInstallTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The compiled class joins part.zip into whole.zip through the updater interface and stores
   * join's result as "joined" in custom.properties, so a test can see that the code ran.
   */
  static final String CUSTOM_CODE = "public class CustomCode implements updater.UpdateStartInterface {\n"
      + "  public void startCustomCode(updater.UpdaterInterface u) throws updater.UpdateException {\n"
      + "    String r = System.getProperty(\"updater.root_dir\");\n"
      + "    u.addProperty(r + \"/custom.properties\", \"joined\", \"\" + u.join(r + \"/part.zip\", r + \"/whole.zip\"));\n"
      + "  }\n"
      + "}\n";

  File root() throws Exception {
    return install(tmp.newFolder("install"));
  }

  @Test
  public void plainArchivesAreExtractedIntoRootAndModuleFolderAndDeleted() throws Exception {
    File root = root();
    // Basic archives extract into the root, and module archives into a folder named after the
    // archive.
    zip(new File(root, "tmp_basics/basic_system_1.zip"), "bin/a.txt", "a");
    zip(new File(root, "tmp_modules/foo_module.zip"), "data/b.txt", "b");
    runUpdater(root);
    assertEquals("a", read(new File(root, "bin/a.txt")));
    assertEquals("b", read(new File(root, "foo_module/data/b.txt")));
    assertFalse(new File(root, "tmp_basics/basic_system_1.zip").exists());
    assertFalse(new File(root, "tmp_modules/foo_module.zip").exists());
  }

  @Test
  public void instructionsAreFollowedAndVersionsRecorded() throws Exception {
    File root = root();
    write(root, "old.txt", "old");
    write(root, "keep.txt", "keep-old");
    write(root, "conf/app.properties", "oldkey=1\ngone=2\n");
    zip(new File(root, "whole.zip"), "w.txt", "w");
    // part.zip is built outside the install and its bytes are embedded, so the archive carries a
    // zip to join later.
    byte[] part = java.nio.file.Files.readAllBytes(zip(tmp.newFile("part.zip"), "p.txt", "p").toPath());
    // Each instruction line names an action and its comma-separated arguments; paths starting
    // files/ are inside the archive, the others are relative to the root.
    zip(new File(root, "tmp_basics/basic_system_2.zip"),
        "files/new.txt", "new", "files/keep.txt", "keep-new", "files/part.zip", part,
        "update_install/update_info.txt", "extract(files/new.txt,new.txt)\n"
            + "extract_ifnotexisting(files/keep.txt,keep.txt)\n"
            + "extract_ifnotexisting(files/keep.txt,keep2.txt)\n"
            + "copy(new.txt,copy_of_new.txt)\n"
            + "delete(basic_system/old.txt)\n"
            + "extract(files/part.zip,part.zip)\n"
            + "join(part.zip,whole.zip)\n"
            + "addproperty(conf/app.properties,added,yes)\n"
            + "changeproperty(conf/app.properties,oldkey,changed)\n"
            + "removeproperty(conf/app.properties,gone)\n"
            + "version(2)\n");
    // A module archive may hold only instructions; version(5) is recorded under the module's name.
    zip(new File(root, "tmp_modules/foo_module.zip"), "update_install/update_info.txt", "version(5)\n");
    runUpdater(root);
    assertEquals("new", read(new File(root, "new.txt")));
    // extract_ifnotexisting keeps the existing keep.txt but creates the absent keep2.txt.
    assertEquals("keep-old", read(new File(root, "keep.txt")));
    assertEquals("keep-new", read(new File(root, "keep2.txt")));
    assertEquals("new", read(new File(root, "copy_of_new.txt")));
    // delete is given basic_system/old.txt and removes old.txt in the root.
    assertFalse(new File(root, "old.txt").exists());
    // After join, part.zip is gone and whole.zip holds the entries of both archives.
    assertFalse(new File(root, "part.zip").exists());
    ZipFile whole = new ZipFile(new File(root, "whole.zip"));
    assertTrue(whole.getEntry("w.txt") != null && whole.getEntry("p.txt") != null);
    whole.close();
    Properties app = properties(new File(root, "conf/app.properties"));
    assertEquals("yes", app.getProperty("added"));
    assertEquals("changed", app.getProperty("oldkey"));
    assertNull(app.getProperty("gone"));
    // versions.dat uses the archive name basic_system_2 for the basic archive and foo_module for
    // the module.
    Properties versions = properties(new File(root, "versions.dat"));
    assertEquals("2", versions.getProperty("basic_system_2"));
    assertEquals("5", versions.getProperty("foo_module"));
  }

  /** Writes the archive with the custom code, and the files that the custom code joins. */
  static void customCodeArchive(File root, String archive, String updateInfo) throws Exception {
    write(root, "custom.properties", "");
    zip(new File(root, "part.zip"), "p.txt", "p");
    zip(new File(root, "whole.zip"), "w.txt", "w");
    // The archive holds only the jar and the instructions; custom.properties and both zips are
    // placed in the root beforehand.
    zip(new File(root, archive), "custom/c.jar", jar("CustomCode", CUSTOM_CODE), "update_install/update_info.txt", updateInfo);
  }

  @Test
  public void customCodeRunsThroughTheUpdaterInterface() throws Exception {
    File root = root();
    customCodeArchive(root, "tmp_basics/basic_system_2.zip", "execute(custom/c.jar,CustomCode)\n");
    runUpdater(root);
    assertEquals("true", properties(new File(root, "custom.properties")).getProperty("joined"));
    // The jar is used from the archive and is not left in the root.
    assertFalse(new File(root, "c.jar").exists());
  }

  @Test
  public void executeCustomCodeRunsOnlyAfterAnOlderRecordedVersion() throws Exception {
    // Version 4 recorded: the code runs for version 5. Nothing recorded: it must not run, yet
    // version 5 is still recorded.
    for (String recorded : new String[]{"foo_module=4", ""}) {
      File root = install(tmp.newFolder());
      write(root, "versions.dat", recorded);
      customCodeArchive(root, "tmp_modules/foo_module.zip", "executecustomcode(custom/c.jar,CustomCode,5,1)\nversion(5)\n");
      runUpdater(root);
      // The recorded value is the failure message, naming which case failed.
      assertEquals(recorded, recorded.isEmpty() ? null : "true",
          properties(new File(root, "custom.properties")).getProperty("joined"));
      assertEquals("5", properties(new File(root, "versions.dat")).getProperty("foo_module"));
    }
  }

  @Test
  public void entryOutsideTheTargetIsRefused() throws Exception {
    File root = root();
    // ../evil.txt would land beside the install; it must be refused and logged, without stopping
    // the updater.
    zip(new File(root, "tmp_basics/basic_system_1.zip"), "../evil.txt", "evil", "ok.txt", "ok");
    runUpdater(root);
    assertFalse(new File(root.getParentFile(), "evil.txt").exists());
    assertTrue(read(new File(root, "updater.log")).contains("entry outside of target directory"));
  }

  @Test
  public void extractOnlyIfExistingChoosesSecondTargetWhenItExists() throws Exception {
    File root = root();
    write(root, "second/a.txt", "old");
    // extract_onlyifexisting writes to the second target when it exists, otherwise to the first.
    zip(new File(root, "tmp_basics/basic_system_2.zip"), "files/o.txt", "new",
        "update_install/update_info.txt", "extract_onlyifexisting(files/o.txt,first/a.txt,second/a.txt)\n"
            + "extract_onlyifexisting(files/o.txt,first/b.txt,second/b.txt)\n");
    runUpdater(root);
    assertEquals("new", read(new File(root, "second/a.txt")));
    assertFalse(new File(root, "first/a.txt").exists());
    assertEquals("new", read(new File(root, "first/b.txt")));
    assertFalse(new File(root, "second/b.txt").exists());
  }

  /**
   * Parent folders are created first; the content is written in the platform's default charset.
   */
  static void write(File root, String name, String content) throws Exception {
    File f = new File(root, name);
    f.getParentFile().mkdirs();
    java.nio.file.Files.write(f.toPath(), content.getBytes());
  }
}
