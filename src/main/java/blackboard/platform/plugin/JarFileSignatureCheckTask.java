/*
 * Ant task that fails the build unless a jar is signed by certificates trusted from a given
 * directory. Ant sets the attributes through the setters, then execute checks that both the jar
 * and the certificate directory exist and passes them to JarFileSignatureValidator. Certificate
 * and security failures become a BuildException with signing instructions, and read failures
 * become a BuildException wrapping the cause.
 */
package blackboard.platform.plugin;

import blackboard.util.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An Ant task used to determine if a jar file has been validly signed.
 */
public class JarFileSignatureCheckTask extends Task
{
  private File _certDirectory = null;
  private File _jarFile = null;
  private boolean _quiet = true;

  public JarFileSignatureCheckTask()
  {
    super();
  }

  public void setJarFile(String jarFile)
  {
    _jarFile = new File(jarFile);
  }

  /**
   * The Boolean is unboxed here, so a null value throws NullPointerException. With quiet false,
   * each successful check is logged.
   */
  public void setQuiet(Boolean quiet)
  {
    _quiet = quiet;
  }

  public void setCertDirectory(String certDirectory)
  {
    _certDirectory = new File(certDirectory);
  }

  @Override
  public void execute() throws BuildException
  {
    checkConfiguration();

    String unsignedMsg = "File is not signed; please use \"build sign-library\", "
        + "\"build sign-applet\", or \"build sign-b2\" to sign it:" + PlatformUtil.EOL() + "- " + _jarFile;

    try
    {
      // The validator loads the directory only while it holds no trusted certificates, so on an
      // instance that has already been used, the directory given here is ignored.
      JarFileSignatureValidator.Factory.getInstance().verifySingleJarFile(_jarFile, _certDirectory);

      // no exception thrown so it's signed correctly
      if (!_quiet)
      {
        log("Validly signed jar: " + _jarFile);
      }
    }
    catch (CertificateException | SecurityException e)
    {
      log(e, Project.MSG_ERR);
      throw new BuildException(unsignedMsg);
    }
    catch (IOException e)
    {
      log(e, Project.MSG_ERR);
      throw new BuildException("Error checking certificate for " + _jarFile, e);
    }
  }

  protected void checkConfiguration() throws BuildException
  {
    // A missing attribute and a path that does not exist fail the same way; the message shows the
    // path, or "null" when the attribute was never set.
    if (null == _jarFile || !_jarFile.exists())
    {
      throw new BuildException("No valid jar file specified (" + _jarFile + ")");
    }

    if (null == _certDirectory || !_certDirectory.exists())
    {
      throw new BuildException("No valid certificate specified (" + _certDirectory + ")");
    }
  }
}
