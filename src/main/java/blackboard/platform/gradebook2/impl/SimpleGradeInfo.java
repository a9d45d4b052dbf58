package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

/**
 * A grade changed by an import: its item, grade and course membership ids. Kept in sets, so two
 * infos with the same ids are equal.
 */
public class SimpleGradeInfo
{
  private final Id _itemId;
  private final Id _gradeId;
  private final Id _courseUserId;

  public SimpleGradeInfo(Id itemId, Id gradeId, Id courseUserId)
  {
    _itemId = itemId;
    _gradeId = gradeId;
    _courseUserId = courseUserId;
  }

  public Id getItemId()
  {
    return _itemId;
  }

  public Id getGradeId()
  {
    return _gradeId;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three ids that equals compares, so equal infos share a hash. Any id may be
    // null.
    return java.util.Objects.hash(_itemId, _gradeId, _courseUserId);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // Uses instanceof, so a subclass instance with the same three ids also counts as equal.
    if (!(obj instanceof SimpleGradeInfo))
      return false;
    SimpleGradeInfo other = (SimpleGradeInfo) obj;
    return java.util.Objects.equals(_itemId, other._itemId) && java.util.Objects.equals(_gradeId, other._gradeId)
           && java.util.Objects.equals(_courseUserId, other._courseUserId);
  }
}
