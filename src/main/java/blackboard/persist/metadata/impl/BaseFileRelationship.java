/*
 * Links an identifiable parent entity to its attached files, keeping EntityContentFile rows in the
 * database and file bytes on disk together. persist builds one EntityContentFile per BbFile inside
 * a single database transaction. An uploaded local file is checked, recorded, then moved or copied
 * under a directory built from the parent id and the new row's id. A content system file is looked
 * up by path and handed to group manager extensions. The remove overloads delete rows first and
 * then the matching directories, either for chosen child ids or for every file of a parent.
 */
package blackboard.persist.metadata.impl;

import blackboard.data.BbFile;
import blackboard.data.Identifiable;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.EntityContentFile;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.EntityContentFileDbLoader;
import blackboard.persist.content.EntityContentFileDbPersister;
import blackboard.persist.metadata.FilePrincipal;
import blackboard.persist.metadata.FileRelationship;
import blackboard.persist.metadata.RelationshipAnnotation;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.RequestUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Marks this relationship as a file relationship through RelationshipAnnotation.
 */
@RelationshipAnnotation(isFileRelationship = true)
public class BaseFileRelationship implements FileRelationship                         
{
   /**
    * Has no default; it stays null until setName is called.
    */
   String _name;

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#getName()
   */
  public String getName ()
  {
    return _name;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#setName(java.lang.String)
   */
  public void setName (final String nameValue)
  {
    this._name = nameValue;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#persist(java.lang.Object, java.util.List)
   */
  public void persist (final Identifiable parent, final List<BbFile> files)
      throws PersistenceException
  {
    // Delegates with a null connection.
    persist(parent, files, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#persist(java.lang.Object, java.util.List, java.sql.Connection)
   */
  public void persist (final Identifiable parent, final List<BbFile> files, final Connection con)
      throws PersistenceException
  {    
    // Label passed to the DatabaseTransaction.
    final String INT_CHANNEL = "BaseFileRelationship";
    try
    {
      // All files in the list are handled inside one transaction run. Any exception, checked or
      // not, is wrapped in a PersistenceException at both the inner and the outer level.
      ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction(INT_CHANNEL)
      {

        public void run (final Connection connection) throws PersistenceException
        {
          try
          {
            Iterator<BbFile> iterObj = files.iterator();
            while (iterObj.hasNext())
            {
              BbFile theFile = iterObj.next(); 
              // Each BbFile gets a fresh EntityContentFile owned by the parent's id, with the size
              // copied over.
              EntityContentFile cFile = new EntityContentFile();
              cFile.setEntityId(parent.getId());
              cFile.setSize(theFile.getSize()); 
              
              //
              // uploaded files check security
              if (theFile.getFile()!=null)
              {
                // An uploaded file that fails RequestUtil.fileExists stops the whole call before
                // its row is written.
                if (!RequestUtil.fileExists(theFile))
                  throw new PersistenceException("File not valid for upload.");
                String fileName = theFile.getFilename();  
                cFile.setLinkName(fileName);
                cFile.setName(fileName);
                // Local uploads use the bare file name both as link name and as stored name.
                cFile.setStorageType(AbstractContentFile.StorageType.LOCAL);                       
              }
              else
              {
                // Without a local File, the path is treated as a content system path, and its base
                // name becomes the link name.
                String fileName = theFile.getPath();
                Resource res = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(fileName);   
                // A path that does not resolve to a valid content system entry throws
                // KeyNotFoundException, which run wraps like any other failure.
                if (!res.isValidEntry())
                  throw new KeyNotFoundException("Could not find resource:" + fileName);
                
                cFile.setLinkName(res.getBaseName());
                cFile.setName(fileName);
                cFile.setStorageType(AbstractContentFile.StorageType.CS);

                // Principals are recorded before this file's row is persisted.
                persistPrincipals(parent, fileName);                      
              }

              // getFilePath below reads cFile's id, so the row is persisted before the disk copy
              // or move.
              EntityContentFileDbPersister.Default.
                   getInstance().persist(cFile, connection);

              // if it is a file move then move it or copy it
              if (theFile.getFile()!=null)
              {
                // The target is protected root, then child id, then name; for root R, child
                // external id X and name a.txt it is R/X/a.txt.
                File tgtPath = getFilePath(cFile);
                tgtPath = FileUtil.encodeFilePath(tgtPath);
                // A moveable file is moved away from its source, otherwise it is copied and the
                // source stays. Earlier files already moved or copied are not undone here if a
                // later file fails.
                if (theFile.getIsMoveable())
                  FileUtil.moveFile(theFile.getFile(),FileUtil.getSafeFile(tgtPath));
                else
                  FileUtil.copyFile(theFile.getFile(),FileUtil.getSafeFile(tgtPath));
              }
            }
          }
          catch (Exception e)
          {
            throw new PersistenceException(e);
          }
        }
      });
    } 
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }
  }

  
  /**
    * @param obj the owner of the file
    * @param path the content system path of the file
    * @throws Exception
    */
   private void persistPrincipals (Object obj, String path) throws Exception
   {
      // retrieve the group manager extensions
      Collection<FilePrincipal> pList = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.xythos.groupManager");
      // save the principals
      for(FilePrincipal prcpl:pList)
      {
        // Extensions are asked in turn; the first that returns true ends the loop, and an empty
        // collection records nothing.
        if(prcpl.persistPrincipal(obj, path)) break;
      }
   }
   
  /**
   * The FileManager is chosen by the parent id's data type, so different entity types get
   * different roots.
   */
  private File getParentContentFilePath (Id parent) throws Exception 
  {
    FileSystemService fService = FileSystemServiceFactory.getInstance();
    FileManager fMgr = fService.getFileManager(parent.getDataType());
    return fMgr.getRootDirectory(parent);   
  }
  
  /**
   * Same lookup as the protected root, but asks the FileManager for its unprotected root
   * directory.
   */
  private File getUnprotectedParentContentFilePath (Id parent) throws Exception 
  {
    FileSystemService fService = FileSystemServiceFactory.getInstance();
    FileManager fMgr = fService.getFileManager(parent.getDataType());
  
    StringBuilder filePath = new StringBuilder();
    filePath.append(fMgr.getUnprotectedRootDirectory(parent));   
    return new File(filePath.toString());
  }

  private File getContentFilePath (Id parent, Id child) throws Exception 
  {
    File parentFile = getParentContentFilePath(parent);
    // Each child file gets its own directory, named by the child id's external string, under the
    // parent root.
    return new File(parentFile, child.toExternalString());    
  }
  
  private File getUnprotectedContentFilePath(Id parent, Id child) throws Exception 
  {
    File parentFile = getUnprotectedParentContentFilePath(parent);
    return new File(parentFile, child.toExternalString());    
  }

  private File getFilePath (EntityContentFile cFile) throws Exception 
  {
    File root = getContentFilePath(cFile.getEntityId(), cFile.getId());
    return new File(root, cFile.getName());
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#remove(java.lang.Object, java.util.List)
   */
  public void remove (final Identifiable objParent, final List<Id> objValue)
    throws PersistenceException
  {
    // Delegates with a null connection.
    remove(objParent, objValue, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#remove(java.lang.Object, java.util.List, java.sql.Connection)
   */
  public void remove (final Identifiable objParent, final List<Id> objValue,
                      final Connection con)
    throws PersistenceException
  {
    // Rows and directories are deleted one id at a time; the first failure stops the loop, and
    // deletions already done stay done.
    Iterator<Id> iterObj = objValue.iterator();
    try
    {
      while(iterObj.hasNext())
      {
        Id objId = iterObj.next();
        EntityContentFileDbPersister.Default.getInstance().deleteById(objId, con);
        FileUtil.delete(getContentFilePath(objParent.getId(),objId));
        // the unprotected path may not be accessible
        try
        {
          // Only IllegalAccessError is ignored on the unprotected path; other exceptions reach the
          // outer catch.
          FileUtil.delete(getUnprotectedContentFilePath(objParent.getId(),objId));
        }
        catch(IllegalAccessError e)
        {
          // just continue
        }
      }
    }
    catch(Exception e)
    {
      throw new PersistenceException("remove failed", e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#remove(blackboard.persist.Id)
   */
  public void remove (final Id parentId)
    throws PersistenceException
  {
    // The cast picks the Connection overload.
    remove(parentId, (Connection)null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#remove(blackboard.persist.Id, java.sql.Connection)
   */
  public void remove (final Id parentId, final Connection con)
    throws PersistenceException
  {
    try
    {
      // All rows for the parent go first, then the whole protected parent directory, then the
      // unprotected one.
      EntityContentFileDbPersister.Default.getInstance().deleteByEntityId(parentId, con);
      FileUtil.delete(getParentContentFilePath(parentId));
      // the unprotected path may not be accessible
      try
      {
        FileUtil.delete(getUnprotectedParentContentFilePath(parentId));
      }
      catch(IllegalAccessError e)
      {
        // just continue
      }
    }
    catch(Exception e)
    {
      throw new PersistenceException("remove failed", e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#getRelatedObjects(java.lang.Object)
   */
  public List<EntityContentFile>  getRelatedObjects (final Identifiable objValue)
    throws PersistenceException
  {
    // Delegates with a null connection.
    return getRelatedObjects(objValue, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#getRelatedObjects(java.lang.Object, java.sql.Connection)
   */
  public List<EntityContentFile> getRelatedObjects (final Identifiable objValue,
                                     final Connection con)
    throws PersistenceException
  {
    // Loads every EntityContentFile whose entity id is the parent's id, using the given
    // connection, which may be null.
    return EntityContentFileDbLoader.Default.getInstance().loadByEntityId(objValue.getId(), con);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#getRelationDataType()
   */
  public DataType getRelationDataType ()
  {
    // Reports EntityContentFile as the related type, the type the get methods return.
    return EntityContentFile.DATA_TYPE;
  }
}
