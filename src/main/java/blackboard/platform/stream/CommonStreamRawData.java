package blackboard.platform.stream;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * In most of the cases the value of actorId/acteeId and currentUser of session is same.
 * The current database raw store is designed to set the actorId and acteeId same for each user events 
 * by default.
 * 
 * For those implementations of Stream that has same actorId and acteeId for event, and does not want 
 * to display the user's own name in the item's text, these helper classes can be useful.
 */
@PublicAPI(visibility = Visibility.Private, volatility = Volatility.Evolving, rationale = "Still designing/implementing and expect changes during development.  Also, this is more of a helper class to use across Blackboard internal implementations and is not intended to be used by third parties")
public class CommonStreamRawData implements Serializable
{
  
  /**
   * Whether the event belongs to the current user, so the text can omit the user's own name.
   */
  private boolean _isYours; 
  private List<Id> _others;
  private String _contentExtract;
  private String _namePart;

  private static final long serialVersionUID = 6741058925846766550L;
  
  public boolean isYours()
  {
    return _isYours;
  }
  public void setYours(boolean isYours)
  {
    _isYours = isYours;
  }
  public List<Id> getOthers()
  {
    return _others;
  }
  public void setOthers(List<Id> others)
  {
    _others = others;
  }
  public String getContentExtract()
  {
    return _contentExtract;
  }
  public void setContentExtract(String contentExtract)
  {
    _contentExtract = contentExtract;
  }
  public String getNamePart()
  {
    return _namePart;
  }
  public void setNamePart(String namePart)
  {
    _namePart = namePart;
  }
  /**
   * Creates the list on first use, since the list stays null until set or added to; duplicate ids
   * are kept.
   */
  public void addOther(Id userId)
  {
    if (getOthers() == null)
      setOthers(new ArrayList<Id>());
    getOthers().add(userId);
  }
}
