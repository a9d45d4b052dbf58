package blackboard.platform.reporting;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * The reporting values of the current context, as set by the ReportingContextHandler.
 */
public class ReportingContext
{
  private static final String REPORT_TYPE_KEY = "report_type_obj";

  private final Context _context;

  private ReportingContext(Context context)
  {
    _context = context;
  }

  public static ReportingContext getInstance()
  {
    // Captures the context current at this call; a kept instance does not follow later context
    // changes.
    return new ReportingContext(ContextManagerFactory.getInstance().getContext());
  }

  /** The report type named by the request, or null. */
  public ReportType getReportType()
  {
    // A null context yields null rather than throwing.
    return _context == null ? null : (ReportType) _context.getAttribute(REPORT_TYPE_KEY);
  }
}
