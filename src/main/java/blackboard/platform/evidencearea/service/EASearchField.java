/*
 * Lists the evidence-area fields open to search, each bound to a SearchUtil field definition that
 * carries its field name and its STRING data type.
 */
package blackboard.platform.evidencearea.service;

import blackboard.util.SearchUtil;

public enum EASearchField 
{
  TITLE(new SearchUtil.SearchFieldDefinition("title", SearchUtil.SearchFieldDefinition.DataType.STRING)), 
  DESCRIPTION(new SearchUtil.SearchFieldDefinition("description", SearchUtil.SearchFieldDefinition.DataType.STRING));
  
  private SearchUtil.SearchFieldDefinition _searchFieldDefinition;
  
  EASearchField(final SearchUtil.SearchFieldDefinition searchFieldDefinition)
  {
    this._searchFieldDefinition = searchFieldDefinition;
  }
  
  /**
   * Returns the definition passed in for this constant, which only the constructor sets.
   */
  public SearchUtil.SearchFieldDefinition getSearchFieldDefinition()
  {
    return this._searchFieldDefinition;
  }
}
