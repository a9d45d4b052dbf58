package blackboard.persist.content;

import blackboard.data.content.ContentFile;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the files attached to content items.
 */
public interface ContentFileDbLoader extends Loader
{
  /**
   * Key the persistence manager uses to find the implementation; the Default factory below is
   * built from it.
   */
  public static final String TYPE = "ContentFileDbLoader";

  /**
   * Typed factory, so callers get a ContentFileDbLoader without casting the manager's result.
   */
  public static final DbLoaderFactory<ContentFileDbLoader> Default = DbLoaderFactory.newInstance(ContentFileDbLoader.class, TYPE);

  public ContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param heavy whether the content id of the file is filled in too
   */
  public ContentFile loadById(Id id, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException;

  /**
   * Lists the files attached to one content item; the overloads taking a Connection run on the
   * caller's connection.
   */
  public List<ContentFile> loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException;

  public List<ContentFile> loadByContentId(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @param heavy unused: files are always loaded whole
   * @param includeRecycled whether files marked recycled are included
   */
  public List<ContentFile> loadByContentId(Id contentId, Connection con, boolean heavy, boolean includeRecycled)
    throws KeyNotFoundException, PersistenceException;

  /**
   * The files of all the items in a folder, each with its content id.
   */
  public List<ContentFile> loadByContentFolderId(Id folderId, Connection con) throws PersistenceException;
}
