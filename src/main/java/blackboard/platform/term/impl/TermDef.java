/*
 * Mapping property names for Term fields, not database column names. TermDAO filters on NAME and
 * SOURCED_ID_ID, while TermResultHandler reads columns directly, such as sourcedid_id.
 */
package blackboard.platform.term.impl;

import blackboard.data.IdentifiableDef;

public interface TermDef extends IdentifiableDef
{
  public final static String NAME = "name";
  public final static String DESCRIPTION = "description";
  public final static String SOURCED_ID_SOURCE = "sourcedidSource";
  public final static String SOURCED_ID_ID = "sourcedidId";
  public final static String DATA_SOURCE_ID = "dataSourceId";
  public final static String DURATION = "duration";
  public final static String START_DATE = "startDate";
  public final static String END_DATE = "endDate";
  public final static String DAYS_OF_USE = "daysOfUse";
  public final static String ROW_STATUS = "rowStatus";
  /**
   * The property is named isAvailable, not available.
   */
  public final static String AVAILABLE = "isAvailable";
  public final static String DATE_MODIFIED = "dtmodified";
}
