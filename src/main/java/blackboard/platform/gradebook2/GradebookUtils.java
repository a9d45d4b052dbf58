package blackboard.platform.gradebook2;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.ValidationUtility;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;

public class GradebookUtils
{
  /**
   * Single shared instance handed out by the factory; the class keeps no state between calls, so
   * sharing it is harmless.
   */
  public static final IFactory<GradebookUtils> Factory = SingletonFactory.getFactory(new GradebookUtils());


  /**
   * This method returns the gradebook display data for an item/user.  There are a number of conditions
   * that are tested against, and all of them must resolve as true for the data to be displayed.
   *
   * @param outcomeDefIdStr
   *          The outcomeDefinitionId erroneously called cvid (the string form).  This method turns it into
   *          a GradableItemId.  Generating the DataType from the string form.
   * @param courseMembershipIdStr
   *          This is the string form of the course membership id.  Though in truth what it is is the
   *          CourseUserInformationId.  This method generates the datatype when it generates the id.
   *
   * @return A string array with a size of 2, or null if nothing should be displayed.  The first element
   *          (zero) is the aggregated grade, which is returned as text.  The second element (one) is the
   *          localized name of the aggregation model of the item.
   * @throws BbSecurityException
   * @throws PersistenceException
   */
  public String[] getCurrentGradeMetadata(String courseMembershipIdStr,
                                          String outcomeDefIdStr)
      throws BbSecurityException, PersistenceException
  {
    String[] arrayToReturn = new String[2];
    String   aggregatedGrade = null;
    String   aggregationModel = null;
    
    GradebookManager gbMgr = GradebookManagerFactory.getInstance();
    Id courseUserId = Id.generateId(CourseUserInformation.DATA_TYPE, courseMembershipIdStr);
    Id gradeableItemId = Id.generateId(GradableItem.DATA_TYPE, outcomeDefIdStr);
    GradeDetail grade = gbMgr.getGradeDetailWithAttemptsAndHistory(gradeableItemId, courseUserId);
    // The item comes from the grade record when one exists, otherwise it is loaded by id. Nothing
    // is returned unless both the grade and the item are found.
    GradableItem item = grade != null ? grade.getGradableItem() : gbMgr.getGradebookItem(gradeableItemId);

    if (item != null && grade != null)
    {
      // A row with neither an attempt nor an override yields no data, and the method returns null.
      if (!grade.isNoAttemptAndNoOverride())
      {
        String gradeStatusKey = grade.getGradeStatusKey(item.getAggregationModel(), true);
        boolean needsGrading = gradeStatusKey != null && gradeStatusKey.equals("gradebook.needs_grading");
        boolean inProgress = gradeStatusKey != null && gradeStatusKey.equals("gradebook.in_progress");
        // For needs-grading or in-progress statuses, or when attempts are hidden, the grade stays
        // null, and the method then returns null.
        if (!needsGrading && !inProgress && !item.isHideAttempt())
        {
          aggregatedGrade = grade.getGrade(item.getAggregationModel(), true);
        }
        // if possible multiple attempts, non-empty grade and user can see all attempts
        // calculation model should be displayed.
        if ((null != aggregatedGrade && !aggregatedGrade.equals("")) &&
            (item.isAllowMultipleAttempts() || (item.getScoreProvider() != null && item.getScoreProvider().isAllowMultiple())))
        {
          // The bundle key is built from the model name: "gradebook." followed by the aggregation
          // model's toString.
          aggregationModel = BundleManagerFactory.getInstance().getBundle("gradebook2").getString("gradebook." + item.getAggregationModel().toString());
        }
      }
    }



    // A result depends on aggregationModel. A grade on an item that allows only one attempt still
    // returns null, so callers get either both elements or nothing.
    if (null != aggregationModel) {
      arrayToReturn[0] = aggregatedGrade;
      arrayToReturn[1] = aggregationModel;
      return arrayToReturn;
    } else {
      return null;
    }
  }


