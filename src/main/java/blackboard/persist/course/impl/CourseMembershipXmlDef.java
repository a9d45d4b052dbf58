/*
 * Holds the XML element and attribute names used for course membership data, as string constants
 * added to those inherited from CommonXmlDef.
 */
package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * An interface to the mapping between XML and CourseMembership information.
 */
public interface CourseMembershipXmlDef extends CommonXmlDef
{
  /**
   * Element names are upper case; this one and the next pair with the ChildCourseId and ColorIndex
   * properties of the membership map.
   */
  public static final String STR_XML_CHILD_COURSE_ID = "CHILDCOURSEID";

  public static final String STR_COLOR_INDEX = "COLORINDEX";

  /**
   * Singular element for one membership; the next constant is its plural container.
   */
  public static final String STR_XML_COURSEMEMBERSHIP = "COURSEMEMBERSHIP";

  public static final String STR_XML_COURSEMEMBERSHIPS = "COURSEMEMBERSHIPS";

  public static final String STR_XML_ENROLLMENT = "ENROLLMENT";

  public static final String STR_XML_LASTACCESS = "LASTACCESS";

  public static final String STR_XML_FAVORITELINKS = "FAVORITELINKS";

  public static final String STR_XML_HASCARTRIDGEACCESS = "HASCARTRIDGEACCESS";

  public static final String STR_XML_RECEIVEEMAIL = "RECEIVEEMAIL";

  public static final String STR_XML_INCLUDEDINROSTER = "INCLUDEDINROSTER";

  public static final String STR_XML_IMAGE = "IMAGE";

  public static final String STR_XML_INTRODUCTION = "INTRODUCTION";

  public static final String STR_XML_LINK = "LINK";

  public static final String STR_XML_NOTES = "NOTES";

  public static final String STR_XML_PERSONALINFO = "PERSONALINFO";

  public static final String STR_XML_ROLE = "ROLE";

  public static final String STR_XML_USERHASHIDDEN = "USERHASHIDDEN";

  public static final String STR_XML_USERID = "USERID";

  public static final String STR_XML_LIMITEDGRADER = "LIMITEDGRADER";

  public static final String STR_XML_DUEDATEEXCEPTION = "DUEDATEEXCEPTION";

  /**
   * Attribute names are lower case, unlike the element names above.
   */
  public static final String STR_XML_ATTR_DESCRIPTION = "description";

  public static final String STR_XML_ATTR_URL = "url";
}
