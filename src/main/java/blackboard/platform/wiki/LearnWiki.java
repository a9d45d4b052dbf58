package blackboard.platform.wiki;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Connects the course's wiki data to the wiki system that backs it.
 */
public interface LearnWiki
{

  /**
   * Get Wiki 'id': the unique identifier in the context of the wiki system.
   *
   * @return the ID (title) for wiki
   */
  public String getIdString();

  /**
   * Set Wiki 'id': the unique identifier in the context of the wiki system.
   *
   * @param idString the ID (title) for wiki
   */
  public void setIdString(String idString);


  /**
   * Get Wiki name.
   *
   * @return the name for wiki
   */
  public String getName();

  /**
   * Set Wiki name.
   *
   * @param name the name for wiki
   */
  public void setName(String name);


  /**
   * Get Wiki description.
   *
   * @return the wiki's description
   */
  public FormattedText getDescription();

  /**
   * Set a wiki's description.
   *
   * @param description the wiki's description
   */
  public void setDescription(FormattedText description);


  /**
   * Set the General tab's "Select Availability" checkbox value.
   * UI representation: Setting availability to "No" will mean this wiki will not be available to anyone.
   *
   * @param isAvailable true or false representing "Yes" or "No" in the "Select Availability" checkbox
   */
  public void setIsAvailable(boolean isAvailable);

  /**
   * Get the General tab's "Select Availability" checkbox value.
   * See notes for setIsAvailable.
   *
   * See also: setIsAvailable(). This is only getter method for what setIsAvailable sets.
   * See also: getEndDate, getStartDate, setEndDate, setStartDate.
   *
   * @return a boolean which represents "Yes" in the "Select Availability" checkbox.
   */
  public boolean getIsAvailable();


  /**
   * Get Wiki Course ID
   *
   * @return the courseId for wiki
   */
  public Id getCourseId();

  /**
   * Set Wiki Course ID
   *
   * @param courseId the courseId for wiki
   */
  public void setCourseId(Id courseId);

  /**
   * Set start date for wiki
   *
   * @param startDate - the start date for the wiki
   */
  public void setStartDate(Calendar startDate);

  /**
   * Get start date for wiki
   *
   * @return the start date for the wiki
   */
  public Calendar getStartDate();

  /**
   * Set the end date for the wiki
   *
   * @param endDate - the end date for the wiki
   */
  public void setEndDate(Calendar endDate);

  /**
   * Get the end date for the wiki
   *
   * @return the end date for wiki
   */
  public Calendar getEndDate();

  /**
   * Get the readOnly flag for the wiki
   *
   * @return there read only flag for the wiki
   */
  public Boolean getIsReadOnly();

  /**
   * Set the readOnly flag for the wiki
   *
   * @param isReadOnly the read only flag for the wiki
   */
  public void setIsReadOnly(Boolean isReadOnly);

  /**
   * Get the comment readOnly flag for the wiki
   *
   * @return returns the read only flag for the wiki comments
   */
  public Boolean getIsCommentReadOnly();

  /**
   * Set the comment readOnly flag for the wiki
   *
   * @param isCommentReadOnly the wiki comment read only flag
   */
  public void setIsCommentReadOnly(Boolean isCommentReadOnly);

  /**
   * Get the unique identifier for WIKI.
   *
   * @return the unique identifier for the WIKI
   */
  public String getUniqueIdentifier();

  }
