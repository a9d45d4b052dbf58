/*
 * A CONTENT_REVIEWED criterion whose only data of its own is the Id of the reviewed content item,
 * stored under REVIEWED_CONTENT_ID. The base constructor sets that Id to UNSET_ID.
 */
package blackboard.data.content.avlrule;

import blackboard.persist.Id;

public class ContentReviewedCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = -1260574861631917525L;

  public ContentReviewedCriteria()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, AvailabilityCriteria.RuleType.CONTENT_REVIEWED);
  }

  /**
   * @return Id
   */
  public Id getReviewedContentId()
  {
    return (_bbAttributes.getSafeId(AvailabilityCriteriaDef.REVIEWED_CONTENT_ID));
  }

  /**
   * @param iContentId
   */
  public void setReviewedContentId(Id iContentId)
  {
    _bbAttributes.setId(AvailabilityCriteriaDef.REVIEWED_CONTENT_ID, iContentId);
  }
}
