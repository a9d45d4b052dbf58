/*
 * Persists ExternalCourse records. Deletion checks a delete permission and then runs the stored
 * procedure external_courses_rm. A lookup lists a user's external courses ordered by id. The
 * constructor is private, so get() is the only way callers obtain an instance, and each call
 * builds a new one.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.ExternalCourse;
import blackboard.persist.Id;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.OrderBy;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.util.List;

/**
 * DAO for the <code>ExternalCourse</code> data class.
 * 
 * @see blackboard.data.course.ExternalCourse
 */
public class ExternalCourseDAO extends SimpleDAO<ExternalCourse>
{
  private final PersistPermission DELETE_PERMISSION = new PersistPermission("ExternalCourse", "delete");
  
  private ExternalCourseDAO()
  {
    super(ExternalCourse.class, "ExternalCourse");
  }
  
  public static ExternalCourseDAO get()
  {
    return new ExternalCourseDAO();
  }
  
  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    // The permission check comes before the procedure query is built or executed.
    SecurityUtil.checkPermission(DELETE_PERMISSION);
    
    SimpleProcedureQuery query = new SimpleProcedureQuery("external_courses_rm");
    
    // Binds the id as the procedure's single input parameter, named p1.
    query.addInputParameter(new blackboard.persist.impl.mapping.IdMapping("p1", ExternalCourse.DATA_TYPE, "p1", blackboard.persist.impl.mapping.Mapping.Use.INPUT,
        blackboard.persist.impl.mapping.Mapping.Use.NONE, false), id);
    
    getDAOSupport().execute(query);
  }
  
  public List<ExternalCourse> loadExternalCoursesByUserId(Id userId)
  {
    // Selects through the DAO's own mapping under the EXTERNAL_COURSE alias.
    SimpleSelectQuery q = new SimpleSelectQuery(this.getDAOSupport().getMap(), "EXTERNAL_COURSE");
    
    q.getCriteria().add(q.getCriteria().equal("userId", userId));
    
    OrderBy ob = q.getOrderBy();
    // Ascending id gives callers a stable order across calls.
    ob.add(ob.ascending("id"));
    
    return this.getDAOSupport().loadList(q);
  }
}
