package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.security.SecurityUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The LinkDbPersister implementation.
 * <p>
 * This data provides access to the DB table that maps a given LinkSourceId object 
 * to a given DataType, where that Data Type is one of the following potential
 * databases table reference locations for the content which the reference points to:
 *  COLLAB_SESSION 
 *  COURSE_TOC
 *  GROUPS
 *  COURSE_ASSESSMENT
 *  COURSE_CONTENTS
 *  FORUM_MAIN
 *  BLOGS
 *  STAFFINFORMATION
 *  NAVIGATION_ITEM
 *  TAB
 *  
 */

public class LinkDbPersisterImpl extends NewBaseDbPersister<Link> implements LinkDbPersister
{
  //initialize the security permissions
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // The "Content" permissions set here supply _deletePermission for the delete methods.
    initPermissions("Content");
  }


  /** Persist a new or modified Link to the DB. */
  public void persist(Link link)
  throws ValidationException, PersistenceException
  {
    // A null connection leaves the choice of connection to the base persister.
    persist(link, null);
  }


  /** Persist a new or modified Link to the DB. */
  public void persist(Link link, Connection con)
  throws ValidationException, PersistenceException
  {
    super.doPersist(LinkDbMap.MAP, link, con);
  }


  /** Delete an Link from the DB.  */
  public void deleteById(Id linkId)
  throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    // The overload checks the permission again, so this call checks it twice. Removing either
    // check still leaves one.
    this.deleteById(linkId, null);
  }

  /** Delete an Link from the DB.  */
  public void deleteById(Id linkId, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    
    DeleteProcedureQuery query = new DeleteProcedureQuery(LinkDbMap.MAP);
    query.addParameter("id", linkId);
    // The only parameter is "id", passed through DeleteProcedureQuery, which is built from
    // LinkDbMap.MAP.
    super.runQuery(query, con);
  }

  
  /**
   * Removes looping course links in the given course.
   * 
   * @param courseId course id
   * @return number of references removed
   */
  public int deleteCourseLinkLoopsByCourseId( Id courseId ) throws PersistenceException
  {
    return deleteCourseLinkLoopsByCourseId (courseId, null);
  }
  
  
  /**
   * Removes looping course links in the given course.
   * 
   * @param courseId course id
   * @return number of references removed
   */
  public int deleteCourseLinkLoopsByCourseId( Id courseId, Connection con ) throws PersistenceException
  {
    // The stored procedure "rm_link_loop" does the deleting and reports how many rows it removed
    // in p_del_count.
    RemoveInvalidCourseLinkQuery query = 
      new RemoveInvalidCourseLinkQuery ("rm_link_loop", courseId);
    query.run (con);
    
    return query.getDeleteCount ();
  }


  /**
   * Removes course links to other links within the same course.
   * @param courseId
   * @return deleted count
   * @throws PersistenceException
   */
  public int deleteSelfReferringCourseLinksByCourseId( Id courseId ) throws PersistenceException
  {
    return deleteSelfReferringCourseLinksByCourseId (courseId, null);
  }
  
  
  
  
  /**
   * Removes course links that refer to other links in the same course. The returned count comes
   * from the procedure's output parameter.
   */
  public int deleteSelfReferringCourseLinksByCourseId( Id courseId, Connection con ) throws PersistenceException
  {
    RemoveInvalidCourseLinkQuery query = 
      new RemoveInvalidCourseLinkQuery ("rm_self_referrer_link", courseId);
    query.run (con);
    
    return query.getDeleteCount ();
  }

  /**
   * Runs a stored procedure that takes a course key and returns one integer delete count. It reads
   * no result set.
   */
  private static class RemoveInvalidCourseLinkQuery extends StoredProcedureQuery
  {
    //positionless args
    private int _deleteCount;
    private Id _courseId;

    //position mapped args
    private static final String DELETE_COUNT = "p_del_count";
    private static final String COURSE_PK1 = "p_course_pk1";
  
          
    //ctor
    RemoveInvalidCourseLinkQuery(String procedureName, Id courseId)
    {
      super(procedureName);
      addInputParameter(COURSE_PK1);
      addOutputParameter(DELETE_COUNT);
      _courseId = courseId;
    }


    public void processResults(CallableStatement stmt)
    throws SQLException
    {
      // This is only valid after marshallParams registered DELETE_COUNT as an INTEGER out
      // parameter.
      _deleteCount = stmt.getInt(getColumnPosition(DELETE_COUNT));
    }

    int getDeleteCount ()
    {
      return _deleteCount;
    }

    public boolean getUseResultSet()
    {
      // False, so results come only through processResults reading the out parameter.
      return false;
    }


    protected void marshallParams(CallableStatement stmt)
    throws SQLException
    {
      // The parameter positions come from the order of addInputParameter and addOutputParameter in
      // the constructor, so course is before count.
      Bb5Util.setId(stmt, getColumnPosition(COURSE_PK1), _courseId);
      stmt.registerOutParameter(getColumnPosition(DELETE_COUNT), Types.INTEGER);
    }
  }
}
