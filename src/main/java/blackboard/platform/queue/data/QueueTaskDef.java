package blackboard.platform.queue.data;

import blackboard.data.BbObjectDef;

/**
 * Queued Task Data Definition.
 * <p>
 */
public interface QueueTaskDef extends BbObjectDef
{
  /** Tests the value of the ARGUMENTS field. This is a string. */
  public static final String ARGUMENTS = "Arguments";

  /** Tests the value of the CONCURRENCY_GROUP field. This is a string. */
  public static final String CONCURRENCY_GROUP = "ConcurrencyGroup";

  /** Tests the value of the END_DATE field. This is a date. */
  public static final String END_DATE = "EndDate";

  /** Tests the value of the ENTRY_NODE field. This is a string. */
  public static final String ENTRY_NODE = "EntryNode";

  /** Tests the value of the INITIATOR_USER_ID field. This is a guid. */
  public static final String INITIATOR_USER_ID = "InitiatorUserId";

  /** Tests the value of the PROCESS_NODE field. This is a string. */
  public static final String PROCESS_NODE = "ProcessNode";

  /** Tests the value of the RESULTS field. This is a string. */
  public static final String RESULTS = "Results";

  /** Tests the value of the START_DATE field. This is a date. */
  public static final String START_DATE = "StartDate";

  /** Tests the value of the STATUS field. This is an enum. */
  public static final String STATUS = "Status";

  /** Tests the value of the TITLE field. This is a string. */
  public static final String TITLE = "Title";

  /** Tests the value of the TYPE field. This is a string. */
  public static final String TYPE = "Type";

  /** Tests the value of the PROGRESS field. This is an integer. */
  public static final String PROGRESS = "Progress";
}
