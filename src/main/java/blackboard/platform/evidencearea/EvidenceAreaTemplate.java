package blackboard.platform.evidencearea;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * An evidence area (portfolio) template, kept in evdnc_tmplt.
 */
public class EvidenceAreaTemplate extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(EvidenceAreaTemplate.class);

  /**
   * Whether a student may submit the evidence again.
   */
  public static enum ResubmitRule
  {
    /**
     * Reordering the constants changes their ordinal() values and natural order.
     */
    NEVER, UNTIL_GRADED, ALWAYS
  }
}
