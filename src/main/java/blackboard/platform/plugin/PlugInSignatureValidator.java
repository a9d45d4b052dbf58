package blackboard.platform.plugin;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtilEx;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Determines whether a plugin is signed.
 *
 */
public class PlugInSignatureValidator
{
  /**
   * If the plugin signature hasn't already been checked, checks whether there's a valid bb signature,
   * and updates the plugin signature flag in the plugin database.
   * If there's been an exception, we assume the plugin is unsigned
   * @param pluginMgr
   * @param plugIn
   * @param vi
   * @return whether or not a plugin is trusted
   */
  public boolean validate(final PlugInManager pluginMgr, final PlugIn plugIn, final VirtualInstallation vi)
  {
    // Null means the signature has never been checked. A stored true or false is returned without
    // checking again.
    Boolean signed = plugIn.isSigned();
    if (null != signed)
    {
      return signed;
    }
    else
    {
      try
      {
        // check the signature and persist the result to the DB
        signed = checkSignature(pluginMgr, plugIn, vi);
        // The result is persisted so later calls take the fast path above. If persisting fails,
        // the catch below treats the plug-in as unsigned even though the check itself passed.
        plugIn.setSigned(signed);
        PlugInDbPersister.Default.getInstance().persist(plugIn);

        return signed;
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logError("Couldn't check whether plugin is signed", e);
        // Any failure counts as unsigned, so an error can never grant trust.
        return false;
      }
    }
  }


  /**
   * For this to return true, three criteria must be met:
   *  1. there must be a valid bb signature on the jar file
   *  2. there must be a bb-manifest in the webapp folder
   *  3. the bb-manifest in the webapp folder must be identical to 
   *     the bb-manifest in the war.
   * @param pluginMgr
   * @param plugIn
   * @param vi
   * @return
   * @throws IOException
   */
  private boolean checkSignature(final PlugInManager pluginMgr, final PlugIn plugIn, final VirtualInstallation vi) throws IOException
  {
    // The three checks run cheapest first and stop at the first failure.
    File warFile = pluginMgr.getWarFile(plugIn, vi);

    if(!warFile.exists())
    {
      return false;
    }
    
    if(!warIsSigned(warFile))
    {
      return false;
    }

    if(!manifestIsUntouched(plugIn, vi, pluginMgr, warFile))
    {
      return false;
    }

    return true;
  }


  /**
   * Return true if the war contains a blackboard signature
   * @param warFile
   * @return
   */
  private boolean warIsSigned(File warFile)
  {
    try
    {
      // Any exception from verification is treated as "not signed".
      JarFileSignatureValidator.Factory.getInstance().verifySingleJarFile(warFile);
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }

  /**
   * Return true if the bb-manifest in the webapp folder is identical to
   * the bb-manifest in the war.
   * @param plugIn
   * @param vi
   * @param pluginMgr
   * @param warFile
   * @return
   * @throws IOException
   */
  private boolean manifestIsUntouched(final PlugIn plugIn, final VirtualInstallation vi, PlugInManager pluginMgr, File warFile)
          throws IOException
  {
    File extractedBbManifest = new File(pluginMgr.getWebAppLocation(plugIn, vi), "WEB-INF/bb-manifest.xml");
    JarFile jar = null;

    try
    {
      jar = new JarFile(warFile);
      ZipEntry entry = jar.getEntry("WEB-INF/bb-manifest.xml");

      // If either copy of the manifest is missing, the check fails.
      if(extractedBbManifest.exists() && entry != null)
      {
        String manifest = readExtractedManifest(extractedBbManifest);
        String signedManifest = FileUtilEx.readWholeString(new InputStreamReader(jar.getInputStream(entry)));

        return compareManifests(manifest, signedManifest);
      }
      else
      {
        return false;
      }
    }
    finally
    {
      // The jar is closed on every path, including when a read throws.
      ZipUtil.Default.silentClose(jar);
    }
  }


  /**
   * Return true if the two arguments match.
   * @param manifest1
   * @param manifest2
   * @return
   */
  private boolean compareManifests(String manifest1, String manifest2)
  {
    // An exact match is tried first. The fallback ignores line endings, so for example "a\r\nb"
    // matches "a\nb". Because it strips every CR and LF, it also treats "ab" as equal to "a\nb".
    if(manifest1.equals(manifest2))
    {
      return true;
    }

    // take out the CRLF
    manifest1 = manifest1.replaceAll("[\r\n]", "");
    manifest2 = manifest2.replaceAll("[\r\n]", "");

    return manifest1.equals(manifest2);
  }

  /**
   * Read extracted bb-manifest into a String.
   * @param extractedBbManifest
   * @return
   * @throws java.io.FileNotFoundException
   * @throws IOException
   */
  private String readExtractedManifest(File extractedBbManifest)
          throws FileNotFoundException, IOException
  {
    // The file is read with the platform default charset, while the copy inside the war goes
    // through an InputStreamReader with no charset given.
    FileReader reader = new FileReader(extractedBbManifest);
    try
    {
      return FileUtilEx.readWholeString(reader);
    }
    finally
    {
      reader.close();
    }
  }

}
