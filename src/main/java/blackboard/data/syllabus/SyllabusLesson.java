package blackboard.data.syllabus;

import blackboard.base.FormattedText;

/**
 * One lesson of a course syllabus. Date and times are kept in the string form of the syllabus XML
 * file; a lesson without times has an empty lesson time.
 */
public class SyllabusLesson
{
  private String _position = "";
  private String _title = "";
  private FormattedText _description = new FormattedText( "", FormattedText.Type.DEFAULT );
  private String _lessonDate = "";
  private String _startTime = "";
  private String _endTime = "";
  /**
   * False at first, so a new lesson's getLessonTime gives " - " from its two empty times until
   * setHasNoTime is called.
   */
  private boolean _hasNoTime = false;
  private String _lessonTitleColor = "";

  public void setPosition( String position )
  {
    _position = position;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public FormattedText getDescription()
  {
    return _description;
  }

  public void setDescription( FormattedText description )
  {
    _description = description;
  }

  public String getLessonDate()
  {
    return _lessonDate;
  }

  public void setPersistentLessonDate( String lessonDate )
  {
    _lessonDate = lessonDate;
  }

  public String getPersistentStartTime()
  {
    return _startTime;
  }

  public String getPersistentEndTime()
  {
    return _endTime;
  }

  /**
   * Setting times clears the no-time flag, so whichever of this and setHasNoTime ran last decides
   * what getLessonTime shows.
   */
  public void setPersistentStartEndTimes( String startTime, String endTime )
  {
    _startTime = startTime;
    _endTime = endTime;
    _hasNoTime = false;
  }

  public boolean getHasNoTime()
  {
    return _hasNoTime;
  }

  /**
   * Leaves the stored start and end times in place; only getLessonTime hides them.
   */
  public void setHasNoTime()
  {
    _hasNoTime = true;
  }

  /** @return "start - end", or "" for a lesson without times */
  public String getLessonTime()
  {
    // For example, start "9:00" and end "10:30" give "9:00 - 10:30".
    return _hasNoTime ? "" : _startTime + " - " + _endTime;
  }

  public String getLessonTitleColor()
  {
    return _lessonTitleColor;
  }

  public void setLessonTitleColor( String lessonTitleColor )
  {
    _lessonTitleColor = lessonTitleColor;
  }
}
