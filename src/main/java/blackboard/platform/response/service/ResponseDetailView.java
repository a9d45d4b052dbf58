/*
 * Defines what a listing shows for one user's response: the submitter and evaluator with display
 * names, submitted, review and evaluation dates and their text forms, response and evaluation
 * counts, the in-progress flag, preview, evaluation and publish URLs, and the instrument id and
 * name.
 */
package blackboard.platform.response.service;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Interface to define what data to display for a response for a particular
 * user.
 * 
 */
public interface ResponseDetailView
{
  public String getSubmittedDateStr();

  public String getPreviewUrl();

  public String getEvalUrl();

  public String getPublishUrl();

  public Calendar getSubmittedDate();

  public String getResponseCountAsString();

  public void setResponseCount(int responseCount);

  public User getSubmitter();

  public String getSubmitterDisplayName();

  public void setReviewDate(Calendar reviewDate);

  public Calendar getReviewDate();

  public String getReviewDateStr();

  /**
   * Implementations may base this on the review date alone, as AbstractResponseDetailView does.
   */
  public boolean isEvaluated();

  public void setEvaluationCount(int count);

  public int getEvaluationCount();

  public User getEvaluator();

  public String getEvaluatorDisplayName();

  public void setEvaluationInProgress(boolean flag);

  public boolean getEvaluationInProgress();

  public void setEvalDate(Calendar evalDate);

  public Calendar getEvalDate();

  public String getEvalDateStr();
  
  public Id getInstrumentId();
  
  public String getInstrumentName();
}
