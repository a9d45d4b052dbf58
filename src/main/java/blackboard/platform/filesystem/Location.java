package blackboard.platform.filesystem;

import blackboard.data.Identifiable;

/**
 *
 * This interface describes methods that must be implemented by anyone wishing to store an image.
 */

public interface Location
{
  
  /**
   * Container is used where the storage location is determined by the current course context.
   * @return string
   */
  String getEmbeddedFileDirectory();
  
  /**
   * endcryptedContainer is used where the storage location is determined by the current course context.
   * Encryoted container is used when the BbFile data object never gets to store into the database.
   * @return string
   */
  String getEncryptedEmbeddedFileDirectory();

  /**
   * Full location to store a standalone file (instead of as embedded in the HTML of content or announcement).
   * @return string
   */
  String getStandaloneFileAttachmentDirectory();

  /**
   * used to return the location and where the image stored
   * @param data
   * @return string
   */
  String getPrincipalId(Identifiable data);

  /**
   * Principal Id is used where the storage location is determined by the type to be stored.
   * @return string
   */
  String getPrincipalId();

  /**
   * @param name
   */
  void setTextboxName(String name);

  /**
   * @param multipartRequest
   */
  void setMultipartRequest(MultipartRequest multipartRequest);

  /**
   * @return Flag used to save the file as artifact
   */
  boolean getSaveAsArtifact();

  /**
   * @return the location at which the artifacts should be saved
   */
  String getSaveAsArtifactLocation();

  /**
   * @return the base CS location path for local files embedded in a CS LOB.
   */
  String getCSLocationForEmbeddedLocalFiles();

  /**
   * @return whether XythosFacade private location should be used to save images in html editor
   */
  boolean getUsesPrivateDocumentsForEmbeddedFiles();

  /**
   * @return whether CS location should be used to save private documents
   */
  boolean useCSLocationForPrivateDocuments();

  /**
   * @return whether the mathml images should be stored to a the MathML_images directory
   */
  boolean useMathImageDir();

  /**
   * @param fileLocation
   * @param webLocation
   * @return whether this particular fileLoocation is added to the location.
   */
  boolean hasSameFileAndWebLoc(String fileLocation, String webLocation);
}
