package blackboard.platform.deployment.util;

import blackboard.data.BbFile;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.EntityContentFile;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.FileRelationship;
import blackboard.persist.metadata.impl.BaseFileRelationship;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.impl.DeploymentException;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.DeploymentFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * TODO - a bit odd to have file stuff in here.  Consider moving file stuff to new class like behavior config file manager
 * Class to handle file relationships, locations, etc...
 */
public class DeploymentFileUtil
{
  /**
   * URL prefix for display requests.
   */
  private static final String FILE_URL_PREFIX = "/deployment/";

  /**
   * Get the directory name where email lists are stored for the deployment.
   * 
   * @param deploymentId the deployment id
   * @return the external string of the deployment id
   */
  public static String getStubDir(Id deploymentId)
  {
    String strDepId = deploymentId.toExternalString();
    
    // The directory name is just the external id string, so this depends on that form staying
    // filesystem-safe.
    return strDepId;
  }

  /**
   * Gets the assigned id for the Deployment if one exists in the request URI.
   * The URI will be of the form - /deployment/<pk1>/...
   *
   * @param requestUri the request URI
   * @return the assigned id or -1
   */
  public static final Id getDeploymentId(String requestUri)
  {
    // Null, empty or foreign URIs give UNSET_ID rather than an error, so callers must check for
    // it.
    if (StringUtil.isEmpty(requestUri) || !requestUri.startsWith(FILE_URL_PREFIX))
    {
      return Id.UNSET_ID;
    }

    int start = FILE_URL_PREFIX.length();

    // The id must be followed by a slash: "/deployment/_12_1/file" works, "/deployment/_12_1"
    // gives UNSET_ID.
    int end = requestUri.indexOf('/', start);

    if (end == -1)
    {
      LogServiceFactory.getInstance().logError("Error parsing Id of Deployment from URI [" + requestUri + "]");
      return Id.UNSET_ID;
    }
    
    String s = requestUri.substring(start, end);

    // Catches "/deployment//...", where the id segment is empty.
    if(StringUtil.isEmpty(s))
    {
      LogServiceFactory.getInstance().logError("Error parsing Id of Deployment from URI [" + requestUri + "]");
      return Id.UNSET_ID;
    }

    Id assignedId = Id.UNSET_ID;

    try
    {
      // A malformed id is logged and UNSET_ID returned instead of throwing.
      assignedId = Id.generateId(Deployment.DATA_TYPE, s);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error parsing Id of Deployment from URI [" + requestUri + "]", e);
    }

    return assignedId;
  }
  
  /**
   * Get the web url to the file associated with this relationship
   * @param deploymentId the deployment id
   * @param relObj the file
   * @return String of urlpath to file
   * @throws Exception on failure
   */
  public static String getWebUrl(Id deploymentId, AbstractContentFile relObj)
    throws Exception
  {
    FileManager fMgr = FileSystemServiceFactory.getInstance().getFileManager(Deployment.DATA_TYPE);
    
    String webRootDir = fMgr.getWebRootDirectory(deploymentId);
    
    return getWebUrl(webRootDir, relObj);
  }
  
  private static String getWebUrl(String webRootDir, AbstractContentFile relObj)
  {
    // Only local files have a web path; other storage types throw.
    if(relObj.getStorageType() == AbstractContentFile.StorageType.LOCAL)
    {
      StringBuilder webUrl = new StringBuilder();
      
      // add in root web directory
      webUrl.append(webRootDir);
      
      // add in File Id directory
      webUrl.append(relObj.getId().toExternalString());
      
      // add the actual file
      webUrl.append('/');
      webUrl.append(relObj.getName());

      return webUrl.toString();
    }
    else
    {
      // should never get here
      // TODO - I18n msgs
      throw new DeploymentException("Email lists are only uploaded locally.");
    }
  }
  
  public static File getFile(Id deploymentId, AbstractContentFile relObj) throws FileSystemException
  {
    DeploymentFileManager fMgr = new DeploymentFileManager();
    File dir = fMgr.getRootDirectory(deploymentId);
    
    return getFile(dir, relObj);
  }
  
