package blackboard.platform.security.encryption;

import blackboard.util.StringUtil;

import java.security.BasicPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * EncryptionPermission model the services that can be used for
 * encryption operations.
 */
public class EncryptionPermission
  extends BasicPermission
{

  /**
   * Permission name prefix for Encryption Permission
   */
  public static final String PERM_PREFIX = "blackboard.encryption.";

  /**
   * String defining the 'encrypt' action
   */
  public static final String ACTION_ENCRYPT       = "encrypt";
  
  /**
   * String defining the 'decrypt' action
   */
  public static final String ACTION_DECRYPT       = "decrypt";
      
  /**
   * String defining the 'getkey' action. Used to allow/deny
   * access to the encryption key.
   */
  public static final String ACTION_GET_KEY       = "get";

  /**
   * String defining the 'removekey' action. Used to allow/deny
   * the use of APIs that allow override/replacement of encryption keys. 
   */
  public static final String ACTION_REMOVE_KEY    = "remove";

  /**
   * Changing this breaks deserialization of previously serialized instances.
   */
  private static final long serialVersionUID = -14589050961342L;

  /**
   * ENCRYPT is zero, so it adds no bit to the mask and every instance grants it.
   */
  private static final int ENCRYPT     = 0;
  private static final int DECRYPT    = 1;
  private static final int GET_KEY    = 2;
  /**
   * Bit values 1, 2 and 4 are distinct powers of two so each action can be tested independently in
   * the mask.
   */
  private static final int REMOVE_KEY = 4;

  private String  _actions;
  private int     _mask;

  /**
   * Permission defining a set of actions for
   * an encryption entitlement.
   *
   * @param name a String defining the entitlement name
   * @param actions a String defining the actions
   */
  public EncryptionPermission(String name,
                                 String actions)
  {
    super(name,actions);
    processActions(actions);
  }

  @Override
  public boolean implies(Permission p)
  {
    // ensure p is an EncryptionPermission
    if (!(p instanceof EncryptionPermission))
      return false;

    EncryptionPermission ep = (EncryptionPermission)p;

    // the name must be implied by super and every action bit of p must be present here
    return super.implies(ep) && ((_mask & ep._mask) == ep._mask);
  }

  private void processActions(String actions)
  {
    // Reset before parsing; an empty actions string leaves the mask at 0, which implies only other
    // encrypt-only permissions.
    _mask = 0;

    if (StringUtil.isEmpty(actions))
    {
      // Encrypt is always granted
      _actions = ACTION_ENCRYPT;
      return;
    }
    List<String> actionList = new ArrayList<String>();
    // Matching is case-insensitive and by substring, so any text containing "get" counts as the
    // get-key action.
    actions = actions.toLowerCase();

    // Encrypt is always granted; each further action implies the ones before it
    actionList.add("encrypt");

    if (actions.contains(ACTION_DECRYPT) ||
        actions.contains(ACTION_GET_KEY) ||
        actions.contains(ACTION_REMOVE_KEY))
    {
      actionList.add(ACTION_DECRYPT);
      _mask |= DECRYPT;
    }
    if (actions.contains(ACTION_GET_KEY) ||
        actions.contains(ACTION_REMOVE_KEY))
    {
      actionList.add(ACTION_GET_KEY);
      _mask |= GET_KEY;
    }
    if (actions.contains(ACTION_REMOVE_KEY))
    {
      actionList.add(ACTION_REMOVE_KEY);
      _mask |= REMOVE_KEY;
    }
    // Example: "remove" yields "encrypt,decrypt,get,remove" with a mask of 7.
    _actions = StringUtil.join(actionList, ",");
  }

  @Override
  public String getActions()
  {
    return _actions;
  }
  
}
