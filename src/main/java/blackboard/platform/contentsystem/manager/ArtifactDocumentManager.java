package blackboard.platform.contentsystem.manager;

import blackboard.platform.contentsystem.data.SimpleCSItem;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.filesystem.FileSystemException;

import java.util.List;

/**
 * <p>
 * Interface for artifact document manager. Does not extend
 * <code>IDocumentManager</code>.
 * </p>
 */
public interface ArtifactDocumentManager
{
  /**
   * Feature switch callers can check before using the artifact methods below.
   */
  public boolean isContentArtifactEnabled();

  /**
   * Separate switch for artifact discovery, independent of the general artifact switch above.
   */
  public boolean isContentArtifactDiscoveryEnabled();

  /**
   * Gets file text.
   *
   * @param contentId
   * @param isPublic
   * @return String
   * @throws FileSystemException
   */
  public String getArtifactTextForLearningObject(String contentId, boolean isPublic) throws FileSystemException;

  /**
   * Gets Artifact File.
   *
   * @param contentId
   * @param isPublic
   * @param encoding
   * @return ArtifactFile
   * @throws FileSystemException
   */
  public ArtifactFile getArtifactContentForLearningObject(String contentId, boolean isPublic, String encoding)
      throws FileSystemException;

  /**
   * Gets stored text.
   * 
   * @param contentId
   * @param isPublic
   * 
   * @return String
   */
  public String getContentForLearningObject(String contentId, boolean isPublic) throws FileSystemException;

  /**
   * Checks content object to determine where the file is stored.
   *
   * @param contentId
   * @return -> file or artifact
   */
  public boolean getIsStoredAsArtifact(String contentId);

  /**
   * Populates File Artifact Wrapper
   *
   * @param contentId
   * @param title
   * @param fileNameOriginal
   * @param fileNameEncoded
   * @param overwrite
   * @param statusData
   * @return
   */
  public ArtifactFile populateArtifactFile(String contentId, String title, String fileNameOriginal,
      String fileNameEncoded, boolean overwrite, String statusData);

  /**
   * Saves artifact to file system for use with other tools that are attempting to save artifacts.
   *
   * @param artifactFile
   * @return
   * @throws FileSystemException
   */
  public String saveArtifactForTools(ArtifactFile artifactFile) throws FileSystemException;

  /**
   * Saves artifact to file system for use with other tools that are attempting to save artifacts.
   *
   * @param contentId
   * @param fileName
   * @param title
   * @param text
   * @param overwriteFileIfExists
   * @param statusData
   * @return contentId
   * @throws FileSystemException
   */
  public String saveArtifactForTools(String contentId, String fileName, String title, String text,
      boolean overwriteFileIfExists, String statusData) throws FileSystemException;

  /**
   * Returns list of artifact objects based on artifact type.
   *
   * @param artifactType
   * @return
   * @throws Exception
   */
  public List<SimpleCSItem> getContentArtifactsByType(String artifactType) throws Exception;

  /**
   * Returns artifact file object by id. If isFormatted is set to true, formats the content if the artifact object is of
   * type Lesson Plan.
   *
   * @param contentId
   * @param isFormatted
   * @return
   */
  public ArtifactFile getFormattedArtifactById(String contentId, boolean isFormatted) throws FileSystemException;
    

  /**
  * Returns the file content from the Content System Data
  *
  * @param resourceId
  * @return
   * @throws FileSystemException
  */
  public String getResolvedFileContent(final String resourceId)
     throws FileSystemException;

  /**
   * Returns the file content from the Content System Data
   *
   * @param version
   * @param resourceId
   * @return
   * @throws FileSystemException
   */
  public String getResolvedFileContent(final String resourceId, final String version)
      throws FileSystemException;
  
  /**
   * Returns the file content from the Content System Metadata Attribute Items
   *
   * @param resourceId
   * @return
   * @throws FileSystemException
   */
  public String getMetadataAttributesContent(final String resourceId)
      throws FileSystemException;
}
