package blackboard.platform.telephony;

import blackboard.persist.Id;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Sends text and text-to-voice messages to users through the message gateway.
 */
public interface SmsManager
{
  /**
   * One message body and the users it goes to.
   */
  public static class Message
  {
    private final String _body;
    private final Set<Id> _userIds;

    public Message( String body, Set<Id> userIds )
    {
      _body = body;
      // The caller's set itself is kept, not a copy, so later changes to it show through
      // getUserIds.
      _userIds = userIds;
    }

    public String getBody()
    {
      return _body;
    }

    public Set<Id> getUserIds()
    {
      return _userIds;
    }
  }

  /**
   * @param sendTime when the gateway is to deliver the messages
   */
  void sendTextMessages( List<Message> messages, Date sendTime ) throws SmsInitializeSendException,
    SmsTransportLayerException;

  /**
   * @param language the language the gateway reads the text in, such as "English"
   */
  void sendTextToVoiceMessages( List<Message> messages, String language, Date sendTime )
    throws SmsInitializeSendException, SmsTransportLayerException;

  /**
   * @return true when a message gateway is set up to send through
   */
  boolean isSmsProviderAvailable();

  /**
   * @return true when the gateway reads text aloud in the institution's language
   */
  boolean isValidTextToVoiceLanguage();

  /**
   * The longest body a text message takes.
   */
  int getTextMsgMaxLength();

  /**
   * The longest body a text-to-voice message takes. It differs from the text limit, so check a
   * body against the limit of the send method used.
   */
  int getTextToVoiceMsgMaxLength();
}
