package blackboard.platform.contentsystem.service;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;

/**
 * An extended interface to the Web Services API of the Blackboard Content System.
 */
public interface ContentSystemServiceEx extends ContentSystemService
{
  /**
   * Get ContentSystem hook manager implementation for bookmark related classes.
   * 
   * @return A BookmarkManager object
   */
  BookmarkManager getBookmarkManager();

  /**
   * Get ContentSystem hook manager implementation for resourcelink related classes.
   * 
   * @return A ResourceLinkManager object
   */
  ResourceLinkManager getResourceLinkManager();

  /**
   * Get ContentSystem hook manager implementation for Document related classes.
   * 
   * @return A DocumentManagerEx object
   */
  DocumentManagerEx getDocumentManagerEx();

  /**
   * Get ContentSystem hook manager implementation for Security related classes.
   * 
   * @return A SecurityManagerEx object
   */
  SecurityManagerEx getSecurityManagerEx();

  /**
   * Get ContentSystem hook manager implementation for artifact Document related classes.
   *
   * @return An ArtifactDocumentManager object
   */
  ArtifactDocumentManager getArtifactDocumentManager();

  /**
   * Get ContentSystem hook manager implementation for metadata related classes.
   *
   * @return A MetadataManager object
   */
  MetadataManager getMetadataManager();

  /**
   * Get ContentSystem hook manager implementation for private Document related classes.
   *
   * @return A PrivateDocumentManager object
   */
  PrivateDocumentManager getPrivateDocumentManager();

  /**
   * Get ContentSystem hook manager implementation for branding Document related classes.
   *
   * @return A BrandingDocumentManager object
   */
  BrandingDocumentManager getBrandingDocumentManager();

  /**
   * Get ContentSystem hook manager implementation for Navigation related classes.
   *
   * @return A NavigationManager object
   */
  NavigationManager getNavigationManager();

  /**
   * Confirm CS is enabled or not in Config Settings
   * 
   * @return true if Content System is enabled
   */
  boolean isContentSystemEnabled();

  /**
   * Confirm CS Collection View is enabled
   * 
   * @return true if Content Collection visible in UI
   */
  boolean isContentCollectionViewEnabled();

  /**
   * Confirm File Manager available to user
   * 
   * @return true if the File Manager is available to the user
   */
  boolean isFileManagerAvailableToUser();

  /**
   * Confirm that the file resources for the Artifacts in the current context can be saved to CS.
   *
   * @return true if the current context for an Artifact can save to CS.
   *
   */
  boolean canSaveArtifactFiles();

  /**
   * Commits any ContentSystem crud operations that have been performed in the current transaction
   *
   * @throws PersistenceException if anytype of error occurs while committing the transaction
   */
  void commitTransaction() throws PersistenceException;

  /**
   * Rolls back the current ContentSystem transaction.
   */
  void rollbackTransaction();

  /**
   * Set the ContentSystem Enabled or Disabled
   * 
   * @param enabled - true if storing to be enabled
   * @throws PersistenceException
   * @throws ValidationException
   */
  void setContentSystemEnabled(boolean enabled) throws PersistenceException, ValidationException;

  /**
   * Check if the input path refer to the ContentSystem (CS)
   *
   * @param path to be checked
   * @return true if the input path refer to CS URL, false otherwise
   */
  boolean isContentSystemPath(String path);

  /**
   * 
   * @param fileName
   * @return the MIME type for a given filename.
   */
  String getMimeType(String fileName);
}
