package blackboard.data.course.size;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * DAO for the CourseSize table
 */
class CourseSizeDAO extends SimpleDAO<CourseSize>
{
  /** Singleton instance of the DAO */
  private static final CourseSizeDAO INSTANCE = new CourseSizeDAO();

  /**
   * Get the only instance of the DAO.
   * 
   * @return The only instance of this DAO.
   */
  public static final CourseSizeDAO getInstance()
  {
    // The single shared instance holds no per-call state.
    return INSTANCE;
  }

  /** Private constructor, for singleton only */
  private CourseSizeDAO()
  {
    super(CourseSize.class);
  }
  
  /**
   * Load the information for a single course given the course ID
   * @param courseId  The id of the course
   * @throws KeyNotFoundException  Raised if no results
   */
  public CourseSize loadByCourseId(Id courseId) throws KeyNotFoundException
  {
    //Load the selected course sizes
    SelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal(CourseSizeDef.COURSE_MAIN_PK1, courseId));
    // The course id is bound as a query parameter; if several rows match, only the first is
    // returned.
    List<CourseSize> result = getDAOSupport().loadList(query);

    // An empty result raises KeyNotFoundException instead of returning null, which callers use to
    // create a new row.
    if (result.isEmpty())
    {
      throw new KeyNotFoundException("No course size info was found for course ID "
          + courseId.toExternalString());
    }

    return result.get(0);
  }

  /**
   * Search for course sizes which meet the criteria given in the parameters.
   * 
   * @param search
   *          A CourseSizeSearch, which contains the required search parameters
   * @return The list of course sizes that match the search criteria
   */
  public List<CourseSize> search(CourseSizeSearch search)
  {
    // Paging, sort and filter all come from the search's prebuilt query.
    return getDAOSupport().loadList(search.getQuery());
  }
}
