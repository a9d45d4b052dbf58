/*
 * Holds one FieldManagerImpl, built at class initialization and returned by every getInstance
 * call; the private constructor blocks instances.
 */
package blackboard.platform.forms.service;

import blackboard.platform.forms.service.impl.FieldManagerImpl;

/**
 * Holds the single FieldManager.
 */
public class FieldManagerFactory
{
  private static final FieldManager INSTANCE = new FieldManagerImpl();

  private FieldManagerFactory()
  {
  }

  public static FieldManager getInstance()
  {
    return INSTANCE;
  }
}
