package blackboard.platform.reporting.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.reporting.ReportExecuteEntitlement;
import blackboard.platform.reporting.ReportingEntitlement;
import blackboard.platform.reporting.SystemReportType;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Determine if a report that requires a {@link GradebookColumn} as input is entitled for execution.
 * 
 */
public class GradebookColumnBasedReportExecutionEntitlement implements ReportExecuteEntitlement
{

  /**
   * The set of system report types that the class is capable of validating.
   */
  private static final Set<String> GRADEBOOK_COLUMN_TYPE;

  /**
   * Holds only the Grade Center column statistics type, and is made unmodifiable so the set cannot
   * change after class initialization.
   */
  static
  {
    Set<String> set = new HashSet<String>();
    set.addAll(Arrays.asList(new String[] { SystemReportType.GradeCenterColumnStats.getName() }));

    GRADEBOOK_COLUMN_TYPE = Collections.unmodifiableSet(set);
  }

  @Override
  public boolean knowsType(String reportType)
  {
    return GRADEBOOK_COLUMN_TYPE.contains(reportType);
  }

  @Override
  public boolean isEntitled()
  {
    // Short-circuits, so the gradebook item lookup runs only for users holding the execute-reports
    // entitlement.
    return ReportingEntitlement.ExecuteReports.isEntitled() && validateGradableItemInCourse();
  }

  @Override
  public void checkEntitlement() throws AccessException
  {
    // Checked first, so a missing execute-reports entitlement fails with its own exception before
    // any gradebook item lookup.
    ReportingEntitlement.ExecuteReports.checkEntitlement();

    if (!validateGradableItemInCourse())
    {
      String msg = LocalizationUtil.getBundleString("common", "common.accessdenied.text");
      throw new AccessException(msg, ReportingEntitlement.ExecuteReports.getEntitlementUid());
    }
  }

  /**
   * Makes certains that the Id retrieved from the parameter associated with a gradebook item is actually valid.
   * <p>
   * The entitlement check ensures that the current user is (1) in the context of a course and (2) a gradebook item has been selected that is
   * associated to the course. A user should not be able to run a report that was intended for another course's gradebook item, even if that
   * other course is also in the same course set and ostensibly visible to the user.
   * 
   * @return <code>true</code> if a single gradeable item was retrieved that is part of the course; <code>false</code> otherwise.
   */
  private boolean validateGradableItemInCourse()
  {
    ContextManager mgr = ContextManagerFactory.getInstance();
    Context ctx = mgr.getContext();

    // If there is no course present, just exit out.
    Id courseId = ctx.getCourseId();
    // Outside a course there is no course to match the item against, so this check passes and only
    // the execute-reports entitlement applies.
    if (courseId == null) { return true; }

    // Retrieve the ID from the request parameter and construct a GradebookItem from it.
    Id gradableItemId = getIdFromCtxRequest(ctx, GradableItem.DATA_TYPE, "gradebook_main_pk1");
    if (gradableItemId == null)
    {
      // If no Id is found in the request, then the input is non-existent or bogus.
      // Either way, there is no valid gradebook item associated with the report parameters.
      return false;
    }

    GradableItem gi = null;
    try
    {
      // Check if the Grade Center item associated with the report is actually for a gradebook item that is valid
      // for the current course.
      gi = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItem(courseId, gradableItemId);
    }
    catch (KeyNotFoundException e)
    {
      gi = null; // Redundant; just make our intent clear.
    }
    catch (BbSecurityException e)
    {
      // isEntitled declares no checked exceptions, so the security exception is rethrown
      // unchecked.
      throw new RuntimeException("Security exception caught while checking report entitlement.", e);
    }

    return gi != null;
  }

  /**
   * Returns the Id from the request of <code>ctx</code> with the given parameter name.
   * 
   * @param ctx
   *          The context to check.
   * @param dataType
   *          Data type of the returned Id.
   * @param paramName
   *          Name of the parameter in the context's request.
   * @return The Id from the request of the specified context with the given parameter name, <code>null</code> if there is none or the value of the
   *         parameter is empty.
   */
  private Id getIdFromCtxRequest(Context ctx, DataType dataType, String paramName)
  {
    String idString = ctx.getRequestParameter(paramName);
    // A null or empty parameter yields null. A malformed value throws instead.
    if (idString != null && !idString.isEmpty())
    {
      try
      {
        Id id = Id.generateId(dataType, idString);
        return id;
      }
      catch (PersistenceException e)
      {
        // A malformed id aborts the check with an unchecked exception rather than counting as a
        // denial.
        throw new RuntimeException("Invalid " + dataType.getName() + " ID in request");
      }
    }
    return null;
  }
}
