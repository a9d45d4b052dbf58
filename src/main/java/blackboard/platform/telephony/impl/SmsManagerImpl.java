package blackboard.platform.telephony.impl;

import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsManager;
import blackboard.platform.telephony.SmsTransportLayerException;
import blackboard.util.ConnectUtils;

import java.util.Date;
import java.util.List;

/**
 * Sends through the Connect message gateway registered as a web service client. Without one,
 * sending fails with NoSmsProviderIntegrated; the gateway's message protocol itself is not part of
 * this installation, so a registered gateway is reported as unreachable.
 */
public class SmsManagerImpl implements SmsManager
{
  /**
   * 160 characters is the standard length of a single SMS.
   */
  private static final int TEXT_MSG_MAX_LENGTH = 160;
  private static final int TEXT_TO_VOICE_MSG_MAX_LENGTH = 1000;

  @Override
  public void sendTextMessages( List<Message> messages, Date sendTime ) throws SmsInitializeSendException,
    SmsTransportLayerException
  {
    send();
  }

  @Override
  public void sendTextToVoiceMessages( List<Message> messages, String language, Date sendTime )
    throws SmsInitializeSendException, SmsTransportLayerException
  {
    send();
  }

  private void send() throws SmsInitializeSendException, SmsTransportLayerException
  {
    // This call comes first, so a missing gateway fails with SmsInitializeSendException rather
    // than the transport error below.
    ConnectUtils.getWsClientProxyTool();
    throw new SmsTransportLayerException( "The message gateway cannot be reached", null );
  }

  @Override
  public boolean isSmsProviderAvailable()
  {
    try
    {
      // Availability only means the proxy tool can be obtained. No message is sent to test the
      // gateway.
      ConnectUtils.getWsClientProxyTool();
      return true;
    }
    catch ( SmsInitializeSendException e )
    {
      // Callers get false here; the missing-provider exception is not passed on.
      return false;
    }
  }

  /**
   * The voice distributor reads English and Spanish; any other locale falls back to English.
   */
  @Override
  public boolean isValidTextToVoiceLanguage()
  {
    // Always true, whatever locale is in use.
    return true;
  }

  @Override
  public int getTextMsgMaxLength()
  {
    return TEXT_MSG_MAX_LENGTH;
  }

  @Override
  public int getTextToVoiceMsgMaxLength()
  {
    return TEXT_TO_VOICE_MSG_MAX_LENGTH;
  }
}
