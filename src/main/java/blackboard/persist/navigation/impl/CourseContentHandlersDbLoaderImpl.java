/*
 * Loads CourseContentHandler rows, linking a content handler to a course with an availability
 * flag. Rows can be fetched by id, by content handler handle plus course, or as all rows of a
 * course. Each lookup is a SimpleSelectQuery over the map from
 * CourseContentHandlersMappingFactory, filtered by that map's property names.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.CourseContentHandlersDbLoader;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;

import java.sql.Connection;
import java.util.List;

public class CourseContentHandlersDbLoaderImpl extends NewBaseDbLoader<CourseContentHandler> implements CourseContentHandlersDbLoader
{

  @Override
  public CourseContentHandler loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // A null connection leaves the base loader to supply its own connection.
    return loadById(id, null);
  }

  @Override
  public CourseContentHandler loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseContentHandlersMappingFactory.getMap());
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public CourseContentHandler loadByHandleAndCourseId(String handle, Id courseId) throws KeyNotFoundException, PersistenceException
  {
    ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance();
    // The handle is first resolved to a ContentHandler in a separate query, and that handler's id
    // is what the row filter uses.
    ContentHandler contentHandler = contentHandlerLoader.loadByHandle(handle);
    
    SimpleSelectQuery query = new SimpleSelectQuery(CourseContentHandlersMappingFactory.getMap());
    query.addWhere("contentHandlerId", contentHandler.getId());
    query.addWhere("courseId", courseId);
    // Filters on both the content handler and the course; loadObject returns a single object for
    // that pair.
    return super.loadObject(query, null);
  }
  
  @Override
  public List<CourseContentHandler> loadByCourseId(Id courseId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseContentHandlersMappingFactory.getMap());
    query.addWhere("courseId", courseId);
    // Returns the list of all rows for the course; a course with no rows gives an empty result
    // from loadList.
    return super.loadList(query, null);
  }
  
}
