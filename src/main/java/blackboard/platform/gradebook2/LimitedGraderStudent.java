/*
 * Row object for the limited_grader table that pairs a grader course membership with a student
 * course membership. Only those two ids carry @Column mappings. The student user id, child course
 * id and name parts are plain fields that callers fill through setters. getStudentName combines
 * the name parts using the current locale's short name format and can append the course id of a
 * child course.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

/**
 * This is the data object for the limited_grader table.  It is used to store the relation between limited grader and
 * student users within a course.
 */
@Table(value = "limited_grader")
public class LimitedGraderStudent extends AbstractIdentifiable {

  public static final DataType DATA_TYPE = new DataType(LimitedGraderStudent.class);

  public Id getGraderCourseUserId() {
    return _graderCourseUserId;
  }

  public void setGraderCourseUserId(Id graderCourseUserId) {
    _graderCourseUserId = graderCourseUserId;
  }

  public Id getStudentCourseUserId() {
    return _studentCourseUserId;
  }

  public void setStudentCourseUserId(Id studentCourseUserId) {
    _studentCourseUserId = studentCourseUserId;
  }

  public String getStudentName() {
    // All six name parts go to the locale in a fixed order: first, middle, last, title, other,
    // suffix. The locale decides how they appear in the short form.
    String name =
        LocaleManagerFactory.getInstance().getLocale().formatName(_firstName, _middleName, _lastName, _title,
            _otherName, _suffix, BbLocale.Name.SHORT);

    // If a child course is set, append its course id to the name
    if (Id.isValid(_childCrsmainId)) {
      // The course is loaded from the database on each call. If loading throws a
      // PersistenceException, the exception is ignored and the name is returned without the course
      // suffix. The suffix is added with no space, so a name "N" and a course id "C1" give
      // "N(C1)".
      try {
        Course course = CourseDbLoader.Default.getInstance().loadById(_childCrsmainId);
        name += "(" + course.getCourseId() + ")";
      } catch (PersistenceException e) {
      }
    }

    return name;
  }

  public String getStudentUserId() {
    return _studentUserId;
  }

  /**
   * The argument is stored as the value that getStudentUserId returns.
   */
  public void setStudentUserId(String studentName) {
    _studentUserId = studentName;
  }

  public Id getChildCrsmainId() {
    return _childCrsmainId;
  }

  public void setChildCrsmainId(Id childCrsmainId) {
    _childCrsmainId = childCrsmainId;
  }

  public String getFirstname() {
    return _firstName;
  }

  public void setFirstname(String firstname) {
    _firstName = firstname;
  }

  public String getMiddlename() {
    return _middleName;
  }

  public void setMiddlename(String middlename) {
    _middleName = middlename;
  }

  public String getLastname() {
    return _lastName;
  }

  public void setLastname(String lastname) {
    _lastName = lastname;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(String title) {
    _title = title;
  }

  public String getOthername() {
    return _otherName;
  }

  public void setOthername(String othername) {
    _otherName = othername;
  }

  public String getSuffix() {
    return _suffix;
  }

  public void setSuffix(String suffix) {
    _suffix = suffix;
  }

  @Column(value = "grader_course_user_pk1", def = "graderCourseUserId")
  @RefersTo(CourseMembership.class)
  private Id _graderCourseUserId;

  @Column(value = "student_course_user_pk1", def = "studentCourseUserId")
  @RefersTo(CourseMembership.class)
  private Id _studentCourseUserId;

  private String _studentUserId;

  /**
   * getStudentName appends a suffix only when Id.isValid accepts this value.
   */
  private Id _childCrsmainId;

  private String _firstName;

  private String _middleName;

  private String _lastName;

  private String _title;

  private String _otherName;

  private String _suffix;

}
