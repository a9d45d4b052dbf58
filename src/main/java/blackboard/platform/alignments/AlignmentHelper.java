package blackboard.platform.alignments;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * A set of tools to interrogate alignment information.
 */
public interface AlignmentHelper
{
  /**
   * Returns the modification date of the aligned item.
   *
   * @param externalRefId
   *          The external reference id.
   * @return the modification date of the item or null of it not found.
   */
  Calendar getModificationDate(Id externalRefId);

}