  /**
   * This method resets the override grade value for the student to whatever it would be with the actual
   * grade detail.
   *
   * @param courseMembershipIdStr
   *          This is the string form of the CourseUserInformationId.  This method generates the datatype
   *          when it generates the id.
   * @param outcomeDefIdStr
   *          The outcomeDefinitionId erroneously called cvid (the string form).  This method turns it into
   *          a GradableItemId.  Generating the DataType from the string form.
   * @throws PersistenceException
   * @throws BbSecurityException
   */
  public void revertOverrideGrade(String courseMembershipIdStr,
                                  String outcomeDefIdStr)
      throws PersistenceException, BbSecurityException
  {
    Id courseUserId = Id.generateId(CourseUserInformation.DATA_TYPE, courseMembershipIdStr);
    Id gradeableItemId = Id.generateId(GradableItem.DATA_TYPE, outcomeDefIdStr);
    // Only the id, user, item, override and exempt fields are set before the update.
    GradeDetail gd = new GradeDetail();

    GradebookManager manager = blackboard.platform.gradebook2.GradebookManagerFactory.getInstance();
    // The id must be set before the exempt lookup below, which reads by this id.
    gd.setId(manager.getOrCreateGradeId(courseUserId, gradeableItemId));
    gd.setCourseUserId(courseUserId);
    gd.setGradableItemId(gradeableItemId);
    gd.setManualScore(new Double("0.00")); // reset
    gd.setManualGrade("-");// reset
    // The stored exempt flag is copied onto the detail so that saving the reset override keeps it.
    gd.setExempt(GradeDAO.get().isExempted(gd.getId()));
    // saves the grade detail with the reset override, keeping the current exempt value
    manager.updateOverride(gd, false, false, false);
    // The notification is sent only after the override has been saved.
    manager.handleGradeDetailNotification(gradeableItemId, gd, courseUserId);
  }


  /**
   * This method takes the cvid parameter of the query string and validates that it is correct, so we
   * don't allow garbage Id's into the database to be treated as actual ID numbers.
   *
   * @param cvid the cvid parameter of the query string
   * @throws BbSecurityException if the cvid is not a valid Id.
   */
  public void validateCVID(String cvid) throws BbSecurityException
  {
    // if the string is empty or is the full grade center marker there is nothing to validate
    String originalCvid = cvid;
    // An empty value or "fullGC" is accepted without any check.
    if (StringUtil.notEmpty(cvid) && !StringUtil.isEqual(cvid, "fullGC")) {
      // we might have a cv_ prefix.  Remove it.
      cvid = cvid.replaceFirst("cv_", "");
      // we might have a gp_ prefix instead.  Remove it.
      cvid = cvid.replaceFirst("gp_", "");

      // The prefixes are stripped first, so "cv_123" is checked as "123". Only the first
      // occurrence of each prefix is removed.
      try {
        // an integer is accepted as is.

        Integer.valueOf(cvid);

      } catch (NumberFormatException nfe) {
        // otherwise it has to be a valid pk1
        if (!ValidationUtility.isValidPkId(cvid)) {
          // The message reports the value as received, prefix included.
          throw new BbSecurityException("The cvid parameter is not valid: " + originalCvid);
        }
      }

    }
  }

  
  /**
   * Utility method to get the DataType of the refactored ResultObject
   */
  public DataType getDataTypeOfResultObject() throws RuntimeException
  {
    // The class is looked up by name at runtime, so there is no compile-time reference to
    // ResultObject. Any failure, such as a missing class or field or denied access, is rethrown
    // unchecked.
    try
    {
      Class<?> resultObjectClass = Class.forName("blackboard.data.qti.results.ResultObject");
      Field dataType = resultObjectClass.getDeclaredField("DATA_TYPE");
      // A null target reads the static field.
      return (DataType) dataType.get(null);
    } 
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * This will take a double and format it according to the bbLocale percent format.
   *
   * @param percent to format
   * @param bbLocale
   * @return The formatted percentage
   */
  public String formatPercent(double percent, BbLocale bbLocale)
  {
    return getPercentFormat(bbLocale).format(percent);
  }

  /**
   * This will parse a percent string into a double according to the bbLocale percent format.
   *
   * @param percent to parse
   * @param bbLocale
   * @return the double value of the result
   * @throws ParseException
   */
  public double parsePercent(String percent, BbLocale bbLocale) throws ParseException
  {
    // Parsing with a percent format divides by 100, so "50%" gives 0.5. Text that does not start
    // with a number throws ParseException.
    return getPercentFormat(bbLocale).parse(percent).doubleValue();
  }

  /**
   * Simply sets the maximum and minimum fraction digits then sets the rounding mode.
   *
   * @param bbLocale the bbLocale to base the formatting off of
   * @return a NumberFormat
   */
  private NumberFormat getPercentFormat(BbLocale bbLocale)
  {
    NumberFormat fmt = bbLocale.getPercentFormat();
    fmt.setMaximumFractionDigits(5); // 99.99999%
    fmt.setMinimumFractionDigits(2); // 99.99%
    // Digits past the fifth are truncated, not rounded. 0.123456789 formats as 12.34567%, and 0.5
    // is padded to 50.00%.
    fmt.setRoundingMode(RoundingMode.DOWN);
    return fmt;
  }

}
