/*
 * Hands out the one SmsManagerImpl, created when the class loads, to every caller.
 */
package blackboard.platform.telephony;

import blackboard.platform.telephony.impl.SmsManagerImpl;

public class SmsManagerFactory
{
  private static final SmsManager INSTANCE = new SmsManagerImpl();

  public static SmsManager getInstance()
  {
    return INSTANCE;
  }
}
