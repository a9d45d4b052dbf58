/*
 * A user registry entry whose overridden accessors for key, value, long value, user Id, required
 * flag, Id and modified date all throw UnsupportedOperationException. The message tells the caller
 * to reload from the database instead of the cache. Any code that reads or writes such an entry
 * fails at the first access rather than working with empty data. The class and each override are
 * final, so no subclass can bring the behaviour back.
 */
package blackboard.data.registry;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * represent a landmine user registry object that used to expose unexpect usage..
 */
public final class LandmineUserRegistryEntry extends UserRegistryEntry
{

  private static final long serialVersionUID = -3589191939182583454L;

  private static final String error_message = "This is an landmine user registry, please try to load again from db instead of cache.";

  /**
   * Passes a null key and value up the chain. The key and value setters here throw, so they cannot
   * be used afterwards to fill them in.
   */
  public LandmineUserRegistryEntry()
  {
    super(null, null);
  }


  @Override
  public final Id getUserId()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final void setUserId(Id iUserId)
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final boolean getIsRequired()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final void setIsRequired(boolean isRequired)
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final String getLongValue()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final void setLongValue(String longValue)
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final void setValue(String strValue)
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final String getKey()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final void setKey(String strKey)
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final String getValue()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final String getRawValue()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final String getPersistentValue()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final Id getId()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final void setId(Id id)
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final Calendar getModifiedDate()
  {
    throw throwUnsupportedOperationException();
  }

  @Override
  public final void setModifiedDate(Calendar cModifiedDate)
  {
    throw throwUnsupportedOperationException();
  }


  /**
   * Returns the exception instead of throwing it, so each override can write "throw
   * throwUnsupportedOperationException()". That lets the compiler accept methods with a return
   * type that end in a throw.
   */
  private UnsupportedOperationException throwUnsupportedOperationException()
  {
    return new UnsupportedOperationException(error_message);
  }
}
