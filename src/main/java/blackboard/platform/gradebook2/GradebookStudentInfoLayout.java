/*
 * Represents one attribute row of a course's gradebook student pane: which attribute it is, where
 * it sits, and whether it is shown. Attribute names are resource keys. Three static maps translate
 * them to short two-letter column ids and back, and the four name and id attributes also map to
 * user-column-access names. getDisplayName uses that last map to choose where the label comes
 * from. Each map is built lazily on its first lookup.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.usercolumnaccess.service.UserColumnAccessManagerFactory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * GradebookStudentInfoLayout represents the visible attributes and their order for the student pane in the gradebook UI
 */
@Table("gb_student_info_layout")
public class GradebookStudentInfoLayout extends AbstractIdentifiable {
  public static final DataType DATA_TYPE = new DataType(GradebookStudentInfoLayout.class);

  /**
   * Each attribute name is also the key getDisplayName looks up in the gradebook2 bundle when no
   * user-column-access name exists.
   */
  public static final String CHILD_COURSE_ID = "instructor.spreadsheetAction.childCourse";
  public static final String LAST_NAME = "instructor.spreadsheetAction.LastName";
  public static final String FIRST_NAME = "instructor.spreadsheetAction.firstName";
  public static final String USER_NAME = "instructor.spreadsheetAction.userName";
  public static final String STUDENT_ID = "instructor.spreadsheetAction.studentId";
  public static final String LAST_ACCESS_DATE = "instructor.spreadsheetAction.lastAccessDate";
  public static final String AVAILABILITY = "instructor.spreadsheetAction.availability";

  /**
   * Each code is paired with its attribute key in both columnIdToAttributeName and
   * attributeNameToColumnId, so adding an attribute needs an entry in both.
   */
  public static final String CHILD_COURSE_ID_COLUMN_ID = "CC";
  public static final String LAST_NAME_COLUMN_ID = "LN";
  public static final String FIRST_NAME_COLUMN_ID = "FN";
  public static final String USER_NAME_COLUMN_ID = "UN";
  public static final String STUDENT_ID_COLUMN_ID = "SI";
  public static final String LAST_ACCESS_DATE_COLUMN_ID = "LA";
  public static final String AVAILABILITY_COLUMN_ID = "AV";

  /**
   * Each map stays null until its first lookup. It is filled as a local map and assigned once
   * full, so concurrent first calls may each build their own copy with the same entries.
   */
  private static Map<String, String> columnIdToAttributeNameMap = null;
  private static Map<String, String> attributeNameToColumnIdMap = null;
  /**
   * Covers only the first name, last name, user name and student id attributes; any other key
   * yields null, which sends getDisplayName to the bundle.
   */
  private static Map<String, String> attributeNameToUCAColumnNameMap = null;

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "attribute_name", multiByte = true)
  private String _attributeName;

  /**
   * Sets the attribute's order in the pane; nothing here keeps positions unique within a course.
   */
  @Column("position")
  private int _position;

  @Column("visible_ind")
  private boolean _visible;

  // Helper methods to map between a Column Id (ex LN), an Attribute name
  // (ex instructor.spreadsheetAction.LastName) and a UCA column name
  private static String attributeNameToUCAColumnName(String attributeName) {
    if (null == attributeNameToUCAColumnNameMap) {
      Map<String, String> tempMap = new HashMap<String, String>();
      tempMap.put(FIRST_NAME, "firstname");
      tempMap.put(LAST_NAME, "lastname");
      tempMap.put(USER_NAME, "user_id");
      tempMap.put(STUDENT_ID, "student_id");
      attributeNameToUCAColumnNameMap = tempMap;
    }

    // For example, LAST_NAME gives "lastname", while AVAILABILITY or a null key gives null.
    return attributeNameToUCAColumnNameMap.get(attributeName);
  }

  public static String columnIdToAttributeName(String columnId) {
    if (null == columnIdToAttributeNameMap) {
      Map<String, String> tempMap = new HashMap<String, String>();
      tempMap.put(CHILD_COURSE_ID_COLUMN_ID, CHILD_COURSE_ID);
      tempMap.put(LAST_NAME_COLUMN_ID, LAST_NAME);
      tempMap.put(FIRST_NAME_COLUMN_ID, FIRST_NAME);
      tempMap.put(USER_NAME_COLUMN_ID, USER_NAME);
      tempMap.put(STUDENT_ID_COLUMN_ID, STUDENT_ID);
      tempMap.put(LAST_ACCESS_DATE_COLUMN_ID, LAST_ACCESS_DATE);
      tempMap.put(AVAILABILITY_COLUMN_ID, AVAILABILITY);
      columnIdToAttributeNameMap = tempMap;
    }

    // Public entry point for codes such as "LN", which gives the LastName key; an unknown code
    // such as "XX" gives null.
    return columnIdToAttributeNameMap.get(columnId);
  }

  private static String attributeNameToColumnId(String attributeName) {
    if (null == attributeNameToColumnIdMap) {
      Map<String, String> tempMap = new HashMap<String, String>();
      tempMap.put(CHILD_COURSE_ID, CHILD_COURSE_ID_COLUMN_ID);
      tempMap.put(LAST_NAME, LAST_NAME_COLUMN_ID);
      tempMap.put(FIRST_NAME, FIRST_NAME_COLUMN_ID);
      tempMap.put(USER_NAME, USER_NAME_COLUMN_ID);
      tempMap.put(STUDENT_ID, STUDENT_ID_COLUMN_ID);
      tempMap.put(LAST_ACCESS_DATE, LAST_ACCESS_DATE_COLUMN_ID);
      tempMap.put(AVAILABILITY, AVAILABILITY_COLUMN_ID);
      attributeNameToColumnIdMap = tempMap;
    }

    return attributeNameToColumnIdMap.get(attributeName);
  }

  public String getColumnId() {
    // Reverse lookup, e.g. the LastName key gives "LN"; a null or unlisted attribute name gives
    // null.
    return GradebookStudentInfoLayout.attributeNameToColumnId(_attributeName);
  }

  public Id getCourseId() {
    return _courseId;
  }

  public void setCourseId(Id courseId) {
    _courseId = courseId;
  }

  public int getPosition() {
    return _position;
  }

  public void setPosition(int position) {
    _position = position;
  }

  public boolean isVisible() {
    return _visible;
  }

  public void setVisible(boolean visible) {
    _visible = visible;
  }

  public String getAttributeName() {
    return _attributeName;
  }

  public String getDisplayName() {
    String ucaColumnName = GradebookStudentInfoLayout.attributeNameToUCAColumnName(_attributeName);

    // For example, FIRST_NAME takes its text from the user-column-access service, while
    // LAST_ACCESS_DATE is looked up in the gradebook2 bundle under its own key.
    if (ucaColumnName != null) {
      return UserColumnAccessManagerFactory.getInstance().getDisplayText(ucaColumnName);
    } else {
      return BundleManagerFactory.getInstance().getBundle("gradebook2").getString(_attributeName);
    }
  }

  public void setAttributeName(String attributeName) {
    _attributeName = attributeName;
  }

}
