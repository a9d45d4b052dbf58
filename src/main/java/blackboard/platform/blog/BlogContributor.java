package blackboard.platform.blog;

import blackboard.data.course.CourseMemberNamesCache;
import blackboard.persist.Id;
import blackboard.util.BundleUtil;

/**
 * A blog contributor is used to identify different contributors to a blog. The 
 * instructors course user id is stored and is used to get a name for this 
 * instructor. A numOfEntries field is also used to hold the number of entries 
 * this user has for this blog index.
 * 
 *
 */
public class BlogContributor implements Comparable<BlogContributor>
  {
  /**
   * The course user ID of this contributor
   */
  private final Id courseUserId;

  /**
   * The number of entries this contributor has posted in this blog index
   */
  private int numOfEntries = 0;

  /**
   * Constructor that sets the value of the course user Id.
   * @param courseUserId The course user Id of the contributor to this blog.
   */
  public BlogContributor(Id courseUserId)
    {
    // Null ids are rejected only when assertions are enabled.
    assert courseUserId != null;
    this.courseUserId = courseUserId;
    }

  /**
   * Constructor. This sets the course user Id and also the number of blog entries
   * this contributor has for this blog index.
   * @param courseUserId The course user id.
   * @param numOfEntries The number of entries this user has for this blog index.
   */
  public BlogContributor(Id courseUserId, int numOfEntries)
    {
    assert courseUserId != null;
    this.courseUserId = courseUserId;
    this.numOfEntries = numOfEntries;
    }

   /**
    * Returns the course user ID for this contributor
    *
    * @return The course user Id of this contributor.
    */
   public Id getCourseUserId()
    {
    return courseUserId;
    }

   /**
    * Fetches this contributors name.
    * 
    * @return The name of this contributor.
    */
   public String getLocaleName()
    {
    // UNSET_ID is compared by reference, so only that exact instance counts as anonymous.
    if(courseUserId == null || courseUserId == Id.UNSET_ID)
      {
      // Always uses the blogs bundle, even for journal contributors.
      return BundleUtil.getMessage(Blog.Application.getApplication(false).getName(), "blog.anonymous");
      }
    return CourseMemberNamesCache.get().getLocaleName(courseUserId);
    }

  /**
   * Compares this object with the specified object for order.  
   * Anonymous entry comes first, returning a negative integer, zero, or 
   * a positive integer as this object is less than, equal to, or greater 
   * than the specified object comparing if anonymous exists.
   * @param o
   */
  @Override
  public int compareTo(BlogContributor o)
    {
    // The anonymous contributor sorts first; everyone else is ordered by name ignoring case, which
    // looks each name up on every comparison.
    if((courseUserId) == Id.UNSET_ID && (o.courseUserId) == Id.UNSET_ID)
      return 0;
    if(courseUserId == Id.UNSET_ID)
      return -1;
    if((o.courseUserId) == Id.UNSET_ID)
      return 1;
    return (this.getLocaleName()).compareToIgnoreCase(o.getLocaleName());
    }

  /**
   * Whether or not the object is an instance of <code>BlogContributor</code>.
   * If it is an instance of BlogContributor, and has the same course user id
   * value, return true. Else return false;
   *
   * @param obj the object to be compared
   * @return true if obj is an instance of BlogContributor, and has same
   * course user id value as this one.
   */
  @Override
  public boolean equals(Object obj)
    {
    if ((obj instanceof BlogContributor))
      {
      BlogContributor o = (BlogContributor)obj;
      // Equality and hash use only the course user id; the entry count is ignored.
      return getCourseUserId().equals(o.getCourseUserId());
      }

    return false;
    }

  /**
   * Calculates and returns this <code>BlogContributor</code> 's hash code value.
   *
   * @return int The <code>BlogContributor</code> hash code.
   */
  @Override
  public int hashCode()
    {
    return  getCourseUserId().hashCode();
    }

  /**
   * Returns the number of entries this contributor has posted in this blog index
   * unless otherwise specified in the constructor this value is zero.
   *
   * @return The number of entries this contributor has posted.
   */
  public int getNumOfEntries()
    {
    return numOfEntries;
    }
  }
