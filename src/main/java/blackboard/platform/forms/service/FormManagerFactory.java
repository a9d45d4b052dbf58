/*
 * Holds one FormManagerImpl, built at class initialization and returned by every getInstance call;
 * the private constructor blocks instances.
 */
package blackboard.platform.forms.service;

import blackboard.platform.forms.service.impl.FormManagerImpl;

/**
 * Holds the single FormManager.
 */
public class FormManagerFactory
{
  private static final FormManager INSTANCE = new FormManagerImpl();

  private FormManagerFactory()
  {
  }

  public static FormManager getInstance()
  {
    return INSTANCE;
  }
}
