package blackboard.platform.filesystem.manager;

import blackboard.base.FormattedText;
import blackboard.platform.filesystem.CoreWysiwygText;
import blackboard.platform.filesystem.Location;
import blackboard.platform.security.authentication.BbSecurityException;

/**
 * Handles embedded file links in wysiwyg text and the encryption and signing of file paths and
 * URLs.
 */
public interface BaseFileUsageManager
{
   
  /**
    * Processes the raw wysiwyg text for embedded links to local file resources and
    * returns a wrapper object holding the formatted text and the embedded url
    * processing status.
    * 
    * @param rawText The raw unformatted text, which may contain embedded local file links
    * @param ft The formatted text
    * @param loc The location/area this text belongs to
    * @param allowFileSaving Whether file records should be saved
    * @return A wrapper object holding the formatted text and the embedded status processing.
    */
  public CoreWysiwygText processEmbeddedLinks(String rawText, FormattedText ft,
                                              Location loc, boolean allowFileSaving);

  /**
    * Decrypts an encrypted path.
    * 
    * @param encryptedPath The encrypted path
    * @return Unencrypted path
    * @throws BbSecurityException
    *           if path cannot be decrypted
    */
  public String decryptPath(String encryptedPath) throws BbSecurityException;
  
  /**
    * Encrypts a path.
    */
  public String encryptPath(String path);
  
  /**
    * Digitally signs and appropriately URL-encodes the provided locally-relative URL,
    * suitable for use in HTTP request URL strings.
    * 
    * @param localUrl A locally-relative URL
    * @return      URL-encoded URL string with embedded signature
    */
  public String signUrl(String localUrl) throws BbSecurityException;

  /**
    * Digitally signs and appropriately URL-encodes the provided locally-relative URL,
    * suitable for use in HTTP request URL strings.
    * 
    * @param localUrl A locally-relative URL
    * @param validTimeSeconds Number of seconds that this signature should be valid for
    * @return      URL-encoded URL string with embedded signature
    */
  public String signUrl(String localUrl, int validTimeSeconds) throws BbSecurityException;

  /**
   * Reports whether the given local URL already carries a signature.
   */
  public boolean isUrlSigned(String localUrl);

  /**
   * Throws when the signature on the URL is missing or does not verify.
   */
  public void verifyUrlSignature(String localUrl) throws BbSecurityException;
  

}
