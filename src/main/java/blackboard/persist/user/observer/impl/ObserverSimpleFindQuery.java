/*
 * Builds a join query that loads the users linked to one primary user through the observer
 * association table. The constructor that takes a user picks the join and filter keys from the
 * primary user's role. It then joins the association table on those keys and matches rows on the
 * primary user's id. It also adds the row-status criteria that subclasses supply. Each result row
 * becomes a value through convertTo, which by default returns the first selected object.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.ObserverAssociationDbMap;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.util.List;

public abstract class ObserverSimpleFindQuery extends SimpleJoinQuery
{
  private String _joinKey;
  private String _whereKey;
  private User _primaryUser;

  private static final String _primaryTableAlias = "u";
  private static final String _joinedTableAlias = "obs_user";

  /**
   * Sets no primary user and no keys and adds no join, so any find criteria must come from the
   * caller.
   */
  public ObserverSimpleFindQuery(DbObjectMap map, String alias)
  {
    super(map, alias);
  }

  public ObserverSimpleFindQuery(User primaryUser, DbObjectMap aDbObjectMap)
  {
    this(aDbObjectMap, _primaryTableAlias);

    _primaryUser = primaryUser;

    // Must run before addJoin, which reads _joinKey and _whereKey; without it both would be null.
    prepareKeys();

    // join the association table and restrict it to the primary user
    Join aJoin = addJoin(JoinType.Inner, ObserverAssociationDbMap.MAP, _joinedTableAlias, _joinKey, "id", true);
    Criteria aCriteria = aJoin.getCriteria();
    Criterion aWhereCriterion = aCriteria.equal(_whereKey, _primaryUser.getId());

    // These abstract calls run during construction, before a subclass's own field initializers
    // run, so implementations should rely only on their arguments.
    Criterion aUserRowStatusCriterion = getUserRowStatus(aCriteria, _primaryTableAlias);
    Criterion aAssociationRowStatusCriterion = getAssociationRowStatus(aCriteria, _joinedTableAlias);

    setFindCriteria(aCriteria, aWhereCriterion, aUserRowStatusCriterion, aAssociationRowStatusCriterion);

  }

  public ObserverSimpleFindQuery(User primaryUser)
  {
    this(primaryUser, UserDbMap.MAP);
  }
  
  // implemented in sub classes to supply the user row status criteria
  protected abstract Criterion getUserRowStatus(Criteria aCriteria, String tablePrefix);
  
  // implemented in sub classes to supply the association row status criteria
  protected abstract Criterion getAssociationRowStatus(Criteria aCriteria, String tablePrefix);
  
  @Override
  protected Object transformRow(List<Object> objects)
  {
    return convertTo(objects);
  }

  private void setFindCriteria(Criteria aCriteria, Criterion... oCriteria)
  {
    for (Criterion aCriterion : oCriteria)
    {
      aCriteria.add(aCriterion);
    }
  }
	
  /**
   * Get a DbObjectMap with the User fields
   * 
   * @return A FilteredDbObjectMap with the User fields
   */
  public static FilteredDbObjectMap getFilteredUserMap()
  {
    String[] _fields = { "id", "FamilyName", "GivenName", "Title", "MiddleName", "OtherName", "Suffix", "Email", "UserName", "RowStatus", "IsAvailable",
        "SystemRole", "LastLoginDate", "rowStatus" };
    return new FilteredDbObjectMap(UserDbMap.MAP, _fields);
  }
 
  /**
   * Get a DbObjectMap with all user fields.
   * 
   * @return  A DbObjectMap referencing the UserDbMap.
   */
  public static final DbObjectMap getUnfilteredUserMap()
  {
    return UserDbMap.MAP;
  }

  private void prepareKeys()
  {
    // Example: for an observer with id 5, the association row's UsersId is joined to the user id
    // and only rows whose ObserverId is 5 are kept, which yields that observer's observees. Any
    // other user gets the reverse keys, which yields their observers.
    if (isObserver(_primaryUser))
    {
      _joinKey = "UsersId";
      _whereKey = "ObserverId";
    }
    else
    {
      _joinKey = "ObserverId";
      _whereKey = "UsersId";
    }
  }

  protected String getPrimaryTableAlias()
  {
    return _primaryTableAlias;
  }

  /**
   * Default takes the first object of the row; subclasses may override this to build a different
   * result.
   */
  protected Object convertTo(List<Object> objects)
  {
    return objects.get(0);
  } 

  protected boolean isObserver(User aUser)
  {
    return ObserverUtil.isObserver(aUser);
  }
  
  protected boolean canBeObservee(User aUser)
  {
    return ObserverUtil.canBeObservee(aUser);
  }
  
  
  protected User getPrimaryUser()
  {
    return _primaryUser;
  }
}
