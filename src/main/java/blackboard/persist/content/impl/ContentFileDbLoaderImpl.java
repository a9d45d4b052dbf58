/*
 * Loads content files from two tables: the file row in files and the link row in
 * course_contents_files that attaches a file to a content item. The file row holds no content id,
 * so each method finds the link and copies its ContentId onto the file. Lookups by content item
 * join the two maps, while the folder lookup joins the link rows to content rows and then reloads
 * each file by id.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class ContentFileDbLoaderImpl extends NewBaseDbLoader<ContentFile> implements ContentFileDbLoader
{
  @Override
  public ContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Defaults to heavy, so the content id is filled in from the link table.
    return loadById(id, null, true);
  }

  @Override
  public ContentFile loadById(Id id, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ContentFileDbMap.MAP);
    query.addWhere("id", id);
    ContentFile file = loadObject(query, con);
    // Only the heavy path fills ContentId; a light load leaves it as the files row gives it, since
    // that map has no such column.
    if (heavy)
    {
      SimpleSelectQuery join = new SimpleSelectQuery(ContentFileDbMap.COURSE_CONTENTS_FILES_MAP);
      join.addWhere("id", id);
      // Link rows load as ContentFile objects whose id is files_pk1 and whose ContentId is
      // course_contents_pk1, so filtering on id finds the links of this file.
      List<ContentFile> links = loadList(join, con);
      // With no link the content id stays unset; with several links, the first row in the list
      // wins, for example the second of two items sharing one file is ignored.
      if (!links.isEmpty())
      {
        file.setContentId(links.get(0).getContentId());
      }
    }
    return file;
  }

  @Override
  public List<ContentFile> loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    // Defaults are heavy true and includeRecycled false, so recycled files are left out.
    return loadByContentId(contentId, null, true, false);
  }

  @Override
  public List<ContentFile> loadByContentId(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(contentId, con, true, false);
  }

  @Override
  public List<ContentFile> loadByContentId(Id contentId, Connection con, boolean heavy, boolean includeRecycled)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ContentFileDbMap.MAP, "f");
    query.setSingleObject(true);
    // Inner join of f.id to ccf.id, that is the files pk1 against files_pk1, so only files with a
    // link row come back, each once per matching link.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentFileDbMap.COURSE_CONTENTS_FILES_MAP, "ccf", "id", "id", false);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.createBuilder("ccf").equal("ContentId", contentId));
    // Unless recycled files are asked for, a second filter keeps only rows whose recycled column
    // is false.
    if (!includeRecycled)
    {
      criteria.add(criteria.createBuilder("f").equal("IsRecycled", false));
    }
    List<ContentFile> files = loadList(query, con);
    // The file map has no content column, so the id is copied from the argument; every row already
    // matched it in the join.
    for (ContentFile file : files)
    {
      file.setContentId(contentId);
    }
    return files;
  }

  @Override
  public List<ContentFile> loadByContentFolderId(Id folderId, Connection con) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ContentFileDbMap.COURSE_CONTENTS_FILES_MAP, "ccf");
    query.setSingleObject(true);
    // Joins link rows to content rows on c.id equal to ccf.ContentId, so the filter on ParentId
    // selects links of items directly inside the folder.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id", "ContentId", false);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.createBuilder("c").equal("ParentId", folderId));
    List<ContentFile> files = new ArrayList<ContentFile>();
    for (ContentFile link : loadList(query, con))
    {
      // Each link holds only ids, so the full file row is loaded separately with heavy false; for
      // example, three linked files mean three extra queries, and heavy is skipped because the
      // content id is known from the link.
      ContentFile file = loadById(link.getId(), con, false);
      file.setContentId(link.getContentId());
      files.add(file);
    }
    return files;
  }
}
