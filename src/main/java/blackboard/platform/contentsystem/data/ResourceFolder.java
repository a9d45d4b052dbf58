package blackboard.platform.contentsystem.data;

import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * Describes a Content System resource folder and allows to get its metadata and content.
 * 
 */
@PublicAPI
public interface ResourceFolder extends Resource
{
  /**
   * Get list of node names of children inside the folder
   * 
   * @return list of resource names
   */
  public List<String> getDirectoryListing() throws PersistenceException;

  /**
   * Get list of node names of children inside the folder
   * 
   * @param showBlackboardLearnFolders pass in <code>true</code> to include Blackboard Learn folders
   * @return list of resource names
   * @throws PersistenceException
   */
  public List<String> getDirectoryListing(boolean showBlackboardLearnFolders) throws PersistenceException;

  /** Get the quota of the folder */
  public long getDirectoryQuota() throws PersistenceException;
}
