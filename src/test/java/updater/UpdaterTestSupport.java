package updater;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Helpers for the tests that run the updater as a user does: install folders, archives, plug-in
 * jars compiled from a few lines of source, the updater started as a subprocess, and the search
 * through a window's components.
 */
public class UpdaterTestSupport {

  /** A new install folder with the settings from dist/. */
  public static File install(File root) throws IOException {
    root.mkdirs();
    Files.copy(new File(System.getProperty("basedir"), "dist/updater.properties").toPath(), new File(root, "updater.properties").toPath());
    return root;
  }

  /**
   * Writes a zip of name/content pairs; a content is a String or a byte[]. Each folder gets its
   * own entry first, as zip tools write them.
   */
  public static File zip(File zip, Object... entries) throws IOException {
    zip.getParentFile().mkdirs();
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    java.util.Set<String> dirs = new java.util.HashSet<String>();
    for (int i = 0; i < entries.length; i += 2) {
      String name = (String) entries[i];
      for (int slash = name.indexOf('/'); slash != -1; slash = name.indexOf('/', slash + 1)) {
        if (dirs.add(name.substring(0, slash + 1)) && !name.startsWith("..")) {
          zos.putNextEntry(new ZipEntry(name.substring(0, slash + 1)));
          zos.closeEntry();
        }
      }
      zos.putNextEntry(new ZipEntry((String) entries[i]));
      Object content = entries[i + 1];
      zos.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
      zos.closeEntry();
    }
    zos.close();
    return zip;
  }

  /** Compiles the given class sources against the project's classes and returns them as a jar. */
  public static byte[] jar(String... namesAndSources) throws IOException {
    File dir = Files.createTempDirectory("plugin").toFile();
    String[] args = new String[namesAndSources.length / 2 + 4];
    args[0] = "-cp";
    args[1] = System.getProperty("java.class.path");
    args[2] = "-d";
    args[3] = dir.getPath();
    for (int i = 0; i < namesAndSources.length; i += 2) {
      File src = new File(dir, namesAndSources[i].replace('.', '/') + ".java");
      src.getParentFile().mkdirs();
      Files.write(src.toPath(), namesAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
      args[4 + i / 2] = src.getPath();
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
      throw new IOException("plug-in source does not compile");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(bytes);
    for (int i = 0; i < namesAndSources.length; i += 2) {
      String name = namesAndSources[i].replace('.', '/') + ".class";
      zos.putNextEntry(new ZipEntry(name));
      zos.write(Files.readAllBytes(new File(dir, name).toPath()));
      zos.closeEntry();
    }
    zos.close();
    return bytes.toByteArray();
  }

  /** Starts a program of this project in the given folder and returns the process. */
  public static Process start(File dir, String mainClass, String... props) throws IOException {
    String[] cmd = new String[props.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    System.arraycopy(props, 0, cmd, 1, props.length);
    cmd[props.length + 1] = "-cp";
    cmd[props.length + 2] = System.getProperty("java.class.path");
    cmd[props.length + 3] = mainClass;
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir.getParentFile(), dir.getName() + ".out")).start();
  }

  /** Runs the updater silently in the install folder, as a user does, and waits for its end. */
  public static void runUpdater(File root, String... props) throws Exception {
    String[] all = new String[props.length + 2];
    all[0] = "-Dupdater.root_dir=" + root.getPath();
    all[1] = "-DmyargsMODE=silent";
    System.arraycopy(props, 0, all, 2, props.length);
    Process p = start(root, "updater.Updater", all);
    if (!p.waitFor(90, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("updater did not end");
    }
  }

  public static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  public static Properties properties(File f) throws IOException {
    Properties p = new Properties();
    FileInputStream in = new FileInputStream(f);
    p.load(in);
    in.close();
    return p;
  }

  /** The components of the given type inside c, in the order a search through its children meets them. */
  public static <T> List<T> components(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      } else if (child instanceof Container) {
        found.addAll(components((Container) child, type));
      }
    }
    return found;
  }
}
