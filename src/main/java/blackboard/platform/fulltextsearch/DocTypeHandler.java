package blackboard.platform.fulltextsearch;

import blackboard.persist.Id;

import java.sql.SQLException;

/**
 * Turns the objects of one document type into index documents (extension point
 * {@code blackboard.platform.fullTextSearchDocTypeHandler}).
 */
public interface DocTypeHandler
{
  String getDocType();

  /**
   * @return the name of the index the documents of this type go into.
   */
  String getIndexName();

  /**
   * Turns an Id into the string form that the insert, update and delete callbacks take.
   */
  String getIdString(Id id);

  /**
   * Each callback writes only through the updater it is handed.
   */
  void doInsert(String id, IndexUpdater updater);

  void doUpdate(String id, IndexUpdater updater);

  void doDelete(String id, IndexUpdater updater);

  /**
   * Queue every object of this type for indexing again.
   */
  void doIndexRebuild() throws FullTextSearchException, SQLException;
}
