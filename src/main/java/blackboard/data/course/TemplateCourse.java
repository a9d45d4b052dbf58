/*
 * Maps a row of the template_course table that ties a course to a locale and an industry vertical.
 * The two argument constructors reject invalid ids, an empty locale or an unknown vertical key,
 * while the setters and the default constructor accept anything. The nested IndustryVertical enum
 * converts between stored single-letter keys, display names and a user's registered organization
 * type. getUniqueKey joins locale and vertical key into one lookup string.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.registry.UserRegistryUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.user.UltraTrialSiteSpecificUserData;
import blackboard.util.StringUtil;

@Table(value = "template_course")
public class TemplateCourse extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(Course.class);

  @Column(value = "locale")
  @RefersTo(String.class)
  private String _locale;

  @Column(value = "industry_vertical")
  @RefersTo(IndustryVertical.class)
  private IndustryVertical _industryVertical;

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  private String _courseIdString;
  
  //these values cannot be changed
  private static final String K_12 = "K";
  private static final String HIGHER_ED = "H";
  private static final String PRO_ED = "P";

  public TemplateCourse(Id courseId, String locale, String industryVerticalKey)
  {
    // Each argument must pass or the constructor throws; for example, vertical key "X" makes
    // fromKey return null and raises IllegalArgumentException.
    if (!Id.isValidPkId(courseId) || !StringUtil.notEmpty(locale) || IndustryVertical.fromKey(industryVerticalKey) == null)
    {
      throw new IllegalArgumentException("Invalid parameters passed in to the constructor for TemplateCourse");
    }
    this._courseId = courseId;
    this._locale = locale;
    this.setIndustryVertical(industryVerticalKey);
  }

  /**
   * This constructor is used when creating TemplateCourse(s) from a database row
   * 
   * @param id Template course row primary key
   * @param courseId Foreign key to course object
   * @param locale Locale of the course
   * @param industryVerticalKey Vertical of the course
   * @param courseIdString String representation of the course pk
   */
  public TemplateCourse(Id id, Id courseId, String locale, String industryVerticalKey, String courseIdString)
  {
    // Unlike the first constructor, this one also requires a valid row id and a non-empty course
    // id string, since both come from the stored row.
    if (!Id.isValidPkId(id) || !Id.isValidPkId(courseId) || !StringUtil.notEmpty(locale) || IndustryVertical.fromKey(industryVerticalKey) == null ||
        !StringUtil.notEmpty(courseIdString))
    {
      throw new IllegalArgumentException("Invalid parameters passed in to the constructor for TemplateCourse");
    }
    // The row key is kept through the inherited setId, separate from the course foreign key.
    setId(id);
    this._courseId = courseId;
    this._courseIdString = courseIdString;
    this._locale = locale;
    this.setIndustryVertical(industryVerticalKey);
  }
  
  /**
   * Default constructor
   */
  public TemplateCourse()
  {
    
  }

  /**
   * @return The Id of the corresponding course.
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * Set course id.
   * 
   * @param courseId course pk
   */
  public void setCourseId(Id courseId)
  {
    this._courseId= courseId;
  }

  /**
   *
   * @return the locale value
   */
  public String getLocale()
  {
    return _locale;
  }

  /**
   * Set locale of this course template
   * @param locale template locale
   */
  public void setLocale(String locale)
  {
    this._locale = locale;
  }

  /**
   *
   * @return the IndustryVertical
   */
  public IndustryVertical getIndustryVertical()
  {
    return _industryVertical;
  }

  /**
   * Set industry vertical
   * @param industryVertical template vertical
   */
  public void setIndustryVertical(IndustryVertical industryVertical)
  {
  this. _industryVertical = industryVertical;
  }

  /**
   * An unrecognized key silently sets the vertical to null here, whereas the constructors throw
   * for the same input.
   */
  public void setIndustryVertical(String industryVerticalKey)
  {
    this. _industryVertical = IndustryVertical.fromKey(industryVerticalKey);
  }
  
  @EnumValueMapping(values = {K_12, HIGHER_ED, PRO_ED})
  public enum IndustryVertical
  {
    K12(K_12, "K-12"),
    HigherEd(HIGHER_ED, "Higher Ed"),
    ProEd(PRO_ED, "Pro Ed");

    private String _key;
    private String _name;

    IndustryVertical(String key, String name)
    {
      this._key = key;
      this._name = name;
    }

    public String getKey()
    {
      return _key;
    }

    public String getName()
    {
      return _name;
    }

    // Reads the user's registered vertical string and maps its organization type: K12 gives K12;
    // Corporate, NonCorporate and both government types give ProEd; every other type falls to
    // HigherEd.
    public static IndustryVertical forUser(Id userId)
    {
      UltraTrialSiteSpecificUserData.OrganizationType orgType = UltraTrialSiteSpecificUserData.OrganizationType.fromType(UserRegistryUtil.getString(userId,
          "bb.ultraSite.registration.vertical", null));

      switch (orgType)
      {
        case K12:
          return K12;
        case Corporate:
        case NonCorporate:
        case GovernmentDoD:
        case GovernmentOther:
          return ProEd;
        default:
          return HigherEd;
      }
    }

    // Linear scan with a case-sensitive equals on each constant's key, so "H" gives HigherEd but
    // "h" or null gives null.
    public static IndustryVertical fromKey(String key)
    {
      for (IndustryVertical industryVertical : IndustryVertical.values())
      {
        if (industryVertical.getKey().equals(key))
          return industryVertical;
      }

      return null;
    }
  }

  public String getCourseIdString()
  {
    return this._courseIdString;
  }

  public void setCourseIdString(String courseIdString)
  {
    this._courseIdString = courseIdString;
  }  
  
  public String getUniqueKey()
  {
    String uniqueKey = "";
    if (StringUtil.notEmpty(_locale) && _industryVertical != null)
    {
      uniqueKey = _locale + "@@" + _industryVertical.getKey(); 
    }
    return uniqueKey;
  }
}
