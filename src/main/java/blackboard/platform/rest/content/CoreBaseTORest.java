package blackboard.platform.rest.content;

import blackboard.platform.rest.documentation.BaseSelfDocumentingType;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;

/**
 * Base class of the transfer objects of the REST layer, written to and read from JSON.
 */
public abstract class CoreBaseTORest extends BaseSelfDocumentingType
{
  /**
   * Add to the inclusion set the fields the current user may see when no fields were asked for;
   * by default nothing is added.
   *
   * @param fieldPrefix the path of this object within the response, or null at the top.
   */
  @JsonIgnore
  public void setDefaultEntitlementBasedFiltering(String fieldPrefix, Set<String> inclusionFields,
      Set<String> exclusionFields, boolean isFilteringCollection)
  {
  }

  /**
   * @return the field name with the prefix and a dot before it, or the plain name when there is
   *         no prefix.
   */
  protected String getFieldIncludingPrefix(String fieldPrefix, String field)
  {
    // For example, prefix "course" and field "name" give "course.name", and a nested prefix "a.b"
    // gives "a.b.name". A null or empty prefix gives "name".
    return (null == fieldPrefix || fieldPrefix.isEmpty()) ? field : fieldPrefix + "." + field;
  }
}
