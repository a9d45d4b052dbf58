/*
 * Builds display text, edit links and validity checks for adaptive release availability criteria
 * of the date, content-reviewed, gradebook and membership kinds, and saves changes to them. Each
 * instance comes from getInstance. Its constructor resolves the locale, three resource bundles,
 * the loaders and persisters, and the localized phrases once, and every method then shares those
 * fields. getDescription first runs getDependencyIsValid, then branches by rule type to load the
 * related content, gradebook item or membership predicates. The set methods load an existing
 * criterion by id, refuse one that belongs to another rule, and persist the change, while the copy
 * methods rebuild a criterion under a different rule.
 */
package blackboard.data.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbLoader;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbPersister;
import blackboard.persist.content.avlrule.ACLPortalRolePredicateDbLoader;
import blackboard.persist.content.avlrule.ACLUserPredicateDbLoader;
import blackboard.persist.content.avlrule.ACLUserPredicateDbPersister;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.platform.content.AvailabilityManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.security.EscapeUtility;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.InlineReceiptUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The class is final and its constructor is private, so instances come only from getInstance. The
 * only state is the fields filled at construction, and no method keeps per-call data in them.
 */
public final class AvailabilityCriteriaUtil
  {
    //Convenience variables
    BbResourceBundle _bundleAvlRule = null;
    /**
     * The tags and common bundles supply the date and comparison wording, and the avlrule bundle
     * supplies the criteria wording.
     */
    BbResourceBundle _bundleTags = null;
    BbResourceBundle _bundleCommon = null;
    /**
     * Captured once at construction, and every date in getDescription is formatted with it, so an
     * instance reflects the locale in effect when it was created.
     */
    BbLocale _locale = null;
    
    //Loader/persister objects
    AvailabilityCriteriaDbLoader _loaderCriteria = null;
    /**
     * The three ACL loaders together decide both membership validity and the membership
     * description. The criteria loader and persister handle the criterion records themselves.
     */
    ACLUserPredicateDbLoader _loaderACLUser = null;
    ACLGroupPredicateDbLoader _loaderACLGroup = null;
    ACLPortalRolePredicateDbLoader _loaderACLPortalRole = null;
    OutcomeDefinitionDbLoader _loaderOutcomeDef = null;
    ContentDbLoader _loaderContent = null;
    AvailabilityCriteriaDbPersister _persistCriteria = null;
    ACLUserPredicateDbPersister _persistACLUser = null;
    ACLGroupPredicateDbPersister _persistACLGroup = null;
    
    /**
     * Used only by setContentReviewedCriteria, to turn on the reviewable flag of the content a
     * criterion points at.
     */
    ContentDbPersister _contentPersister = null;
    

    /*
     * Localized strings used when building criteria descriptions.
     */
    String strLNoCriteria = null;
    /**
     * These phrases are concatenated with values in getDescription. Their wording comes from the
     * bundles, while the joining spaces and commas come from this class.
     */
    String strLDisplayAfter = null;
    String strLDisplayUntil = null;
    String strLAttempt = null;
    String strLLessThan = null;
    String strLGreaterThan = null;
    String strLEqualTo = null;
    String strLAnd = null;
    String strLBetween = null;
    /**
     * Read through LocalizationUtil rather than the cached avlrule bundle; getDescription wraps it
     * in an inline-styled span.
     */
    String strLInvalidCriterion = null;
    
    //Constructor: initializes loader and string variables
    private AvailabilityCriteriaUtil() throws PersistenceException, KeyNotFoundException
      {
        // Every lookup here runs again on each getInstance call, because nothing is cached across
        // instances.
        _locale = LocaleManagerFactory.getInstance().getLocale();
        _bundleAvlRule = BundleManagerFactory.getInstance().getBundle("avlrule");
        _bundleTags = BundleManagerFactory.getInstance().getBundle("tags");
        _bundleCommon = BundleManagerFactory.getInstance().getBundle("common");

        _loaderContent = ContentDbLoader.Default.getInstance();
        _loaderCriteria = AvailabilityCriteriaDbLoader.Default.getInstance();
        _loaderACLUser = ACLUserPredicateDbLoader.Default.getInstance();
        _loaderACLGroup = ACLGroupPredicateDbLoader.Default.getInstance();
        _loaderACLPortalRole = ACLPortalRolePredicateDbLoader.Default.getInstance();
        _loaderOutcomeDef = OutcomeDefinitionDbLoader.Default.getInstance();

        _contentPersister = ContentDbPersister.Default.getInstance();
        _persistCriteria = AvailabilityCriteriaDbPersister.Default.getInstance();
        _persistACLUser = ACLUserPredicateDbPersister.Default.getInstance();
        _persistACLGroup = ACLGroupPredicateDbPersister.Default.getInstance();
        
        // Resolved once here so getDescription can reuse the same strings for every criterion it
        // describes on this instance.
        strLNoCriteria = _bundleAvlRule.getString("criteria.nocriteraforrule");
        strLDisplayAfter = _bundleTags.getString("date.display_after");
        strLDisplayUntil = _bundleTags.getString("date.display_until");
        strLAttempt = _bundleAvlRule.getString("criteria.gradebookitem.attempt.label");
        strLLessThan = _bundleCommon.getString("compare.lessthanequalto");
        strLGreaterThan = _bundleCommon.getString("compare.greaterthanequalto");
        strLEqualTo = _bundleCommon.getString("compare.equalto");
        strLAnd = _bundleCommon.getString("compare.and");
        strLBetween = _bundleCommon.getString("compare.between");
        strLInvalidCriterion = LocalizationUtil.getBundleString("avlrule", "criteria.invalid.dependency");

      }
    
    public static AvailabilityCriteriaUtil getInstance() throws PersistenceException
      {
          // Each call builds a fresh instance, which also picks up the locale current at that
          // moment.
          AvailabilityCriteriaUtil acUtil = new AvailabilityCriteriaUtil();
        return acUtil;
      }
    /**
     * Returns a short label describing the type of criteria in terms of how it ties to an adaptive release
     * rule. The rule label is used as the first cell of the criteria row in a table on the first page of the
     * adaptive release rule creation/editing interface.
     * 
     * @param criteria The criteria object to return the label for.
     * @return Returns the text label for the given criteria object
     */
    public String getLabel(AvailabilityCriteria criteria)
      {
        // Delegates to the rule-type overload so that both entry points share one mapping from
        // type to label.
        return getLabel(criteria.getRuleType());
      }

    /**
     * Returns a short label describing the rule type in terms of how it ties to an adaptive release
     * rule. The rule label is used as the first cell of the criteria row in a table on the first page of the
     * adaptive release rule creation/editing interface.
     * 
     * @param ruleType The rule type to return the label for.
     * @return Returns the text label for the given criteria object
     */
    public String getLabel(AvailabilityCriteria.RuleType ruleType)
      {       
          // The three gradebook rule types share one label. A null or any other rule type falls
          // through to the unknown label instead of failing. Labels are looked up on each call
          // through LocalizationUtil rather than from the cached bundles.
          if(ruleType == AvailabilityCriteria.RuleType.ACL)
              return LocalizationUtil.getBundleString("avlrule", "criteria.membership.label");
        else if(ruleType == AvailabilityCriteria.RuleType.CONTENT_REVIEWED)
          return LocalizationUtil.getBundleString("avlrule", "criteria.reviewstatus.label");
        else if(ruleType == AvailabilityCriteria.RuleType.DATE_RANGE)
            return LocalizationUtil.getBundleString("avlrule", "criteria.date.label");
        else if(ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED || ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE
                    || ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT)
            return LocalizationUtil.getBundleString("avlrule", "criteria.gradebookitem.label");
        else return LocalizationUtil.getBundleString("avlrule", "criteria.unknown.label");
      }  

    /**
     * Reports whether a criterion still has what it depends on. Content-reviewed needs its
     * reviewed content id set, the three grade types need an outcome definition id, a date range
     * needs a start or an end date, and membership needs at least one user, group or portal role
     * predicate. Any other rule type counts as valid. getDescription calls this first and shows
     * the invalid-dependency message when it returns false.
     */
    public boolean getDependencyIsValid(AvailabilityCriteria criteria) throws PersistenceException
      {
        boolean bIsValid = true;
        if(criteria.getRuleType() == AvailabilityCriteria.RuleType.CONTENT_REVIEWED )
          {
            if(!((ContentReviewedCriteria)criteria).getReviewedContentId().isSet())
              {
                bIsValid = false;
              }
          }
        else if(criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_COMPLETED || criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE ||
                    criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT)
          {
            // Both range types are read through the GradeCompletedCriteria cast here, so all three
            // grade types share the same outcome definition id check.
            if(!((GradeCompletedCriteria)criteria).getOutcomeDefinitionId().isSet())
              {
                bIsValid = false;
              }
          }
        
        else if(criteria.getRuleType() == AvailabilityCriteria.RuleType.DATE_RANGE)
          {
            // Either bound alone is enough: a criterion with only an end date is valid, while one
            // with neither date is not.
            bIsValid = (null != ((DateRangeCriteria)criteria).getStartDate() || null != ((DateRangeCriteria)criteria).getEndDate());
          }
        else if(criteria.getRuleType() == AvailabilityCriteria.RuleType.ACL)
          {
            // The || chain stops at the first non-empty list, so the group and portal role loads
            // run only when the earlier lists are empty. This makes up to three loads per call.
            bIsValid = ( !_loaderACLUser.loadByCriteriaId(criteria.getId()).isEmpty() ||
                         !_loaderACLGroup.loadByCriteriaId(criteria.getId()).isEmpty() ||
                         !_loaderACLPortalRole.loadByCriteriaId(criteria.getId()).isEmpty()
                       );
          }
        return bIsValid;
      }

    /**
     * Returns a description of the given criteria object that can be used to describe the criteria
     * on the criteria selection interface. If the criteria's dependency is invalid, an invalid
     * dependency message is returned instead.
     * 
     * @param criteria The criteria object to return the description for.
     * @return Returns the text description for the given criteria object
     */
    public String getDescription(AvailabilityCriteria criteria) 
    throws KeyNotFoundException, PersistenceException, PersistenceRuntimeException, BbSecurityException
      {
        StringBuilder strbReturnValue = new StringBuilder();
        //If an invalid criteria, place invalid dependency message and disable other fields
        if(!getDependencyIsValid(criteria))
          {
            // The invalid message replaces the whole description, and nothing about the criterion
            // itself is loaded. Because this branch returns markup, the result must be rendered as
            // HTML, which is also why titles below are escaped.
            strbReturnValue.append("<span style='color:#222222'><em>" + strLInvalidCriterion + "</em></span>");
          }
        else
        {
            AvailabilityCriteria.RuleType ruleType = criteria.getRuleType();
            //If type is ACL Criteria ("Membership")
            if(ruleType == AvailabilityCriteria.RuleType.ACL)
              {
                boolean bhasPrevious = false;
                
                // Each non-empty predicate list adds its size and a label, joined by commas. For
                // example, three users, two groups and no roles give "3 <users label>, 2 <groups
                // label>". bhasPrevious records whether a separator is needed before the next
                // part.
                List<ACLUserPredicate> lACLUser =  _loaderACLUser.loadByCriteriaId(criteria.getId());
                if(!lACLUser.isEmpty())
                  {
                    strbReturnValue.append(lACLUser.size() + " " + LocalizationUtil.getBundleString("avlrule", "criteria.membership.users"));
                    bhasPrevious = true;
                  }
                
                List<ACLGroupPredicate> lACLGroup =  _loaderACLGroup.loadByCriteriaId(criteria.getId());
                if(!lACLGroup.isEmpty())
                {
                    if(bhasPrevious) strbReturnValue.append(", ");
                    strbReturnValue.append(lACLGroup.size() + " " + LocalizationUtil.getBundleString("avlrule", "criteria.membership.groups"));
                    bhasPrevious = true;
                }
                  
               List<ACLPortalRolePredicate> lACLPortalRole = _loaderACLPortalRole.loadByCriteriaId(criteria.getId());
               if(!lACLPortalRole.isEmpty())
               {
                   if(bhasPrevious) strbReturnValue.append(", ");
                   // bhasPrevious is not updated after the roles because nothing is appended after
                   // this part.
                   strbReturnValue.append(lACLPortalRole.size() + " " + LocalizationUtil.getBundleString("avlrule", "criteria.membership.institutionroles"));
               }
              }
            
            //If type is Date Criteria ("Date")
            else if(ruleType == AvailabilityCriteria.RuleType.DATE_RANGE)
              {
                // The criterion is reloaded by id, so the dates shown are the stored ones rather
                // than whatever the passed object holds.
                DateRangeCriteria dateCriteria = (DateRangeCriteria)_loaderCriteria.loadById(criteria.getId());
                if( dateCriteria.getStartDate() != null)
                  {
                    strbReturnValue.append(strLDisplayAfter + " ");
                    strbReturnValue.append(_locale.formatDateTime(dateCriteria.getStartDate().getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT));
                  }
                if( dateCriteria.getEndDate() != null)
                  {
                    // The separator is added only when a start date was written, so a lone end
                    // date gives just "<display until> date".
                    if( dateCriteria.getStartDate() != null) strbReturnValue.append(", ");
                    
                    strbReturnValue.append(strLDisplayUntil + " ");
                    strbReturnValue.append(_locale.formatDateTime(dateCriteria.getEndDate().getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT));
                  }
              }
            else if(ruleType == AvailabilityCriteria.RuleType.CONTENT_REVIEWED )
              {
                Id idContent = ((ContentReviewedCriteria)criteria).getReviewedContentId();
                // getDependencyIsValid has already confirmed that this id is set. The title is
                // escaped because the returned text is rendered as HTML.
                Content contentReview = _loaderContent.loadById(idContent);
                
                strbReturnValue.append(EscapeUtility.escapeForHTML(contentReview.getTitle()));
              }
            else if(ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED || ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE
                    || ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT)
              {
                // Looks up the gradebook item for the criterion's outcome definition id. Its
                // escaped title starts the text, and the rule detail follows in parentheses.
                GradableItem gradableItem =
                  GradebookManagerFactory.getInstance().getGradebookItem(((GradeCompletedCriteria)criteria).getOutcomeDefinitionId());                
                
                strbReturnValue.append(EscapeUtility.escapeForHTML(gradableItem.getTitle()));
                strbReturnValue.append(" (");
                
                if(ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED)
                  strbReturnValue.append(strLAttempt);
                else
                  {
                    GradeRangeCriteria grc = (GradeRangeCriteria)criteria;
                    // Percent and raw ranges differ only in the formatter and the scaling; the
                    // comparison wording below is shared by both.
                    boolean isPercent = (ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT);
                    Float max = grc.getMaxScore();
                    Float min = grc.getMinScore();
                    String maxStr = "";
                    String minStr = "";
                    if(isPercent)
                    {
                      NumberFormat formatter = LocalizationUtil.getPercentFormat();
                      // Stored percent scores are divided by 100 before formatting, so a stored 75
                      // reaches the percent formatter as 0.75. Raw scores below go to the number
                      // formatter unchanged.
                      if(max != null) maxStr = formatter.format(max / 100.0);
                      if(min != null) minStr = formatter.format(min / 100.0);
                    }
                    else
                    {
                      NumberFormat formatter = LocalizationUtil.getNumberFormat();
                      if(max != null) maxStr = formatter.format(max);
                      if(min != null) minStr = formatter.format(min);
                    }
                    // Both bounds set and equal give the equal-to wording, so min = max = 70
                    // yields "<equal to> 70". Both bounds set and different give, for min 60 and
                    // max 80, "<between> 60 <and> 80". With neither bound set nothing is appended,
                    // and the text ends in empty parentheses.
                    if(max != null && min != null) {
                      if(max.equals(min))
                      {
                        strbReturnValue.append(strLEqualTo + " " + maxStr);
                      }
                      else
                      {
                        strbReturnValue.append(strLBetween + " " + minStr + " " + strLAnd + " " + maxStr);
                      }
                    }
                      else 
                      {
                        // At most one of these appends, because this branch runs only when one or
                        // both bounds are null. Reading from grc again gives the same values as
                        // max and min.
                        if(grc.getMaxScore() != null) strbReturnValue.append(strLLessThan + " " + maxStr);
                        if(grc.getMinScore() != null) strbReturnValue.append(strLGreaterThan + " " + minStr);
                      }
                  }
                strbReturnValue.append(")");
              }
            else
              {
                // Reached only for rule types the branches above do not handle, which
                // getDependencyIsValid passes through as valid.
                strbReturnValue.append(strLNoCriteria);
              }
       }
        return strbReturnValue.toString();
      }



    /** 
     * Returns the link that takes you to the relevant criteria editing page when clicking on
     * a criteria row on the secondary adaptive release window.
     * @param criteria The type of criteria object to return a URL for.
     * @return String containing the URL to the appropriate criteria interface for the object passed
     */
    public String getModifyUrl(AvailabilityCriteria criteria)
      {
        String strUrl = null;
        AvailabilityCriteria.RuleType ruleType = criteria.getRuleType();
        
        // Chooses the editing action by rule type. All three grade types share the gradebook page,
        // and any other type falls back to the membership page. For example, a DATE_RANGE
        // criterion whose external id is X yields
        // /webapps/blackboard/execute/content/manageCriteriaDate?&crit_id=X&.
        if(ruleType == AvailabilityCriteria.RuleType.ACL)
          strUrl = "manageCriteriaMembership?";
        else if(ruleType == AvailabilityCriteria.RuleType.CONTENT_REVIEWED)
          strUrl = "manageCriteriaReview?";
        else if(ruleType == AvailabilityCriteria.RuleType.DATE_RANGE)
          strUrl = "manageCriteriaDate?";
        else if(ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED || ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE
                    || ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT)
          strUrl = "manageCriteriaGradebook?";
        else 
          strUrl = "manageCriteriaMembership?";

        return "/webapps/blackboard/execute/content/" + strUrl + "&" + 
                          "crit_id" + "=" + criteria.getId().toExternalString() + "&";
      }



    /**
     * Builds a new date criterion under the target rule with the source's start and end dates,
     * then persists it. The source must be a DateRangeCriteria, or the cast throws
     * ClassCastException. The source criterion itself is not modified.
     */
    public void copyDateCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget) throws PersistenceException, ValidationException
      {
        DateRangeCriteria criteriaTarget = new DateRangeCriteria();
        criteriaTarget.setRuleId(ruleIdTarget);
        criteriaTarget.setStartDate(((DateRangeCriteria)criteriaSource).getStartDate());
        criteriaTarget.setEndDate(((DateRangeCriteria)criteriaSource).getEndDate());
        
        _persistCriteria.persist(criteriaTarget);
      }


    /**
     * Follows the same pattern for content review, pointing the new criterion at the source's
     * reviewed content id. Unlike setContentReviewedCriteria, it does not touch the content's
     * reviewable flag.
     */
    public void copyContentReviewedCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget) throws PersistenceException, ValidationException
      {
        ContentReviewedCriteria criteriaTarget = new ContentReviewedCriteria();
        criteriaTarget.setRuleId(ruleIdTarget);
        criteriaTarget.setReviewedContentId(((ContentReviewedCriteria)criteriaSource).getReviewedContentId());
        
        _persistCriteria.persist(criteriaTarget);
      }



    /**
     * Copies only the outcome definition id. No validate call is made before persisting, unlike in
     * copyACLCriteria.
     */
    public void copyGradeCompletedCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget) throws PersistenceException, ValidationException
      {
        GradeCompletedCriteria criteriaTarget = new GradeCompletedCriteria();
        criteriaTarget.setRuleId(ruleIdTarget);
        criteriaTarget.setOutcomeDefinitionId(((GradeCompletedCriteria)criteriaSource).getOutcomeDefinitionId());
        _persistCriteria.persist(criteriaTarget);
      }

    public void copyGradeRangeCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget) throws PersistenceException, ValidationException
    {
      GradeRangeCriteria criteriaTarget = new GradeRangeCriteria();
      // The percent flag is recomputed from the source's rule type. Min and max are copied as they
      // are, so a bound that is null in the source stays null in the copy.
      if(criteriaSource.getRuleType().equals(AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
        criteriaTarget.setPercentRange(true);
      criteriaTarget.setRuleId(ruleIdTarget);
      criteriaTarget.setOutcomeDefinitionId(((GradeCompletedCriteria)criteriaSource).getOutcomeDefinitionId());
      criteriaTarget.setMinScore(((GradeRangeCriteria)criteriaSource).getMinScore());
      criteriaTarget.setMaxScore(((GradeRangeCriteria)criteriaSource).getMaxScore());
      _persistCriteria.persist(criteriaTarget);
    }
    
    public void copyACLCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget) throws PersistenceException, ValidationException
      {
        // The new criterion is validated and persisted first, so that it has an id for the
        // predicates created below to reference.
        ACLCriteria criteriaTarget = new ACLCriteria();
        criteriaTarget.setRuleId(ruleIdTarget);
        criteriaTarget.validate();
        _persistCriteria.persist(criteriaTarget);
        
        // Each user predicate of the source gets a matching predicate on the new criterion with
        // the same user id, and group predicates go through the same steps below. Only user and
        // group predicates are copied by this method.
        List<ACLUserPredicate> lACLUser = _loaderACLUser.loadByCriteriaId(criteriaSource.getId());
        if(!lACLUser.isEmpty())
          {
            Iterator<ACLUserPredicate> iterACLUser = lACLUser.iterator();
            while(iterACLUser.hasNext())
              {
                ACLUserPredicate aclUserSource = iterACLUser.next();
                ACLUserPredicate aclUserTarget = new ACLUserPredicate();
                aclUserTarget.setCriteriaId(criteriaTarget.getId());
                aclUserTarget.setUserId(aclUserSource.getUserId());
                aclUserTarget.validate();
                _persistACLUser.persist(aclUserTarget); 
              }
          }

        List<ACLGroupPredicate> lACLGroup = _loaderACLGroup.loadByCriteriaId(criteriaSource.getId());
        if(!lACLGroup.isEmpty())
          {
            Iterator<ACLGroupPredicate> iterACLGroup = lACLGroup.iterator();
            while(iterACLGroup.hasNext())
              {
                ACLGroupPredicate aclGroupSource = iterACLGroup.next();
                ACLGroupPredicate aclGroupTarget = new ACLGroupPredicate();
                aclGroupTarget.setCriteriaId(criteriaTarget.getId());
                aclGroupTarget.setGroupId(aclGroupSource.getGroupId());
                aclGroupTarget.validate();
                _persistACLGroup.persist(aclGroupTarget);
              }
          } 
      }
    //Create or update a date range criteria for the rule
    public void setDateCriteria(Id idRule, Id idCriteria, 
        Calendar calStartDate, Calendar calEndDate) 
        throws PersistenceException, KeyNotFoundException, ValidationException
      {
        DateRangeCriteria dateCriteria = null;
        // A non-null idCriteria means edit: the stored criterion is loaded and must belong to
        // idRule. Otherwise a ValidationException carrying the localized access-denied text is
        // thrown before anything changes. A null idCriteria creates a new criterion for the rule.
        if(idCriteria != null)
          {
            dateCriteria = (DateRangeCriteria)_loaderCriteria.loadById(idCriteria);
            if(!dateCriteria.getRuleId().equals(idRule))
              {
                throw new ValidationException(LocalizationUtil.getBundleString("common", 
                    "common.accessdenied.text"));
              } 
          }
        else 
          {
            dateCriteria = new DateRangeCriteria();
            dateCriteria.setRuleId(idRule);
          }
        
        // Both dates are overwritten, so passing null clears that bound. validate runs before
        // persist, so anything it rejects is never written.
        dateCriteria.setStartDate(calStartDate);
        dateCriteria.setEndDate(calEndDate);
        
        dateCriteria.validate();
        _persistCriteria.persist(dateCriteria);
      }


  //Set Gradebook criteria based on min/max score ranges.
    public void setGradeCriteria(Id idRule, Id idCriteria, Id idOutcomeDef, 
        boolean bIsAttemptOnly, boolean bIsSingleGrade, boolean bIsBetweenPercent, boolean bIsSinglePercent,
        String strSingleGradeCompare, String strSingleGradeValue, 
        String strMaxValue, String strMinValue)      
      throws PersistenceException, KeyNotFoundException, ValidationException
    {
      // The attempt-only flag picks the criterion class that is stored: GradeCompletedCriteria
      // when true, GradeRangeCriteria otherwise. Both paths run the same ownership check on an
      // existing criterion.
      if(bIsAttemptOnly)
        {
          GradeCompletedCriteria gcCriteria = null;
          if(idCriteria != null)
            {
              AvailabilityCriteria criteria = _loaderCriteria.loadById(idCriteria);
              if(!criteria.getRuleId().equals(idRule))
                {
                  throw new ValidationException(LocalizationUtil.getBundleString("common", 
                      "common.accessdenied.text"));
                }
              // Switching from a range to attempt-only deletes the stored range criterion and
              // builds a new GradeCompletedCriteria rather than converting the loaded object. The
              // same swap happens in the other direction below.
              if(criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE ||
                  criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT)
                {
                  _persistCriteria.deleteById(criteria.getId());
                  gcCriteria = new GradeCompletedCriteria();
                  gcCriteria.setRuleId(idRule);
                }
              else
                {
                  gcCriteria = (GradeCompletedCriteria)criteria;
                }
            }
          else
            {
              gcCriteria = new GradeCompletedCriteria();
              gcCriteria.setRuleId(idRule);
            }
          gcCriteria.setOutcomeDefinitionId(idOutcomeDef);
          _persistCriteria.persist(gcCriteria);          
        }
      else
        {
          GradeRangeCriteria grCriteria = null;
          if(idCriteria != null)
          {
            AvailabilityCriteria criteria =  _loaderCriteria.loadById(idCriteria);
            if(!criteria.getRuleId().equals(idRule))
              {
                throw new ValidationException(LocalizationUtil.getBundleString("common", 
                    "common.accessdenied.text"));
              }
            if(criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_COMPLETED)
              {
                _persistCriteria.deleteById(criteria.getId());
                grCriteria = new GradeRangeCriteria();
              }
            else
              {
                grCriteria = (GradeRangeCriteria)criteria;
              }
            // An edited range criterion starts with both bounds cleared, so a bound from the
            // previous settings does not survive when the new settings set only one.
            grCriteria.setMinScore(null);
            grCriteria.setMaxScore(null);
          }
        else 
          {
            grCriteria = new GradeRangeCriteria();
          }
          
          // Either percent option marks the range as percent. The non-short-circuit | gives the
          // same result as || for these two booleans.
          grCriteria.setPercentRange(bIsBetweenPercent | bIsSinglePercent);
          grCriteria.setOutcomeDefinitionId(idOutcomeDef);
          // The rule id is set on every path, which covers the fresh object created after a switch
          // from attempt-only.
          grCriteria.setRuleId(idRule);
          
          if(bIsSingleGrade || bIsSinglePercent)
            {
              // A non-numeric strSingleGradeValue throws NumberFormatException here, after any
              // deletion made above for a type switch.
              Float fBoundValue = new Float(strSingleGradeValue);
              // The compare string picks the bounds, ignoring case: "lessthan" sets only the
              // maximum, "greaterthan" only the minimum, and "equalto" both. For example,
              // "equalto" with "70" stores min = max = 70, which getDescription shows as equal to
              // 70. Any other string leaves both bounds null.
              if("lessthan".equalsIgnoreCase(strSingleGradeCompare) 
                  || "equalto".equalsIgnoreCase(strSingleGradeCompare))
                {
                  grCriteria.setMaxScore(fBoundValue);
                }
              if("greaterthan".equalsIgnoreCase(strSingleGradeCompare) 
                  || "equalto".equalsIgnoreCase(strSingleGradeCompare))
                {
                  grCriteria.setMinScore(fBoundValue);
                }
            }
          else
            {
              // Between mode needs both strings to parse. Their order is not checked here, so the
              // bounds are stored exactly as given.
              Float fBoundMinValue = new Float(strMinValue);
              Float fBoundMaxValue = new Float(strMaxValue);
              grCriteria.setMaxScore(fBoundMaxValue);
              grCriteria.setMinScore(fBoundMinValue);
              
            }
          _persistCriteria.persist(grCriteria);
          
        }
    }


    
    //Set Content Review Criteria
    public void setContentReviewedCriteria(Id idRule, Id idCriteria, Id idContent)      
        throws PersistenceException, KeyNotFoundException, ValidationException
      {
        ContentReviewedCriteria reviewedCriteria = null;
        // The same edit-or-create rule applies as in setDateCriteria, including the access-denied
        // check on a criterion from another rule.
        if(idCriteria != null)
          {
            reviewedCriteria = (ContentReviewedCriteria)_loaderCriteria.loadById(idCriteria);
            if(!reviewedCriteria.getRuleId().equals(idRule))
            {
              throw new ValidationException(LocalizationUtil.getBundleString("common", 
                  "common.accessdenied.text"));
            } 
          }
        else 
          {
            reviewedCriteria = new ContentReviewedCriteria();
            reviewedCriteria.setRuleId(idRule);
          }
        reviewedCriteria.setReviewedContentId(idContent);
        _persistCriteria.persist(reviewedCriteria);
        
        // After the criterion is saved, the content it points at is loaded and its reviewable flag
        // is turned on if it is off. The content is persisted only when the flag changes.
        Content courseDoc = _loaderContent.loadById(idContent);
        if(!courseDoc.getIsReviewable())
          {
            courseDoc.setIsReviewable(true);
            _contentPersister.persist(courseDoc);
          }
      }


//    Set ACL criteria based on course group membership.
      public void setACLGroupCriteria(Id idCriteria, Set<Group> setSelectedGroups, Set<Group> setUnselectedGroups)      
      throws PersistenceException, KeyNotFoundException, ValidationException
      {
           
         // Reconciles group predicates against the two sets. The current group ids are collected
         // first. Then each selected group without a predicate gets one, and each unselected group
         // that had one loses it. Groups already in the wanted state are left alone, so repeating
         // a call with the same sets writes nothing.
         List<ACLGroupPredicate> listOldGroupPredicates =  _loaderACLGroup.loadByCriteriaId(idCriteria);
         Iterator<ACLGroupPredicate> iterOldOldGroupPredicates = listOldGroupPredicates.iterator();
         ArrayList<Id> listOldGroupIds = new ArrayList<Id>();
         while(iterOldOldGroupPredicates.hasNext())
         {
           listOldGroupIds.add(iterOldOldGroupPredicates.next().getGroupId());
         }        
         Iterator<Group> selGroupsItr = setSelectedGroups.iterator();
         while (selGroupsItr.hasNext())
         {             	  
        	 Group courseGroup = selGroupsItr.next();
        	 // The check uses the ids loaded before any change, so predicates added in this loop
        	 // do not affect the removal loop below.
        	 if(!listOldGroupIds.contains(courseGroup.getId()))
        	 {
           	  ACLGroupPredicate newACLGroupPredicate = new ACLGroupPredicate();
           	  newACLGroupPredicate.setGroupId(courseGroup.getId());
           	  newACLGroupPredicate.setCriteriaId(idCriteria);
           	  _persistACLGroup.persist(newACLGroupPredicate);
        	 }
         }
         Iterator<Group> unselGroupsItr = setUnselectedGroups.iterator();
         while (unselGroupsItr.hasNext())
         {    
        	 Group courseGroup = unselGroupsItr.next();
         	 if(listOldGroupIds.contains(courseGroup.getId()))
         	 {
        	 //for each unselected group in the array delete the group predicate
         		ACLGroupPredicate aclGP = _loaderACLGroup.loadByCriteriaIdAndGroupId(idCriteria, courseGroup.getId());
         		// The predicate is looked up by criterion and group id to obtain its own id, which
         		// deleteById needs.
         		_persistACLGroup.deleteById(aclGP.getId());
         	 }
         }
      }


    /**
     * Set ACL criteria based on portal role membership. Currently does nothing.
     */
    public void setACLPortalRoleCriteria(Id idRule, Id idCriteria, Set setSelectedRoles, Set setUnSelectedRoles)
    {
    }
    public void checkAndAddConflictingDateRuleWarning(HttpServletRequest request) throws Exception
        {
            // Works from the current context, so that context needs a content id and a course id.
            // Nothing happens unless that content has a SYSTEM-type date rule.
            Context ctx = ContextManagerFactory.getInstance().getContext();
            if(AvailabilityManager.Factory.getInstance().hasDateRule(ctx.getContentId(), 
                AvailabilityRule.Type.SYSTEM))
              {
                String strContentId = ctx.getContentId().getExternalString();
                String strCourseId = ctx.getCourseId().getExternalString();

                // The warning links to the assessment options page for this course and content.
                // The link is passed as an argument to the localized warning message, which is
                // then attached to the request as an inline warning receipt.
                String arULR = "/webapps/assessment/do/content/assessment?action=MODIFY&method=modifyOptions&course_id" +  "=" +  strCourseId +  "&" +
                    "content_id" + "=" + strContentId;
                
                String message = LocalizationUtil.getBundle("avlrule")
                .getString("adaptiverelease.has.ar.date.membership.rules.warning", arULR);
                InlineReceiptUtil.addWarningReceiptToRequest(request, message);
              }
        }

  }
