package blackboard.platform.cx.component;

import blackboard.persist.Id;

/**
 * <p>
 * CopyControl is an interface that allows a CxComponent implementation to perform a copy in a controlled environment.  The
 * CxComponent implementation has access to all pertinent information about the copy and can log status, errors, etc.,
 * to the copy.
 * </p>
 */
public interface CopyControl
{
  /**
   * Get the source course ID.
   *
   * @return the source ID.
   */
  public Id getSourceCourseId();

  /**
   * Get the destination course ID.
   *
   * @return the destination course ID.
   */
  public Id getDestinationCourseId();

  /**
   * Get the session ID.
   *
   * @return a non-empty string that is the current session ID.
   */
  public String getSessionId();

  /**
   * Check to see if the export is to be an exact one, no questions asked.
   *
   * @return true for an exact copy.
   */
  public boolean isExact();

  /**
   * Check to see if the copy should include the course membership (users).
   *
   * @return true if the membership is to be included.
   */
  public boolean isCourseMembershipIncluded();

  /**
   * Check to see if the copy should include the gradebook.
   *
   * @return true if the gradebook is to be included.
   */
  public boolean isCourseGradebookIncluded();

  /**
   * Copy a formatted text string into a new content item.  The formatted text is
   * scanned for embedded file system entries that are then copied.
   *
   * The following two entries are converted.
   * <ul>
   * <li>?viewContent=idxx means the id is contained in the context's entry and
   * will be mapped with the embedded_links table.</li>
   * <li>?viewPlacement=idyy means the id is contained in the placement entry and
   * will be mapped with the embedded_links table.</li>
   * </ul>
   *
   * @param guid the GUID written to the manifest.  Unused if newContentId is set.
   * @param newContentId if a null ID, a new content is added to the db, otherwise the existing record is updated.
   * @param text the formatted text to copy.
   * @return the new resource ID as a string for use in the manifest.
   */
  public String copyVTBEText(String guid, Id newContentId, String text);

  /**
   * Lookup the new ID assigned to the old ID.
   *
   * @param oldId the old ID
   * @return the new ID or an empty new Id if not found.
   */
  public Id lookupIdMapping(Id oldId);

  /**
   * Logger through which the component reports status and errors for this copy run.
   */
  public CxComponentLogger getLogger();
}
