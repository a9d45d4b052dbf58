/*
 * Holds one response row for display: submitter, evaluator, review and evaluation dates, counts
 * and the in-progress flag, filled through setters after construction. Names and dates are
 * formatted with the current locale, and a missing date shows the common "none" text.
 * Submitted-date, URL and instrument members of ResponseDetailView are left to subclasses.
 */
package blackboard.platform.response.service;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.UrlUtil;

import java.util.Calendar;

/**
 * Implements some common methods for the response detail view.
 * 
 */
public abstract class AbstractResponseDetailView
    implements ResponseDetailView
{
  protected final User _submitter;
  protected final User _evaluator;
  protected Calendar _reviewDate;
  protected Calendar _evalDate;
  protected boolean _evalInProgress;
  protected int _evaluationCount;
  protected int _responseCount;

  public AbstractResponseDetailView(User submitter, User evaluator)
  {
    _submitter = submitter;
    _evaluator = evaluator;
  }

  @Override
  public String getResponseCountAsString()
  {
    // The count is passed as text into the review.response_count message of the clp_response
    // bundle.
    return BundleManagerFactory.getInstance().getBundle("clp_response")
        .getString("review.response_count", Integer.toString(_responseCount));
  }

  @Override
  public void setResponseCount(int responseCount)
  {
    _responseCount = responseCount;
  }

  @Override
  public User getSubmitter()
  {
    return _submitter;
  }

  @Override
  public String getSubmitterDisplayName()
  {
    return userDisplayName(_submitter);
  }

  @Override
  public User getEvaluator()
  {
    return _evaluator;
  }

  @Override
  public String getEvaluatorDisplayName()
  {
    return userDisplayName(_evaluator);
  }

  protected String userDisplayName(User user)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // Uses the current locale's DEFAULT name format.
    return locale.formatName(user, BbLocale.Name.DEFAULT);
  }

  @Override
  public void setReviewDate(Calendar cal)
  {
    _reviewDate = cal;
  }

  @Override
  public Calendar getReviewDate()
  {
    return _reviewDate;
  }

  @Override
  public String getReviewDateStr()
  {
    return dateAsString(_reviewDate);
  }

  @Override
  public boolean isEvaluated()
  {
    // Evaluation status depends on the review date alone, not on the evaluation date.
    return _reviewDate != null;
  }

  /**
   * Generates a review link from the base url, adding the dispatch parameter
   * and the id parameter.
   * 
   * @param baseUrl String baseUrl
   * @param dispatch String The value of the dispatch parameter
   * @param idParameterName String The parameter name for the id
   * @param id Id to pass to the url
   * @return String review Url
   */
  protected String generateReviewUrl(String baseUrl, String dispatch, String idParameterName, Id id)
  {
    // The dispatch parameter is added first, then the id; a null id adds the parameter with an
    // empty value.
    String url = UrlUtil.addParameterToUrl(baseUrl, "dispatch", dispatch, false);
    return UrlUtil.addParameterToUrl(url, idParameterName, (id == null ? "" : id.getExternalString()), false);
  }

  @Override
  public void setEvalDate(Calendar eval)
  {
    _evalDate = eval;
  }

  @Override
  public Calendar getEvalDate()
  {
    if (_evalDate == null)
    {
      if (_evalInProgress)
      {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1900);
        return cal;
      }
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, 1899);
      return cal;
    }

    return _evalDate;
  }

  @Override
  public String getEvalDateStr()
  {
    return dateAsString(_evalDate);
  }

  /**
   * @return the calendar formatted as a date and time string
   */
  protected String dateAsString(Calendar cal)
  {
    // Shared by the review and evaluation date strings, so both show the same bundle text when
    // empty.
    if (cal == null)
    {
      return LocalizationUtil.getBundleString("common", "status.none");
    }

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(cal.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  @Override
  public boolean getEvaluationInProgress()
  {
    return _evalInProgress;
  }

  @Override
  public void setEvaluationInProgress(boolean flag)
  {
    _evalInProgress = flag;
  }

  @Override
  public void setEvaluationCount(int count)
  {
    _evaluationCount = count;
  }

  @Override
  public int getEvaluationCount()
  {
    return _evaluationCount;
  }
}
