/*
 * Holds the display label and link for one typeahead entry; entries sort and compare equal
 * case-insensitively by label.
 */
package blackboard.db.schema.taskdefs;

public class TypeaheadLinkWrapper implements Comparable<TypeaheadLinkWrapper>
{
  private String _label;
  private String _url;
  
  /**
   * The label is meant for HTML, so the schema name is wrapped in &quot; entities.
   */
  public TypeaheadLinkWrapper(String schema, String type, String name, String url)
  {
    // Example: name users, type table and schema main give users (table in &quot;main&quot;
    // schema).
    _label = String.format("%s (%s in &quot;%s&quot; schema)", name, type, schema);
    _url = url;
  }
  
  public String getLabel()
  {
    return _label;
  }
  
  public String getUrl()
  {
    return _url;
  }
  
  @Override
  public int compareTo(TypeaheadLinkWrapper link)
  {
    // Lowercases both labels, so Users and users sort together and count as equal.
    return this._label.toLowerCase().compareTo(link.getLabel().toLowerCase());
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof TypeaheadLinkWrapper)
    {
      return 0 == compareTo((TypeaheadLinkWrapper) obj);
    }
    
    return false;
  }
  
  @Override
  public int hashCode()
  {
    return _label.hashCode();
  }
}
