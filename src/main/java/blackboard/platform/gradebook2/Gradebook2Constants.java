package blackboard.platform.gradebook2;

/**
 * Static holders for the gradebook's request parameter names.
 */
public class Gradebook2Constants
{
  /**
   * Focus page value for the Gradebook.
   */
  public static String FOCUS_PAGE = "focusPage";

  /**
   * Parameter name for viewing all activity.
   */
  public static String VIEW_ALL_ACTIVITY = "viewAllActivity";

  /**
   * Parameter name used to denote that a user came from the reconciled grades view.
   */
  public static final String FROM_RECONCILED_GRADES_PARAM = "fromReconcileGrades";
}
