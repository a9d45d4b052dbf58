/*
 * Stores per-user string values under a key in one of two scopes, and converts typed values to and
 * from that string form. TEMPORARY values live in the current session as global keys with a fixed
 * prefix. PERMANENT values are user registry entries in the database, read through a map of the
 * user's entries that is built once and kept as an attribute of the current context. Typed getters
 * read through getString and parse the text, falling back to the caller's default, while typed
 * setters format the value and call setStringInternal, which dispatches to a per-scope writer.
 * Permanent values over 255 characters go in the entry's long value field, which reads prefer, and
 * an entry whose long value exceeds 4000 characters is cached only as a marker that forces a
 * database reload. IgnoreError setters log failures and return false, while the deprecated setters
 * turn them into ScopeNotSupportedException, except that deprecated setObject only logs a
 * PersistenceException.
 */
package blackboard.platform.session.impl;

import blackboard.data.registry.LandmineUserRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.registry.UserRegistryEntryDbPersister;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.ScopeNotSupportedException;
import blackboard.platform.session.UserDataImmutable;
import blackboard.platform.session.UserDataService;
import blackboard.util.Base64Codec;
import blackboard.util.ObjectSerializer;
import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UserDataServiceImpl implements UserDataService
{
  /**
   * The session getter, setter and remover all prepend this prefix, so key "foo" is held in the
   * session as "UserDataService_foo" and stays apart from other global keys.
   */
  private static final String SESSION_KEY_PREFIX = "UserDataService_";

  /**
   * One shared marker put in the request cache in place of entries with very long values; readers
   * and writers test for it with equals and then load the real entry from the database.
   */
  private static final LandmineUserRegistryEntry MARK_USER_REGISTRY_ENTRY = new LandmineUserRegistryEntry();
  
  /**
   * Permanent values longer than this many characters go to the long value field and shorter ones
   * to the regular value field; a 255-character string is stored as a regular value, a
   * 256-character one as a long value.
   */
  private static final int LONG_VALUE_LENGTH = 255;
  
  /** 
   * Long values longer than this are not kept in the request cache; a marker entry is cached instead.
   */
  private static final int NO_CACHE_LENGTH = 4000;

  /**
   * @see blackboard.platform.session.UserDataService#getBoolean(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, boolean)
   */
  @Override
  public boolean getBoolean(String key, Scope scope, boolean def)
  {
    // Null is passed as the default so that an absent value can be told apart;
    // Boolean.parseBoolean gives true only for "true" ignoring case, so stored text such as "yes"
    // reads as false rather than as def.
    String text = getString(key, scope, null);
    if (text != null)
      return Boolean.parseBoolean(text);
    return def;
  }

  /**
   * @see blackboard.platform.session.UserDataService#getByteArray(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, byte[])
   */
  @Override
  public byte[] getByteArray(String key, Scope scope, byte[] def)
  {
    String text = getString(key, scope, null);
    if (text != null)
    {
      // Only the decoding sits inside the try; any exception from decoding falls back to def, but
      // a PersistenceRuntimeException from getString above still reaches the caller.
      try
      {
          return Base64Codec.decodeString(text);
      }
      catch (Exception e)
      {
        return def;
      }

    }
    return def;
  }

  /**
   * @see blackboard.platform.session.UserDataService#getDouble(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, double)
   */
  @Override
  public double getDouble(String key, Scope scope, double def)
  {
    String text = getString(key, scope, null);
    if (text != null)
    {
      // Double.parseDouble also accepts "NaN" and "Infinity", which String.valueOf writes in
      // setDouble, so those values read back unchanged.
      try
      {
        return Double.parseDouble(text);
      }
      catch (NumberFormatException e)
      {
        return def;
      }
    }
    return def;
  }

  /**
   * @see blackboard.platform.session.UserDataService#getFloat(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, float)
   */
  @Override
  public float getFloat(String key, Scope scope, float def)
  {
    String text = getString(key, scope, null);
    if (text != null)
    {
      try
      {
        return Float.parseFloat(text);
      }
      catch (NumberFormatException e)
      {
        return def;
      }
    }
    return def;
  }

  /**
   * @see blackboard.platform.session.UserDataService#getInt(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, int)
   */
  @Override
  public int getInt(String key, Scope scope, int def)
  {
    String text = getString(key, scope, null);
    if (text != null)
    {
      // Text stored by setLong beyond int range, such as "3000000000", makes parseInt throw
      // NumberFormatException, so def is returned.
      try
      {
        return Integer.parseInt(text);
      }
      catch (NumberFormatException e)
      {
        return def;
      }
    }
    return def;
  }

  /**
   * @see blackboard.platform.session.UserDataService#getLong(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, long)
   */
  @Override
  public long getLong(String key, Scope scope, long def)
  {
    String text = getString(key, scope, null);
    if (text != null)
    {
      try
      {
        return Long.parseLong(text);
      }
      catch (NumberFormatException e)
      {
        return def;
      }
    }
    return def;
  }

  /**
   * @see blackboard.platform.session.UserDataService#getObject(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, java.io.Serializable)
   */
  @Override
  public UserDataImmutable getObject(String key, Scope scope, Serializable def)
  {
    // On success def is replaced by the deserialized object; a PersistenceException is logged and
    // def kept; in both cases a new wrapper is returned, even when def is null.
    String objectStr = getString(key, scope, null);
    if (null != objectStr)
    {
      try
      {
        def = (Serializable) ObjectSerializer.deSerializeObject(objectStr);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Object failed to de serialize from cache. Returning default value.",
            e);
      }
    }

    UserDataImmutable result = new UserDataImmutable(def);
    return result;
  }

  /**
   * @see blackboard.platform.session.UserDataService#getString(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope, java.lang.String)
   */
  @Override
  public String getString(String key, Scope scope, String def)
  {
    String result = null;

    // The context is read once and handed to the per-scope reader; a null scope makes the switch
    // throw NullPointerException.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    switch (scope)
    {
    case TEMPORARY:
      result = getStringTemporary(key, ctx);
      break;
    case PERMANENT:
      result = getStringPermanent(key, ctx);
      break;
    // Any other scope reads nothing, so the caller's default is returned.
    default:
      break;
    }

    // Only null is replaced by def, so a stored empty string is returned as is.
    if (result == null)
    {
      result = def;
    }

    return result;
  }

  //
  // Implementation of all the get methods of UserDataService
  //

  private String getStringTemporary(String key, Context ctx)
  {
    BbSession session = ctx.getSession();
    // Without a usable session the read yields null, so getters fall back to their defaults
    // instead of failing.
    if ((session == null) || (session instanceof NullSession))
    {
      return null;
    }
    
    try
    {
      return session.getGlobalKey(SESSION_KEY_PREFIX + key);
    }
    catch (Exception exc)
    {
      // Session failures become PersistenceRuntimeException, which the typed getters do not catch.
      throw new PersistenceRuntimeException(exc);
    }
  }

  private String getStringPermanent(String key, Context ctx)
  {
    // Without a valid user id there are no permanent values, and null is returned without touching
    // the database.
    if (userNotLoggedIn(ctx))
    {
      return null;
    }

    Map<String, UserRegistryEntry> permanentAttributes;
    try
    {
      permanentAttributes = loadPermanentAttributes(ctx);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    // The request cache is treated as complete: a key missing from it returns null with no
    // database query.
    UserRegistryEntry entry = permanentAttributes.get(key);

    // The marker stands for an entry too long to cache, so the full entry is loaded by key and
    // user id.
    if (MARK_USER_REGISTRY_ENTRY.equals(entry))
    {
      try
      {
        entry =
            UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId(key, ctx.getUserId());
      }
      catch (KeyNotFoundException e)
      {
        // A marker whose row is no longer found is logged as a warning and read as absent.
        LogServiceFactory.getInstance().getDefaultLog().logWarning(e.toString());
        return null;
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }

    if (entry != null)
    {
      String longValue = entry.getLongValue();
      // A non-empty long value wins; otherwise the entry's persistent value is returned, which is
      // why writers clear the long value when storing a short one.
      if (StringUtil.notEmpty(longValue))
      {
        return longValue;
      }
      else
      {
        return entry.getPersistentValue();
      }
    }

    return null;
  }

  /**
   * @see blackboard.platform.session.UserDataService#removeValue(java.lang.String,
   *      blackboard.platform.session.UserDataService.Scope)
   */
  @Override
  public void removeValue(String key, Scope scope)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Any scope other than the two handled removes nothing; a null scope makes the switch throw
    // NullPointerException.
    switch (scope)
    {
    case TEMPORARY:
      removeValueTemporary(key, ctx);
      break;
    case PERMANENT:
      removeValuePermanent(key, ctx);
      break;
    default:
      break;
    }

  }

  private void removeValueTemporary(String key, Context ctx)
  {
    BbSession session = ctx.getSession();
    // Only a null session is skipped here; a NullSession is still handed the remove call, unlike
    // the get and set paths.
    if (session != null)
    {
      try
      {
        session.removeGlobalKey(SESSION_KEY_PREFIX + key);
      }
      catch (Exception exc)
      {
        throw new PersistenceRuntimeException(exc);
      }
    }
  }

  private void removeValuePermanent(String key, Context ctx)
  {
    if (userNotLoggedIn(ctx))
    {
      return;
    }

    try
    {
      // The cache is read directly instead of through loadPermanentAttributes, so removal never
      // loads the whole registry; the attribute name must match the one used there, or a removed
      // key would still be read back from the stale cache within this request.
      Map<String, UserRegistryEntry> permanentAttributes =
          (Map<String, UserRegistryEntry>) ctx.getAttribute("UserDataService.permanent_scope.cache");
      if (permanentAttributes != null)
      {
        permanentAttributes.remove(key);
      }
      // The cached entry is dropped before the database row, so later reads in this request see no
      // value.
      UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId(key, ctx.getUserId(),
          false);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void removeObject(String key, Scope scope)
  {
    // Objects are kept as serialized strings, so removing one is the same as removing any value.
    removeValue(key, scope);
    return;
  }

  
  //
  // Implementation of all the setter methods of UserDataService
  //

  @Override
  public boolean setBooleanIgnoreError(String key, boolean value, Scope scope)
  {
    // Overloads chain: the shortest form passes logError=false, the next passes required=true, and
    // the full form does the work; the same pattern repeats for each value type below.
    return setBooleanIgnoreError(key, value, scope, false);
  }

  @Override
  public boolean setBooleanIgnoreError(String key, boolean value,
      Scope scope, boolean logError)
  {
    return setBooleanIgnoreError(key, value, scope, logError, true);
  }

  /**
   * @see blackboard.platform.session.UserDataService#setBooleanIgnoreError(java.lang.String,
   *      boolean, blackboard.platform.session.UserDataService.Scope,
   *      boolean, boolean)
   */
  @Override
  public boolean setBooleanIgnoreError(String key, boolean value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      // Any exception, including PersistenceRuntimeException from setStringInternal, is caught,
      // logged by logExceptionInSetter and reported as false.
      setStringInternal(key, String.valueOf(value), scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }

  @Override
  @Deprecated
  public void setBoolean(String key, boolean value, Scope scope)
      throws ScopeNotSupportedException
  {
    // The deprecated chain also defaults required to true.
    setBoolean(key, value, scope, true);
  }

  /**
   * @see blackboard.platform.session.UserDataService#setBoolean(java.lang.String,
   *      boolean, blackboard.platform.session.UserDataService.Scope,
   *      boolean)
   */
  @Override
  @Deprecated
  public void setBoolean(String key, boolean value, Scope scope, boolean required)
      throws ScopeNotSupportedException
  {
    try
    {
      setStringInternal(key, String.valueOf(value), scope, required);
    }
    catch (Exception e)
    {
      // Every failure is wrapped as ScopeNotSupportedException, whatever its cause.
      throw new ScopeNotSupportedException(e);
    }
  }

  @Override
  public boolean setByteArrayIgnoreError(String key, byte[] value, Scope scope)
  {
    return setByteArrayIgnoreError(key, value, scope, false);
  }

  @Override
  public boolean setByteArrayIgnoreError(String key, byte[] value, Scope scope, boolean logError)
  {
    return setByteArrayIgnoreError(key, value, scope, logError, true);
  }

  @Override
  public boolean setByteArrayIgnoreError(String key, byte[] value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      // The bytes are stored as Base64 text, which getByteArray turns back with decodeString.
      setStringInternal(key, Base64Codec.encode(value), scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }

  @Override
  @Deprecated
  public void setByteArray(String key, byte[] value, Scope scope)
      throws ScopeNotSupportedException
  {
    setByteArray(key, value, scope, true);
  }

  @Override
  @Deprecated
  public void setByteArray(String key, byte[] value, Scope scope,
      boolean required) throws ScopeNotSupportedException
  {
    try
    {
      setStringInternal(key, Base64Codec.encode(value), scope, required);
    }
    catch (Exception e)
    {
      throw new ScopeNotSupportedException(e);
    }
  }

  @Override
  public boolean setDoubleIgnoreError(String key, double value, Scope scope)
  {
    return setDoubleIgnoreError(key, value, scope, false);
  }

  @Override
  public boolean setDoubleIgnoreError(String key, double value, Scope scope, boolean logError)
  {
    return setDoubleIgnoreError(key, value, scope, logError, true);
  }

  @Override
  public boolean setDoubleIgnoreError(String key, double value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      // String.valueOf writes text that Double.parseDouble reads back; 0.1 is stored as "0.1".
      setStringInternal(key, String.valueOf(value), scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }

  @Override
  @Deprecated
  public void setDouble(String key, double value, Scope scope)
      throws ScopeNotSupportedException
  {
    setDouble(key, value, scope, true);
  }

  @Override
  @Deprecated
  public void setDouble(String key, double value, Scope scope,
      boolean required) throws ScopeNotSupportedException
  {
    try
    {
      setStringInternal(key, String.valueOf(value), scope, required);
    }
    catch (Exception e)
    {
      throw new ScopeNotSupportedException(e);
    }

  }

  @Override
  public boolean setFloatIgnoreError(String key, float value, Scope scope)
  {
    return setFloatIgnoreError(key, value, scope, false);
  }

  @Override
  public boolean setFloatIgnoreError(String key, float value, Scope scope, boolean logError)
  {
    return setFloatIgnoreError(key, value, scope, logError, true);
  }

  @Override
  public boolean setFloatIgnoreError(String key, float value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      setStringInternal(key, String.valueOf(value), scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }

  @Override
  @Deprecated
  public void setFloat(String key, float value, Scope scope)
      throws ScopeNotSupportedException
  {
    setFloat(key, value, scope, true);
  }

  @Override
  @Deprecated
  public void setFloat(String key, float value, Scope scope, boolean required)
      throws ScopeNotSupportedException
  {
    try
    {
      setStringInternal(key, String.valueOf(value), scope, required);
    }
    catch (Exception e)
    {
      throw new ScopeNotSupportedException(e);
    }

  }

  @Override
  public boolean setIntIgnoreError(String key, int value, Scope scope)
  {
    return setIntIgnoreError(key, value, scope, false);
  }

  @Override
  public boolean setIntIgnoreError(String key, int value, Scope scope, boolean logError)
  {
    return setIntIgnoreError(key, value, scope, logError, true);
  }

  @Override
  public boolean setIntIgnoreError(String key, int value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      // The int is stored as its decimal text, for example 42 as "42", which getInt and getLong
      // both parse.
      setStringInternal(key, String.valueOf(value), scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }

  @Override
  @Deprecated
  public void setInt(String key, int value, Scope scope)
      throws ScopeNotSupportedException
  {
    setInt(key, value, scope, true);
  }

  @Override
  @Deprecated
  public void setInt(String key, int value, Scope scope, boolean required)
      throws ScopeNotSupportedException
  {
    try
    {
      setStringInternal(key, String.valueOf(value), scope, required);
    }
    catch (Exception e)
    {
      throw new ScopeNotSupportedException(e);
    }

  }

  @Override
  public boolean setLongIgnoreError(String key, long value, Scope scope)
  {
    return setLongIgnoreError(key, value, scope, false);
  }

  @Override
  public boolean setLongIgnoreError(String key, long value, Scope scope, boolean logError)
  {
    return setLongIgnoreError(key, value, scope, logError, true);
  }

  @Override
  public boolean setLongIgnoreError(String key, long value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      setStringInternal(key, String.valueOf(value), scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }

  @Override
  @Deprecated
  public void setLong(String key, long value, Scope scope)
      throws ScopeNotSupportedException
  {
    setLong(key, value, scope, true);
  }

  @Override
  @Deprecated
  public void setLong(String key, long value, Scope scope, boolean required)
      throws ScopeNotSupportedException
  {
    try
    {
      setStringInternal(key, String.valueOf(value), scope, required);
    }
    catch (Exception e)
    {
      throw new ScopeNotSupportedException(e);
    }

  }

  
  @Override
  public boolean setObjectIgnoreError(String key, Serializable value, Scope scope)
  {
    return setObjectIgnoreError(key, value, scope, false);
  }

  @Override
  public boolean setObjectIgnoreError(String key, Serializable value,
      Scope scope, boolean logError)
  {
    return setObjectIgnoreError(key, value, scope, logError, true);
  }

  @Override
  public boolean setObjectIgnoreError(String key, Serializable value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      String objectStr = null;
      try {
        // A serialization failure is logged here with the key and rethrown, so the outer catch
        // logs it again through logExceptionInSetter and the method returns false.
        objectStr = ObjectSerializer.serializeObject(value);
      } catch (PersistenceException pe) {
        LogServiceFactory.getInstance().logError("Error occurred during serialization of object '"+ key +"'. ", pe);
        throw pe;
      }
      setStringInternal(key, objectStr, scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }
  
  @Override
  @Deprecated
  public void setObject(String key, Serializable value, Scope scope)
      throws ScopeNotSupportedException
  {
    setObject(key, value, scope, true);
  }

  /**
   * @see blackboard.platform.session.UserDataService#setObject(java.lang.String,
   *      java.io.Serializable, blackboard.platform.session.UserDataService.Scope, boolean)
   */
  @Override
  @Deprecated
  public void setObject(String key, Serializable value, Scope scope,
      boolean required) throws ScopeNotSupportedException
  {
    try
    {
      // Serialization happens before any storage, so a value that cannot be serialized leaves the
      // old stored value in place.
      String objectStr = ObjectSerializer.serializeObject(value);
      setStringInternal(key, objectStr, scope, required);
    }
    catch(PersistenceException pe) {
      // A PersistenceException is only logged: the call returns normally and the caller sees no
      // error.
      LogServiceFactory.getInstance().logError("Error occurred during serialization. Object was not stored to user data.", pe);
    }
    catch (Exception e)
    {
      // Other failures, such as an unavailable scope, become ScopeNotSupportedException.
      throw new ScopeNotSupportedException(e);
    }
  }

  /**
   * @see blackboard.platform.session.UserDataService#setStringIgnoreError(java.lang.String, java.lang.String, blackboard.platform.session.UserDataService.Scope)
   */
  @Override
  public boolean setStringIgnoreError(String key, String value, Scope scope)
  {
    return setStringIgnoreError(key, value, scope, false);
  }

  /**
   * @see blackboard.platform.session.UserDataService#setStringIgnoreError(java.lang.String, java.lang.String, blackboard.platform.session.UserDataService.Scope, boolean)
   */
  @Override
  public boolean setStringIgnoreError(String key, String value, Scope scope, boolean logError)
  {
    return setStringIgnoreError(key, value, scope, logError, true);
  }

  /**
   * @see blackboard.platform.session.UserDataService#setStringIgnoreError(java.lang.String, java.lang.String, blackboard.platform.session.UserDataService.Scope, boolean, boolean)
   */
  @Override
  public boolean setStringIgnoreError(String key, String value,
      Scope scope, boolean logError, boolean required)
  {
    try
    {
      // The text is passed unchanged; in PERMANENT scope a null value fails at its length check
      // and surfaces as the wrapped PERMANENT-unavailable exception.
      setStringInternal(key, value, scope, required);
      return true;
    }
    catch (Exception e)
    {
      logExceptionInSetter(key, e, logError);
      return false;
    }
  }
  
  @Override
  @Deprecated
  public void setString(String key, String value, Scope scope)
      throws ScopeNotSupportedException
  {
    setString(key, value, scope, true);
  }

  @Override
  @Deprecated
  public void setString(String key, String value, Scope scope, boolean required)
      throws ScopeNotSupportedException
  {
    try
    {
      setStringInternal(key, value, scope, required);
    }
    catch (Exception e)
    {
      throw new ScopeNotSupportedException(e);
    }

  }
  
  

  //
  // Implementation of all the setter methods of UserDataService
  //

  /**
   * Implementation of all the setter methods of UserDataService.
   * 
   * @param key
   *          The key.
   * @param value
   *          the value.
   * @param scope
   *          The scope.
   * @param required
   *          whether the database operations performed for the permanent scope 
   *          should be as required (true) or optional (false).
   * @throws PersistenceRuntimeException
   *          If the setting fails.
   */
  private void setStringInternal(String key, String value, Scope scope, boolean required) throws PersistenceRuntimeException
  {

    // All setters end here with the current context, which both scope writers need for the session
    // or the user id.
    Context ctx = ContextManagerFactory.getInstance().getContext();

    switch (scope)
    {
    case TEMPORARY:
      setStringInternalTemporary(key, value, ctx);
      break;
    case PERMANENT:
      setStringInternalPermanent(key, value, required, ctx);
      break;
    // Any other scope stores nothing and raises no error, so IgnoreError setters still return
    // true.
    default:
      break;
    }

  }

  private void setStringInternalTemporary(String key, String value, Context ctx) throws PersistenceRuntimeException
  {
    BbSession session = ctx.getSession();
    // Unlike the getter, which returns null, a missing or NullSession session makes a write fail.
    if ((session != null) && !(session instanceof NullSession))
    {
      try
      {
        session.setGlobalKey(SESSION_KEY_PREFIX + key, value);
        // The return is needed so that the unavailable exception below is reached only when no
        // usable session exists.
        return;
      }
      catch (Exception exc)
      {
        throw new PersistenceRuntimeException(exc);
      }
    }
    throw new PersistenceRuntimeException("TEMPORARY scope is unavailable.");
  }

  private void setStringInternalPermanent(String key, String value, boolean required, Context ctx) throws PersistenceRuntimeException
  {
    // Writing without a valid user id fails, while reading and removing in the same case quietly
    // do nothing.
    if (userNotLoggedIn(ctx))
    {
      throw new PersistenceRuntimeException("User not logged in. PERNAMENT scope is unavailable.");
    }

    // Everything inside, including database failures, is rethrown as PersistenceRuntimeException
    // with the original cause.
    try
    {
      // Find the entry, and set the value if it was found. Else, create a new entry.
      UserRegistryEntry entryToUpdate = null;
      
      // Check if we already have a cache of user registry entries in the request context. If we do not have
      // a cache, create one and save it in the context.
      Map<String, UserRegistryEntry> permanentAttributes = loadPermanentAttributes(ctx);
      // A cached marker is returned here too, and is then treated like a missing key and loaded
      // from the database.
      if (permanentAttributes.containsKey(key))
      {
        entryToUpdate = permanentAttributes.get(key);
      }
      
      // If the entry isn't cached, try to load it from the DB. This is also necessary because we could be 
      // setting this variable for the first time, but it already is in the DB from a previous request 
      // (the request context cache is only alive during one request).
      if (entryToUpdate != null && !MARK_USER_REGISTRY_ENTRY.equals(entryToUpdate))
      {
        // okToKeep turns false when the required flag changes, so the entry is persisted even if
        // its value is equal.
        boolean okToKeep = true;
        // IsRequired needs to be updated if it has changed.
        if (entryToUpdate.getIsRequired() != required)
        {
          okToKeep = false;
          entryToUpdate.setIsRequired(required);
        }
        
        // Check the value length to see whether it goes into the regular or the long value. If the value is different, update it.
        if (value.length() > LONG_VALUE_LENGTH)
        {
          // The early return skips both the database write and the cache update; it happens only
          // when the flag is unchanged and the long value is equal, e.g. rewriting the same
          // 300-character text.
          if (okToKeep && entryToUpdate.getLongValue() != null && entryToUpdate.getLongValue().equals(value))
          {
            // Value does not require updating.
            return;
          }
          
          // Ensure that the regular value field is null.
          if (entryToUpdate.getValue() != null)
          {
            // Clearing the regular value keeps the data in one field only.
            entryToUpdate.setValue(null);
          }
          
          // Update the long value.
          entryToUpdate.setLongValue(value);
        }
        else
        {
          // The same early return for short values: an unchanged flag and an equal value such as
          // "abc" written again touch nothing.
          if (okToKeep && entryToUpdate.getValue() != null && entryToUpdate.getValue().equals(value))
          {
            // Value does not require updating.
            return;
          }
          
          // Ensure that the long value field is null.
          if (entryToUpdate.getLongValue() != null)
          {
            // This clearing matters because reads prefer a non-empty long value; after an earlier
            // 300-character value, writing "abc" without it would still read back the old long
            // text.
            entryToUpdate.setLongValue(null);
          }

          // Update the regular value.
          entryToUpdate.setValue(value);
        }
      }
      else
      {
        try
        {
          // Reached for a marker or an uncached key; a row may exist from an earlier request even
          // though this request's cache lacks it.
          entryToUpdate =
              UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId(key, ctx.getUserId());
        }
        catch (KeyNotFoundException e)
        {
          // A missing row is not an error here; a new entry is created below.
          entryToUpdate = null;
        }
        if (entryToUpdate != null)
        {
          // On a loaded row a long write sets only the long field and leaves the regular value as
          // it was, which reads ignore while the long value is not empty.
          entryToUpdate.setIsRequired(required);
          // A leftover long value is cleared when a short value is written, since the long value
          // wins on read.
          if (value.length() > LONG_VALUE_LENGTH)
          {
            entryToUpdate.setLongValue(value);
          }
          else
          {
            entryToUpdate.setLongValue(null);
            entryToUpdate.setValue(value);
          }
        }
        else
        {
          // Create a new entry.
          entryToUpdate = new UserRegistryEntry();

          // A new entry gets the key, the current user id and exactly one of the two value fields.
          entryToUpdate.setIsRequired(required);
          entryToUpdate.setKey(key);
          entryToUpdate.setUserId(ctx.getUserId());
          if (value.length() > LONG_VALUE_LENGTH)
          {
            entryToUpdate.setLongValue(value);
          }
          else
          {
            entryToUpdate.setValue(value);
          }
        }
      }
      
      // Persist the changes to the DB.
      UserRegistryEntryDbPersister.Default.getInstance().persist(entryToUpdate);

      // Update the entry in the context cache.
      putPermanentAttribute(permanentAttributes, entryToUpdate);

    }
    catch (Exception e)
    {
      // The message says the scope is unavailable for any failure; the cause carries the real
      // reason.
      throw new PersistenceRuntimeException("PERMANENT scope is unavailable.", e);
    }
  }

  // Checks the context for the user registry entry cache for this request. If the cache is not there, this
  // will load all the user's registry entries based on the user's userId.
  private Map<String, UserRegistryEntry> loadPermanentAttributes(Context ctx) throws KeyNotFoundException,
      PersistenceException
  {
    // The map lives as a context attribute, so it is built at most once per context; setters and
    // removal change this same map object, and later reads in the context see those changes.
    Map<String, UserRegistryEntry> permanentAttributes =
        (Map<String, UserRegistryEntry>) ctx.getAttribute("UserDataService.permanent_scope.cache");
    if (null != permanentAttributes)
    {
      return permanentAttributes;
    }
    
    permanentAttributes = new HashMap<String, UserRegistryEntry>();
    // A single load fetches the user's whole registry instead of one query per key.
    Registry registry = UserRegistryEntryDbLoader.Default.getInstance().loadRegistryByUserId(ctx.getUserId());
    Collection<UserRegistryEntry> registryEntries = registry.entries();
    for (UserRegistryEntry e : registryEntries)
    {
      putPermanentAttribute(permanentAttributes, e);
    }
    
    // The map is stored only after it is filled, so a failed load leaves no partial cache behind.
    ctx.setAttribute("UserDataService.permanent_scope.cache", permanentAttributes);

    return permanentAttributes; 
  }

  private boolean userNotLoggedIn(Context ctx)
  {
    // Every permanent read, write and removal checks this first; a user id that Id.isValid rejects
    // counts as not logged in.
    return !Id.isValid(ctx.getUserId());
  }

  /**
   * Add the entry to the provided cache.
   * 
   * @param permanentAttributes
   *          the cache
   * @param entry
   *          the entry to add
   */
  private void putPermanentAttribute(Map<String, UserRegistryEntry> permanentAttributes, UserRegistryEntry entry)
  {
    // Only entries whose long value exceeds 4000 characters are replaced by the marker: a
    // 5000-character long value is cached as the marker and reloaded on each read, while one of
    // exactly 4000 is cached in full.
    if (StringUtil.notEmpty(entry.getLongValue()) && (entry.getLongValue().length() > NO_CACHE_LENGTH))
    {
      permanentAttributes.put(entry.getKey(), MARK_USER_REGISTRY_ENTRY);
    }
    else
    {
      permanentAttributes.put(entry.getKey(), entry);
    }
  }
  
  private void logExceptionInSetter(String variableKey, Exception e, boolean logError)
  {
    // For key "k" and exception message "boom" the text is "Error saving user data 'k': boom".
    final String errMsg = "Error saving user data '" + variableKey + "': " + e.getMessage();
    // With logError the exception is logged as an error along with the exception itself; otherwise
    // only the message is logged as a warning.
    if(logError) {
      LogServiceFactory.getInstance().logError(errMsg, e);
    } else {
      LogServiceFactory.getInstance().logWarning(errMsg);
    }
  }
}
