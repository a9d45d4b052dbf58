package blackboard.util;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarUtil {
  private static final int FILE_BUFFER_LENGTH = 1024 * 10;

  /**
   * Overwrites an existing archive and keeps the input file.
   */
  public static void jar(File jarFile, File fileToJar) throws IOException {
    jar(jarFile, fileToJar, true);
  }

  public static void jar(File jarFile, File fileToJar, boolean bOverWrite)
      throws IOException {
    jar(jarFile, fileToJar, bOverWrite, false);
  }

  public static void jar(File jarFile, File fileToJar, boolean bOverWrite,
      boolean bClean) throws IOException {
    // get bundle manager
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    // Loaded first because every error below uses a localized message.
    BbResourceBundle bundle = bundleMgr.getBundle("java_utils");

    // check if the jar file exists
    if (jarFile.exists()) {
      // if the caller does not want to over-write, throw an exception
      if (!bOverWrite) {
        // Refuses before anything on disk is touched.
        throw new IOException(bundle.getString("jar.error.exists",
            new String[] { jarFile.getAbsolutePath() }));
      }

      // over-write the existing file
      FileUtilEx.deleteFile(jarFile);
    }
    // create the jar file
    try {
      FileUtil.createNewFile(jarFile, false);
    } catch (IOException e) {
      throw new IOException(bundle.getString("jar.error.archive",
          new String[] { jarFile.getAbsolutePath() }));
    }

    JarOutputStream jos = null;
    try {
      // create the manifest
      Manifest manifest = new Manifest();

      // add the default attribute
      Attributes attributes = manifest.getMainAttributes();
      attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      attributes.put(new Attributes.Name("Created-By"), "1.0 (Bb)");

      // create the jar output stream
      jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(
          jarFile)), manifest);

      // jar the files relative to the base directory
      File baseFile = null;
      // For a directory, entry names are relative to the directory itself, so its own name is not
      // a prefix.
      if (fileToJar.isDirectory()) {
        baseFile = fileToJar;
        jarDirectory(baseFile, fileToJar, jos);
      } else {
        // we get the parent directory here so that
        // this file will NOT end up at the root of
        // the jar; otherwise, this file will be named
        // /FILENAME_HERE
        baseFile = fileToJar.getParentFile();
        // For a single file, the entry name is just the file name.
        jarFile(baseFile, fileToJar, jos);
      }
    } finally {
      // close the jar output stream
      if (null != jos) {
        // flush the jar output stream
        jos.flush();
        // Closing in finally leaves a partial archive on disk if writing failed.
        jos.close();
      }
    }

    // check if we should delete the file now that it is jarred
    if (bClean) {
      // use the file utility to delete the input file
      FileUtil.delete(fileToJar);
    }
  }

  /**
   * Recursive call to get the files under the directory.
   *
   * @param fileBase
   *          base directory
   * @param fileDir
   *          recursive directory
   * @param jos
   *          jar output stream
   * @throws IOException
   */
  private static void jarDirectory(File fileBase, File fileDir,
      JarOutputStream jos) throws IOException {
    // Walks the tree depth-first and writes entries relative to fileBase.
    File fileTemp = null;

    // get the file under the directory
    String[] fileList = fileDir.list();

    // check if we have files
    if (fileList.length > 0) {
      // for each file
      for (String element : fileList) {
        // create the temp file
        fileTemp = new File(fileDir, element);

        // check if the file is a directory
        if (fileTemp.isDirectory()) {
          // call the recursive method
          jarDirectory(fileBase, fileTemp, jos);
        } else {
          // save off the current file to the jar file
          jarFile(fileBase, fileTemp, jos);
        }
      }
    } else {
      // we have an empty directory so make sure we create the
      // directory name in the JAR file or we may lose data!

      // get the relative path
      String strName = FileUtil.getRelativePathName(fileBase, fileDir) + "/";
      // The trailing "/" marks a directory entry so the empty directory survives extraction.
      JarEntry jarEntry = new JarEntry(strName);

      // write out an empty entry
      jos.putNextEntry(jarEntry);
      jos.closeEntry();
    }
  }

  private static void jarFile(File fileBase, File fileToJar,
      JarOutputStream jos) throws IOException {
    // resolve the path name
    String strName = FileUtil.getRelativePathName(fileBase, fileToJar);
    // Jar entry names use '/' whatever the platform separator is.
    if (strName.indexOf("\\") > 0) {
      strName = strName.replace('\\', '/');
    }
    JarEntry jarEntry = new JarEntry(strName);

    // set input file stream
    jos.putNextEntry(jarEntry);

    FileInputStream fis = null;
    try {
      // open the input stream
      fis = new FileInputStream(fileToJar);
      // Copies in 10240-byte chunks.
      IOUtil.writeInputStreamToOutputStream(fis, jos, FILE_BUFFER_LENGTH);

      // The entry is closed only after a complete copy.
      jos.closeEntry();
    } finally {
      // close the input stream
      if (null != fis) {
        fis.close();
      }
    }
  }

  /**
   * On any failure the error is logged and an empty list is returned.
   */
  public static List<String> getClassNamesInPackage(String jarName,
      String packageName) {
    List<String> classes = new ArrayList<String>(); // This ArrayList will store
    // the .class
    // information
    InputStream iStream = null;
    try {
      iStream = new FileInputStream(jarName);

      classes = getClassNamesInPackage(iStream, packageName);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logDebug("cannot enumerate names", e);
      e.printStackTrace();
    } finally {
      IOUtil.silentClose(iStream);
    }
    return classes; // This ArrayList will be returned with the .class
    // information
  }

  /**
   * Matches by path prefix, so subpackages are included. Names keep the suffix, so "a/b/C.class"
   * gives "a.b.C.class".
   */
  public static List<String> getClassNamesInPackage(InputStream iStream,
      String packageName) {
    ArrayList<String> classes = new ArrayList<String>(); // This ArrayList will
    // store the .class
    // information

    packageName = packageName.replaceAll("\\.", "/");
    try {
      JarInputStream jarFile = new JarInputStream(iStream);
      JarEntry jarEntry;

      while (true) {
        jarEntry = jarFile.getNextJarEntry();
        if (jarEntry == null) {
          break;
        }
        if (jarEntry.getName().startsWith(packageName)
            && jarEntry.getName().endsWith(".class")) {
          classes.add(jarEntry.getName().replaceAll("/", "\\."));
        }
      }
    } catch (Exception e) {
      // Names collected before a read error are still returned.
      e.printStackTrace();
    }

    return classes;
  }
}
