package blackboard.data.message.migration;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Loads a set of users once and allows looking them up by id string or by user name.
 *
 */
public class UserLookup {
  /**
   * Both maps are filled once in the constructor and never change afterwards. A user name shared
   * by two loaded users keeps the last one loaded.
   */
  private Map<String, User> _userPk1ToUserLookup;
  private Map<String, User> _userNameToUserLookup;

  /**
   *
   * @param userIdStrs A collection of strings containing a user id; entries that are not valid pk ids are skipped
   * @throws PersistenceException
   */
  public UserLookup(List<String> userIdStrs) throws PersistenceException {
    _userPk1ToUserLookup = new HashMap<String, User>();
    _userNameToUserLookup = new HashMap<String, User>();
    // Loads the users here, so a lookup built from a long id list costs one database load up
    // front.
    init(userIdStrs);
  }

  public User lookupUserByUserIdStr(String userIdStr) {
    User user = _userPk1ToUserLookup.get(userIdStr);
    return user;
  }

  /**
   * Despite the parameter name, the key is a user name. Returns null for a user that was not in
   * the id list or was not found.
   */
  public User lookupUserByUserName(String userIdStr) {
    User user = _userNameToUserLookup.get(userIdStr);
    return user;
  }


  private void init(List<String> userIdStrs) throws PersistenceException {

    List<Id> userIds = new ArrayList<Id>();
    for (String userIdStr : userIdStrs) {
      // Strings that are not valid pk ids are skipped rather than failing the whole load.
      if (PersistUtil.isValidPkId(userIdStr))
        userIds.add(Id.toId(User.DATA_TYPE, userIdStr));
    }
    List<User> users = UserDbLoaderEx.Default_2.getInstance().loadUsersByIdList(userIds);

    if (CollectionUtils.notEmpty(users)) {
      for (User user : users) {
        // Keys are external id strings, so callers must look up with toExternalString forms.
        _userPk1ToUserLookup.put(user.getId().toExternalString(), user);
        _userNameToUserLookup.put(user.getUserName(), user);

      }
    }
  }
}
