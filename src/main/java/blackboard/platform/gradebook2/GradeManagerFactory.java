package blackboard.platform.gradebook2;

/**
 * The grade manager for callers that act for the system rather than a grader, such as the
 * availability rules that refresh calculated grades before testing them.
 */
public class GradeManagerFactory
{
  public static GradeManager getInstance()
  {
    // Bypasses the security check, so use this only for system work, never for a user's request.
    return GradebookManagerFactory.getGradeManagerWithoutSecurityCheck();
  }
}
