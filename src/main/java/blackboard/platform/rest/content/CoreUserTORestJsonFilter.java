package blackboard.platform.rest.content;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.HashSet;
import java.util.Set;

/**
 * Core user TO REST JSON filter for field addition.
 *
 */
public class CoreUserTORestJsonFilter
{
  protected CoreUserColumnAccessLookup _coreUserColumnAccess;
  protected Set<String> _displayableFields = new HashSet<>();
  protected boolean _showAllFields;

  /**
   * Constructor
   */
  public CoreUserTORestJsonFilter()
  {
    // The checked PersistenceException from building the column access lookup is rethrown
    // unchecked, so constructing a filter can fail at runtime.
    try
    {
      _coreUserColumnAccess = new CoreUserColumnAccessLookup();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException("Failed to init coreuser column access lookup", e);
    }
  }

  /**
   * This method filters requested un-filtered fields of the given CoreUserTORest object.
   * Unless all fields are shown, the displayable name fields, the id and the avatar are kept.
   *
   * @param unfilteredCoreUserTORest - un-filtered CoreUserTORest object
   */
  public void filterRequestedFields(CoreUserTORest unfilteredCoreUserTORest)
  {
    // _showAllFields is never assigned here and stays false, so the minimum field set is always
    // built; when true, getInclusionFields returns the wildcard instead.
    if (!_showAllFields)
    {
      ensureMinimumUserTORestFieldsIncluded(unfilteredCoreUserTORest);
    }
  }

  /**
   *
   * @param fieldNameToCheck field name to check.
   * @return whether the field is displayable
   */
  protected boolean isDisplayableUserField(String fieldNameToCheck)
  {
    return _coreUserColumnAccess.isDisplayableUserField(fieldNameToCheck);
  }

  /**
   *
   * @param fieldsToCheck list of fields to check
   * @return subset of displayable fields from the original list.
   */
  protected Set<String> filterForDisplayableFields(Set<String> fieldsToCheck)
  {
    Set<String> displayableFields = new HashSet<>();
    for (String fieldToCheck : fieldsToCheck)
    {
      if (isDisplayableUserField(fieldToCheck))
      {
        displayableFields.add(fieldToCheck);
      }
    }
    // Returns a new set and leaves the input unchanged; an empty input gives an empty result.
    return displayableFields;
  }

  protected void ensureMinimumUserTORestFieldsIncluded(CoreUserTORest unfilteredUserTORest)
  {

    Set<String> adjustableFields = new HashSet<>();
    // minimum required user fields
    adjustableFields.add(CoreUserTORest.USER_NAME);
    adjustableFields.add(CoreUserTORest.TITLE);
    adjustableFields.add(CoreUserTORest.GIVEN_NAME);
    adjustableFields.add(CoreUserTORest.MIDDLE_NAME);
    adjustableFields.add(CoreUserTORest.FAMILY_NAME);
    adjustableFields.add(CoreUserTORest.OTHER_NAME);
    adjustableFields.add(CoreUserTORest.SUFFIX);

    // The name fields are kept only if the column access lookup reports them as displayable, so
    // any of them may be dropped.
    adjustableFields = filterForDisplayableFields(adjustableFields);
    _displayableFields.addAll(adjustableFields);

    // always include id and avatar
    _displayableFields.add(CoreUserTORest.ID);
    _displayableFields.add(CoreUserTORest.AVATAR);
  }


  /**
   * Get inclusion fields set.
   *
   * @return inclusion fields set.
   */
  public Set<String> getInclusionFields()
  {
    Set<String> inclusionFields = new HashSet<>();
    if (_showAllFields)
    {
      // "*" stands for every field, replacing any explicit list.
      inclusionFields.add("*");
    }
    else
    {
      // A copy is returned, so callers changing it do not affect this filter's stored fields.
      inclusionFields.addAll(_displayableFields);
    }
    return inclusionFields;
  }

}
