/*
 * Read-only view of one self and peer assessment: its title, description and format type, its
 * availability, result-viewing, tracking and anonymity flags, how many items each participant
 * marks, its submission, marking and due dates, and the assessment, course and content ids it
 * belongs to.
 */
package blackboard.platform.selfpeer;

import blackboard.base.FormattedText;

import java.util.Calendar;

public abstract interface SelfPeerAssessment {
  /**
   * Restriction dates are returned as Strings, unlike the submission, marking and due dates, which
   * are Calendars.
   */
  public abstract String getRestrictEndDate();
  
  public abstract String getRestrictStartDate();
  
  public abstract String getRestrictToEndDate();
  
  public abstract String getRestrictToStartDate();
  
  public abstract boolean isAvailable();
  
  public abstract boolean isViewResult();
  
  public abstract boolean isTrack();
  
  public abstract String getTitle();
  
  public abstract String getDescription();
  
  public abstract boolean isAnonymous();
  
  public abstract boolean isSelfAssessment();
  
  public abstract int getNumberToMark();
  
  public abstract Calendar getStartDateSubmission();
  
  public abstract Calendar getEndDateSubmission();
  
  public abstract Calendar getStartDateMarking();
  
  public abstract Calendar getEndDateMarking();
  
  public abstract Calendar getDueDate();
  
  public abstract String getAssessmentId();
  
  public abstract String getCoursePkId();
  
  public abstract String getContentPkId();
  
  public abstract int getTotalPointsPossible();
  
  public abstract FormattedText.Type getFormatType();
}
