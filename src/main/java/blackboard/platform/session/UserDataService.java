package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

import java.io.Serializable;

@PublicAPI
public interface UserDataService
{
  /**
   * Name of the cache that backs the PERMANENT scope.
   */
  public static final String PERMANENT_SCOPE_CACHE = "UserDataService.permanent_scope.cache";

  /**
   * TEMPORARY and PERMANENT select where a value is stored; a scope a method cannot handle is
   * reported by the deprecated setters as ScopeNotSupportedException.
   */
  public static enum Scope
  {
    TEMPORARY,
    PERMANENT;
  }

  /**
   * @deprecated use {@link #setObjectIgnoreError(String, Serializable, Scope)} instead
   */
  @Deprecated
  public abstract void setObject(String name, Serializable val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setObjectIgnoreError(String, Serializable, Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setObject(String name, Serializable val, Scope scope, boolean deepCopy) throws ScopeNotSupportedException;

  /**
   * The IgnoreError setters report failure through the returned boolean instead of throwing, so
   * callers must check the result if the write matters.
   */
  public abstract boolean setObjectIgnoreError(String name, Serializable val, Scope scope);

  /**
   * With deepCopy true the value is copied before it is stored, so later changes by the caller are
   * not seen.
   */
  public abstract boolean setObjectIgnoreError(String name, Serializable val, Scope scope, boolean deepCopy);

  /**
   * Use this form to ensure immutable objects are not copied deep.
   */
  public abstract boolean setObjectIgnoreError(String name, Serializable val, Scope scope, boolean deepCopy, boolean preventCopy);

  /**
   * @deprecated use {@link #setStringIgnoreError(String, String, Scope)} instead
   */
  @Deprecated
  public abstract void setString(String name, String val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setStringIgnoreError(String, String, Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setString(String name, String val, Scope scope, boolean useCache) throws ScopeNotSupportedException;

  public abstract boolean setStringIgnoreError(String name, String val, Scope scope);

  public abstract boolean setStringIgnoreError(String name, String val, Scope scope, boolean useCache);

  /**
   * ignoreOldValue lets the write go ahead without regard to the value already stored under the
   * name.
   */
  public abstract boolean setStringIgnoreError(String name, String val, Scope scope, boolean useCache, boolean ignoreOldValue);

  /**
   * @deprecated use {@link #setBooleanIgnoreError(String, boolean, Scope)} instead
   */
  @Deprecated
  public abstract void setBoolean(String name, boolean val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setBooleanIgnoreError(String, boolean, Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setBoolean(String name, boolean val, Scope scope, boolean useCache) throws ScopeNotSupportedException;

  public abstract boolean setBooleanIgnoreError(String name, boolean val, Scope scope);

  public abstract boolean setBooleanIgnoreError(String name, boolean val, Scope scope, boolean useCache);

  public abstract boolean setBooleanIgnoreError(String name, boolean val, Scope scope, boolean useCache, boolean ignoreOldValue);

  /**
   * @deprecated use {@link #setIntIgnoreError(String, int, Scope)} instead
   */
  @Deprecated
  public abstract void setInt(String name, int val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setIntIgnoreError(String, int, Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setInt(String name, int val, Scope scope, boolean useCache) throws ScopeNotSupportedException;

  public abstract boolean setIntIgnoreError(String name, int val, Scope scope);

  public abstract boolean setIntIgnoreError(String name, int val, Scope scope, boolean useCache);

  public abstract boolean setIntIgnoreError(String name, int val, Scope scope, boolean useCache, boolean ignoreOldValue);

  /**
   * @deprecated use {@link #setLongIgnoreError(String, long, Scope)} instead
   */
  @Deprecated
  public abstract void setLong(String name, long val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setLongIgnoreError(String, long, Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setLong(String name, long val, Scope scope, boolean useCache) throws ScopeNotSupportedException;

  public abstract boolean setLongIgnoreError(String name, long val, Scope scope);

  public abstract boolean setLongIgnoreError(String name, long val, Scope scope, boolean useCache);

  public abstract boolean setLongIgnoreError(String name, long val, Scope scope, boolean useCache, boolean ignoreOldValue);

  /**
   * @deprecated use {@link #setFloatIgnoreError(String, float, Scope)} instead
   */
  @Deprecated
  public abstract void setFloat(String name, float val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setFloatIgnoreError(String, float, Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setFloat(String name, float val, Scope scope, boolean useCache) throws ScopeNotSupportedException;

  public abstract boolean setFloatIgnoreError(String name, float val, Scope scope);

  public abstract boolean setFloatIgnoreError(String name, float val, Scope scope, boolean useCache);

  public abstract boolean setFloatIgnoreError(String name, float val, Scope scope, boolean useCache, boolean ignoreOldValue);

  /**
   * @deprecated use {@link #setDoubleIgnoreError(String, double, Scope)} instead
   */
  @Deprecated
  public abstract void setDouble(String name, double val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setDoubleIgnoreError(String, double, Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setDouble(String name, double val, Scope scope, boolean useCache) throws ScopeNotSupportedException;

  public abstract boolean setDoubleIgnoreError(String name, double val, Scope scope);

  public abstract boolean setDoubleIgnoreError(String name, double val, Scope scope, boolean useCache);

  public abstract boolean setDoubleIgnoreError(String name, double val, Scope scope, boolean useCache, boolean ignoreOldValue);

  /**
   * @deprecated use {@link #setByteArrayIgnoreError(String, byte[], Scope)} instead
   */
  @Deprecated
  public abstract void setByteArray(String name, byte[] val, Scope scope) throws ScopeNotSupportedException;

  /**
   * @deprecated use {@link #setByteArrayIgnoreError(String, byte[], Scope, boolean)} instead
   */
  @Deprecated
  public abstract void setByteArray(String name, byte[] val, Scope scope, boolean useCache) throws ScopeNotSupportedException;

  public abstract boolean setByteArrayIgnoreError(String name, byte[] val, Scope scope);

  public abstract boolean setByteArrayIgnoreError(String name, byte[] val, Scope scope, boolean useCache);

  public abstract boolean setByteArrayIgnoreError(String name, byte[] val, Scope scope, boolean useCache, boolean ignoreOldValue);

  /**
   * Returns the object associated with the given name in the given scope. If the object
   * is not set the defaultObject will be returned.
   */
  public abstract UserDataImmutable getObject(String name, Scope scope, Serializable defaultObject);

  /**
   * Returns the string associated with the given name in the given scope.
   * If the string is not set the default string will be returned.
   */
  public abstract String getString(String name, Scope scope, String defaultString);

  /**
   * Returns the boolean associated with the given name in the given scope. If the boolean is not set
   * the default boolean will be returned.
   */
  public abstract boolean getBoolean(String name, Scope scope, boolean defaultBoolean);

  /**
   * Returns the integer associated with the given name in the given scope. If the integer is not set
   * the default integer will be returned.
   */
  public abstract int getInt(String name, Scope scope, int defaultInt);

  /**
   * Returns the long integer associated with the given name in the given scope. If the long integer is not set
   * the default long integer will be returned.
   */
  public abstract long getLong(String name, Scope scope, long defaultLong);

  /**
   * Returns the float associated with the given name in the given scope. If the float number is not set
   * the default float will be returned.
   */
  public abstract float getFloat(String name, Scope scope, float defaultFloat);

  /**
   * Returns the double associated with the given name in the given scope. If the double number is not set
   * the default double will be returned.
   */
  public abstract double getDouble(String name, Scope scope, double defaultDouble);

  /**
   * Returns the byte array associated with the given name in the given scope. If the byte array is not set
   * the default byte array will be returned.
   */
  public abstract byte[] getByteArray(String name, Scope scope, byte[] defaultByteArray);

  /**
   * Remove the registry key and its value; the value may be any valid type.
   *
   * @param name  registry key
   * @param scope regsitry scope
   */
  public abstract void removeValue(String name, Scope scope);

  /**
   * Remove the registry key and its object value.
   *
   * @param name  registry key
   * @param scope regsitry scope
   */
  public abstract void removeObject(String name, Scope scope);
}
