/*
 * Copies criteria from one rule to another, picks a "copy of" title that no other rule of a
 * content item uses, and tells basic rules from advanced ones. copyCriteria picks a copy method on
 * the criteria helper by the criterion's rule type. The title search loads the content item's
 * rules and tries new numbered titles until one is free. getIsBasicRule counts a rule's criteria
 * by category. The title search needs the resource bundle that the constructor loads; the static
 * check needs no instance.
 */
package blackboard.data.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Iterator;
import java.util.List;

/**
 * Helper methods for copying and inspecting availability rules
 */
public class AvailabilityRuleUtil
{

  BbResourceBundle _bundleAvlRule = null;
  BbResourceBundle _bundleCommon = null;
  BbLocale _locale = null;

  /**
   * Constructor
   */
  public AvailabilityRuleUtil()
  {

    // If any lookup throws, the stack trace is printed and the fields that were not yet set stay
    // null; getNextSafeRuleName needs _bundleAvlRule to be set.
    try
    {
      _locale = LocaleManagerFactory.getInstance().getLocale();
      _bundleAvlRule = BundleManagerFactory.getInstance().getBundle("avlrule");
      _bundleCommon = BundleManagerFactory.getInstance().getBundle("common");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Copy criteria
   * @param criteriaSource
   * @param ruleIdTarget
   */
  public void copyCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget)
  throws PersistenceException, ValidationException
  {
    AvailabilityCriteriaUtil acUtil = AvailabilityCriteriaUtil.getInstance();


    // GRADE_RANGE and GRADE_RANGE_PERCENT share one copy method; a criterion of any other type, or
    // with a null type, is not copied at all.
    if (criteriaSource.getRuleType() == AvailabilityCriteria.RuleType.DATE_RANGE)
    {
      acUtil.copyDateCriteria(criteriaSource, ruleIdTarget);
    }
    else if (criteriaSource.getRuleType() == AvailabilityCriteria.RuleType.CONTENT_REVIEWED)
    {
      acUtil.copyContentReviewedCriteria(criteriaSource, ruleIdTarget);
    }
    else if (criteriaSource.getRuleType() == AvailabilityCriteria.RuleType.GRADE_COMPLETED)
    {
      acUtil.copyGradeCompletedCriteria(criteriaSource, ruleIdTarget);
    }
    else if ((criteriaSource.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE) ||
             (criteriaSource.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
    {
      acUtil.copyGradeRangeCriteria(criteriaSource, ruleIdTarget);
    }
    else if(criteriaSource.getRuleType() == AvailabilityCriteria.RuleType.ACL)
    {
      acUtil.copyACLCriteria(criteriaSource, ruleIdTarget);
    }
  }

  /**
   * Get next safe name
   * @param ruleNameCurrent
   * @param contentId
   * @return a "copy of" rule title not used by any rule of the content item
   */
  public String getNextSafeRuleName(String ruleNameCurrent, Id contentId)
  throws PersistenceException, KeyNotFoundException
  {
    // The label is filled with an empty argument for the first try; retries fill the same slot
    // with a number.
    String strLCopyOf = _bundleAvlRule.getString("rule.copyof.label", new String[]
    { "" });

    String safeDestName = strLCopyOf + " " + ruleNameCurrent;

    AvailabilityRuleDbLoader loaderRule = AvailabilityRuleDbLoader.Default.getInstance();

    List<AvailabilityRule> llRules = loaderRule.loadByContentId(contentId);
    // With no rules on the content item, the first title is returned without any comparison.
    if (!llRules.isEmpty())
    {
      int count = 0;
      boolean bSafeFound = false;
      // Each pass checks the current title against every rule title, ignoring case. For example,
      // if titles matching the first try and the "(1)" try both exist, count moves to 1 and then
      // to 2, and the title built with " (2)" is returned. The loop ends because a finite list can
      // match only a finite number of titles.
      while (!bSafeFound)
      {
        Iterator<AvailabilityRule> iterRules = llRules.iterator();
        AvailabilityRule rule;
        boolean bMatch = false;
        while (iterRules.hasNext())
        {
          rule = iterRules.next();

          if (safeDestName.equalsIgnoreCase(rule.getTitle()))
          {
            bMatch = true;
          }
        }
        if (!bMatch)
        {
          bSafeFound = true;
        }
        else
        {
          count++;

          safeDestName = _bundleAvlRule.getString("rule.copyof.label", new String[]
          { " (" + count + ")" }) + " " + ruleNameCurrent;
        }
      }
    }

    return (safeDestName);
  }

  /**
   * Determine whether rule is basic (as opposed to advanced) rule
   * @param ruleId
   */
  public static boolean getIsBasicRule(Id ruleId)
  throws PersistenceException, KeyNotFoundException
  {
    AvailabilityCriteriaDbLoader loaderCriteria = AvailabilityCriteriaDbLoader.Default.getInstance();
    // Being static, this check uses neither the resource bundle nor the locale.
    List<AvailabilityCriteria> llCriteria = loaderCriteria.loadByRuleId(ruleId);

    int iContentReviewedCount = 0;
    int iDateRangeCount = 0;
    int iGradebookCount = 0;
    int iACLCount = 0;

    // An empty criteria list counts as a basic rule.
    if (!llCriteria.isEmpty())
    {
      Iterator<AvailabilityCriteria> iterCriteria = llCriteria.iterator();
      while (iterCriteria.hasNext())
      {
        AvailabilityCriteria criteria = iterCriteria.next();

        if ((criteria.getRuleType() == AvailabilityCriteria.RuleType.ACL))
        {
          iACLCount++;
        }
        else if ((criteria.getRuleType() == AvailabilityCriteria.RuleType.CONTENT_REVIEWED))
        {
          iContentReviewedCount++;
        }
        else if ((criteria.getRuleType() == AvailabilityCriteria.RuleType.DATE_RANGE))
        {
          iDateRangeCount++;
        }
        else if ((criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_COMPLETED) ||
            (criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE) ||
            (criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
        {
          iGradebookCount++;
        }
      }
    }
    else
    {
      return (true);
    }

    /*if more than one criteria of a certain type exists this is an advanced rule*/

    boolean bDatesOk = iDateRangeCount < 2;
    boolean bMembershipsOk = iACLCount < 2;
    boolean bReviewContentOk = iContentReviewedCount < 2;
    boolean bGradesOk = iGradebookCount < 2;

    // Example: two date-range criteria and one ACL criterion give iDateRangeCount 2, so bDatesOk
    // is false and the rule is not basic. A criterion with a null type is not counted at all.
    boolean bRuleIsBasic = bDatesOk && bMembershipsOk && bReviewContentOk && bGradesOk;
    return (bRuleIsBasic);
  }

}
