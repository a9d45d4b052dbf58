package blackboard.platform.email;

import blackboard.persist.user.UserEmailView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Keeps the recipients of one list (to, cc or bcc) of a BbMail: users and manually typed
 * addresses, each either valid (to be sent to) or failed (invalid, or refused by the server).
 */
class RecipientManager
{
  /**
   * Keyed by parsed address, so a second user with an equal address replaces the first one's value
   * but keeps its original place in the insertion order.
   */
  private final Map<InternetAddress, UserEmailView> _validUsers = new LinkedHashMap<InternetAddress, UserEmailView>();
  private final Map<InternetAddress, String> _validEmails = new LinkedHashMap<InternetAddress, String>();
  private final List<UserEmailView> _failedUsers = new ArrayList<UserEmailView>();
  private final List<String> _failedEmails = new ArrayList<String>();

  /**
   * Replaces the manually typed addresses by the given one; null only clears them.
   */
  void setEmail( String email )
  {
    // Cleared first so valid and failed addresses from an earlier call do not linger; users are
    // left as they are.
    clearEmails();
    if ( email != null )
    {
      addEmail( email );
    }
  }

  void setEmails( List<String> emails )
  {
    clearEmails();
    if ( emails != null )
    {
      for ( String email : emails )
      {
        addEmail( email );
      }
    }
  }

  private void clearEmails()
  {
    _validEmails.clear();
    _failedEmails.clear();
  }

  void addEmail( String email )
  {
    try
    {
      // An address that does not parse goes to the failed list as typed instead of throwing. Typed
      // addresses that parse to the same address collapse into one entry.
      _validEmails.put( AddressUtil.getValidAddress( email ), email );
    }
    catch ( AddressException e )
    {
      _failedEmails.add( email );
    }
  }

  void addUsers( List<UserEmailView> users )
  {
    if ( users == null )
    {
      return;
    }
    for ( UserEmailView user : users )
    {
      try
      {
        // A user whose address does not parse is kept as failed, and the other users are still
        // added.
        _validUsers.put( AddressUtil.getValidAddress( user ), user );
      }
      catch ( AddressException e )
      {
        _failedUsers.add( user );
      }
    }
  }

  /**
   * Moves an address that the server refused from the valid to the failed recipients.
   */
  void markInternetAddressFailed( InternetAddress address )
  {
    // An address can be both a user's and a typed one, so both maps are checked and every match is
    // moved.
    UserEmailView user = _validUsers.remove( address );
    if ( user != null )
    {
      _failedUsers.add( user );
    }
    String email = _validEmails.remove( address );
    if ( email != null )
    {
      _failedEmails.add( email );
    }
  }

  List<InternetAddress> getValidAddresses()
  {
    // Users' addresses come first, then typed ones; an address held in both maps appears twice.
    List<InternetAddress> addresses = new ArrayList<InternetAddress>( _validUsers.keySet() );
    addresses.addAll( _validEmails.keySet() );
    return addresses;
  }

  List<UserEmailView> getValidUsers()
  {
    // Copies, so callers cannot change the recipient state through the returned lists.
    return new ArrayList<UserEmailView>( _validUsers.values() );
  }

  List<String> getValidManualEmails()
  {
    return new ArrayList<String>( _validEmails.values() );
  }

  List<UserEmailView> getFailedUsers()
  {
    return new ArrayList<UserEmailView>( _failedUsers );
  }

  List<String> getFailedEmails()
  {
    return new ArrayList<String>( _failedEmails );
  }
}
