package blackboard.data.usercolumnaccess.service;

/**
 * Gives the labels the institution chose for the user information columns (name, user id, ...).
 */
public interface UserColumnAccessManager
{
  /**
   * The display title of the column, or the column name when the column is not configured.
   */
  public String getDisplayText(String columnName);
}
