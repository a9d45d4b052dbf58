package blackboard.platform.deployment.service.internal;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.service.ResponseCourse;
import blackboard.platform.deployment.service.impl.ResponseCourseSearch;

import java.util.List;

/**
 * DAO for ResponseCourse records. It has one query, driven by a ResponseCourseSearch.
 */
public interface ResponseCourseDbLoader extends Loader
{
  /**
   * Registry key that DbLoaderFactory uses to find the implementation. It has to stay in step with
   * Default.
   */
  static final String TYPE = "ResponseCourseDbLoader";

  /**
   * Standard way to get a DAO instance
   */
  public static final DbLoaderFactory<ResponseCourseDbLoader> Default = DbLoaderFactory.newInstance(ResponseCourseDbLoader.class, TYPE);

  /**
   * Load by passing in instance of search query
   * 
   * @param search search query
   * @return a list of response courses available
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ResponseCourse> loadBySearch(ResponseCourseSearch search) throws KeyNotFoundException, PersistenceException;

}
