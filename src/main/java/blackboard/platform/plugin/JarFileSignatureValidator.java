package blackboard.platform.plugin;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.IOUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarFileSignatureValidator
{
  public static IFactory<JarFileSignatureValidator> Factory = SingletonFactory.getFactory(JarFileSignatureValidator.class);

  private List<X509Certificate> _trustedCaCerts;

  /**
   * The certificate directory is read only on the first call; later calls reuse the cached trusted
   * certificates and ignore this argument.
   */
  public void verifySingleJarFile(File f, File certDirectory) throws IOException, CertificateException
  {
    // Set up the trusted certs.
    if (null == _trustedCaCerts)
    {
      setTrustedCaCerts(certDirectory);
    }

    verifySingleJarFile(f);
  }

  /**
   * Verifies a single jar file.  Verification requires that no file outside META-INF in the jar be
   * unsigned, and that every signed file carries a certificate that is trusted or has a valid issuer
   * in the set of trusted CA signers.  This method will throw a SecurityException if this jar is not
   * valid.  If the method returns normally, the jar has been successfully validated.  Any IOException
   * that occurs during reading of the jar must be treated as verification failure.
   *
   * @param f the jar file that needs to be verified.
   * @throws IOException if anything goes wrong reading the jar.
   * @throws CertificateException if the trusted certificates cannot be loaded
   */
  public void verifySingleJarFile(File f) throws IOException, CertificateException
  {
    JarFile jf = null;

    try
    {
      jf = new JarFile(f);
      verifySingleJarFile(jf);
    }
    finally
    {
      ZipUtil.Default.silentClose(jf);
    }
  }

  /**
   * Adds to the existing list rather than replacing it, so certificates already loaded remain
   * trusted.
   */
  private void setTrustedCaCerts(File certDirectory) throws CertificateException, IOException
  {
    if (null == _trustedCaCerts)
    {
      _trustedCaCerts = new ArrayList<X509Certificate>(1);
    }
    _trustedCaCerts.addAll(loadCertificates(certDirectory));
  }

  /**
   * Verifies a single JarFile.  Verification requires that no file outside META-INF in the jar be
   * unsigned, and that every signed file carries a certificate that is trusted or has a valid issuer
   * in the set of trusted CA signers.  This method will throw a SecurityException if this jar is not
   * valid.  If the method returns normally, the JarFile has been successfully validated.  Any
   * IOException that occurs during reading of the jar must be treated as verification failure.
   *
   * @param jf the JarFile that needs to be verified.
   * @throws IOException if anything goes wrong reading the jar.
   * @throws CertificateException if the trusted certificates cannot be loaded
   */
  private void verifySingleJarFile(JarFile jf) throws IOException, CertificateException
  {
    // No trusted certs loaded yet, so use the default set from the Blackboard directory
    if (null == _trustedCaCerts)
    {
      ConfigurationService configService = ConfigurationServiceFactory.getInstance();
      File bbDir = configService.getBlackboardDir();
      File certDirectory = new File(bbDir, "config/internal/certs");
      setTrustedCaCerts(certDirectory);
    }

    // A jar with no manifest cannot carry signatures.
    if (null == jf.getManifest())
    {
      throw new SecurityException(jf.getName() + " is not signed!");
    }

    List<JarEntry> entries = new ArrayList<JarEntry>();

    // By reading in the entire .jar, we confirm that all listed files are hashed correctly.
    // (We may get an exception thrown if an entry doesn't hash correctly.
    // See also: sun.security.util.SignatureFileVerifier.processImpl.)
    byte[] buffer = new byte[8192];
    // JarEntry.getCertificates returns results only after the entry has been read to the end, so
    // every entry has to be drained before the checks below.
    Enumeration<JarEntry> entryEnum = jf.entries();
    while (entryEnum.hasMoreElements())
    {
      JarEntry je = entryEnum.nextElement();
      entries.add(je);
      InputStream is = jf.getInputStream(je);
      while (-1 != is.read(buffer, 0, buffer.length))
      {
        // Don't do anything with the bytes yet. If the .jar is correctly signed,
        // reading the file will confirm that it's hashed correctly.
      }
      is.close();
    }

    // close the file so we don't hog handles
    ZipUtil.Default.silentClose(jf);

    for (JarEntry entry : entries)
    {
      // don't worry about directories
      if (entry.isDirectory())
      {
        continue;
      }

      CodeSigner[] signers = entry.getCodeSigners();

      // Unsigned entries are accepted only under META-INF, where the signature files themselves
      // live.
      if (null == signers || 0 == signers.length)
      {
        // uh oh, file not signed, this isn't valid
        if (!entry.getName().startsWith("META-INF/") || entry.getName().startsWith("META-INF/versions/"))
        {
          final String msg = "%s has unsigned class files (%s)";
          throw new SecurityException(String.format(msg, jf.getName(), entry.getName()));
        }

        // It could be one of the signature files, I guess.
      }
      else
      {
        // we have a signed file; it might have more than one pedigree certificate?
        boolean trusted = false;
        // One signer whose certificate chain leads to a trusted certificate is enough for the entry.
        for (CodeSigner signer : signers)
        {
          // once we find a trusted signer, we can quit
          if (isSignerTrusted(signer.getSignerCertPath().getCertificates()))
          {
            trusted = true;
            break;
          }
        }

        if (!trusted)
        {
          throw new SecurityException(String.format("%s is not signed by a trusted signer!", jf.getName()));
        }
      }
    }
  }

  private boolean isSignerTrusted(List<? extends Certificate> chain)
  {
    for (int i = 0; i < chain.size(); i++)
    {
      X509Certificate x509Cert = (X509Certificate)chain.get(i);
      if (isTrusted(x509Cert, _trustedCaCerts))
      {
        return true;
      }
      if (i + 1 >= chain.size())
      {
        return false;
      }
      try
      {
        x509Cert.verify(chain.get(i + 1).getPublicKey());
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return false;
  }

  private boolean isTrusted(X509Certificate cert, List<X509Certificate> trustedCaCerts)
  {
    // see if the certificate itself is a trusted certificate for the subject
    for (X509Certificate trustedCaCert : trustedCaCerts)
    {
      // Trusted directly when it matches a loaded certificate exactly.
      if (cert.getSubjectDN().equals(trustedCaCert.getSubjectDN())
          && cert.equals(trustedCaCert))
      {
        return true;
      }
    }

    // see if we can find a trusted ca that can verify the signature on the certificate
    for (X509Certificate trustedCaCert : trustedCaCerts)
    {
      // Otherwise trusted when a loaded CA with a matching subject verifies its signature.
      // Validity dates and deeper chains are not checked.
      if (cert.getIssuerDN().equals(trustedCaCert.getSubjectDN()))
      {
        // verify will return normally if it can be validated by this cert, or throw an exception
        try
        {
          cert.verify(trustedCaCert.getPublicKey());

          // if all we had to verify was the signature, then this cert is good
          return true;
        }
        catch (Exception e)
        {
          // not valid, keep trying
        }
      }
    }

    // give up and make them sign it again
    return false;
  }

  /**
   * Walks subdirectories recursively and collects only files ending in ".cer". A directory that
   * cannot be listed yields an empty list.
   */
  private List<X509Certificate> loadCertificates(File rootDirectory) throws IOException, CertificateException
  {
    List<X509Certificate> certs = new ArrayList<X509Certificate>();

    File[] files = rootDirectory.listFiles(new CertificateFileFilter());
    if (files != null)
    {
      for (File file : files)
      {
        if (file.isDirectory())
        {
          certs.addAll(loadCertificates(file));
        }
        else
        {
          certs.add(loadCertificate(file));
        }
      }
    }

    return certs;
  }

  private X509Certificate loadCertificate(File certFile) throws IOException, CertificateException
  {
    X509Certificate cert;
    InputStream inStream = null;
    try
    {
      inStream = new FileInputStream(certFile);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate)cf.generateCertificate(inStream);
    }
    finally
    {
      IOUtil.silentClose(inStream);
    }

    return cert;
  }

  private static class CertificateFileFilter implements FileFilter
  {
    public boolean accept(File pathname)
    {
      // Directories pass the filter so loadCertificates can recurse into them.
      return pathname.isDirectory()
          || pathname.isFile() && pathname.getName().endsWith(".cer");
    }
  }
}
