package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * Identifies the type of file to associate with an attempt. These names also double
 * as an identifier for the folder where they are stored -- lower case for the
 * directory, captial letter for the DB field.
 *
 */
@EnumValueMapping(values = {"S", "C", "N"})
public enum AttemptFileType
{
  /**
   * A file submitted by the student.
   */
  STUDENT("s"),

  /**
   * A file containing a comment by the instructor.
   */
  INSTRUCTOR_COMMENTS("c"),

  /**
   * A file containing notes from the instructor -- that the student will not see.
   */
  INSTRUCTOR_NOTES("n");

  // Lower-case folder name; the database code is derived from it by getDBName.
  private String _folderName;
  /**
   * Conctructs the enum.
   */
  private AttemptFileType(String folderName)
  {
    _folderName = folderName;
  }
  /**
   * @return the name of the directory this is stored in.
   */
  public String getFolderName()
  {
    return _folderName;
  }
  /**
   * @return the value of the string as it would be stored in the DB
   */
  public String getDBName()
  {
    // Upper-cases the folder name, e.g. "s" becomes "S". This must stay in step with the values in
    // the EnumValueMapping annotation.
    return _folderName.toUpperCase();
  }
}