  // Copies the email files using the three-argument BbFile constructor
  public static List<BbFile> getBbFiles(Deployment deployment)
  {
    List<BbFile> bbFiles = new ArrayList<BbFile>();
    List<BbFile> files = loadEmailFiles(deployment);
    for(BbFile file : files)
    {
      // New BbFile objects wrapping the same underlying File, built with the three-argument
      // constructor.
      BbFile bbFile = new BbFile(file.getFile(), file.getFilename(), false);
      bbFiles.add(bbFile);
    }
    
    return bbFiles;
  }
  
  public static boolean hasNonEmptyFile(Deployment deployment)
  {
    List<BbFile> emailFiles = getBbFiles(deployment);
    boolean isEmails = false;
    for (BbFile emailFile : emailFiles)
    {
      // True when at least one file has content; missing files report length 0 and so count as
      // empty.
      if (emailFile.getFile().length() > 0)
      {
        isEmails = true;
      }
    }
    
    return isEmails;
  }

  /**
   * Loads the email file entities associated with the deployment.
   *
   * @param deployment
   * @return email file entities
   */
  public static List<EntityContentFile> loadEmailFileEntities(Deployment deployment) throws PersistenceException
  {
    FileRelationship rel = new BaseFileRelationship();
    return rel.getRelatedObjects(deployment);
  }

  /**
   * Loads the email files associated with the deployment.
   *
   * @param deployment
   * @return email files
   */
  public static List<BbFile> loadEmailFiles(Deployment deployment)
  {
    List<BbFile> emailFiles = new ArrayList<BbFile>();
    try
    {
      // we only want the local ones
      List<EntityContentFile> theList = loadEmailFileEntities(deployment);
      
      // TODO - could we just cast these to BbFile
      for (EntityContentFile relObj : theList)
      {
        File f = getFile(deployment.getId(), relObj);
        
        // Any failure while loading, including a non-local file, is rethrown as a
        // DeploymentException.
        emailFiles.add(new BbFile(f, relObj.getName()));
      }

      return emailFiles;
    }
    catch (Exception e)
    {
      // TODO - i18n string
      throw new DeploymentException("Could not load email file.", e);
    }
    
  }
  
  /**
   * Adds email files to the deployment.
   *
   * @param deployment
   * @param filesToAdd
   */
  public static void addEmailFiles(Deployment deployment, List<BbFile> filesToAdd)
      throws PersistenceException
  {
    // A null or empty list is a no-op, so nothing is persisted.
    if (null != filesToAdd && !filesToAdd.isEmpty())
    {
      BaseFileRelationship fr = new BaseFileRelationship();

      fr.persist(deployment, filesToAdd, null);
    }
  }

  /**
   * Removes email files from the deployment.
   *
   * @param deployment
   * @param filesToRemove
   */
  public static void removeEmailFiles(Deployment deployment, List<Id> filesToRemove)
      throws PersistenceException
  {
    // A null or empty list is a no-op.
    if (null != filesToRemove && !filesToRemove.isEmpty())
    {
      BaseFileRelationship fr = new BaseFileRelationship();

      fr.remove(deployment, filesToRemove, null);
    }
  }
  
  private static File getFile(File deploymentDir, AbstractContentFile relObj)
  {   
    if(relObj.getStorageType() == AbstractContentFile.StorageType.LOCAL)
    {
      // add in File Id directory
      File fileDir = new File(deploymentDir, relObj.getId().toExternalString());
      File oldFileRef = new File(fileDir, relObj.getName());
      // The stored name may be encoded on disk, so the real file is looked up from the plain name.
      File encodedFileRef = FileUtil.findEncodedFileName(oldFileRef);
      
      return encodedFileRef;
    }
    else
    {
      // should never get here
      // TODO - I18n msgs
      throw new DeploymentException("Email lists are only uploaded locally.");
    }
  }

}
