package blackboard.platform.email;

import blackboard.data.user.User;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.EmailUtil;
import blackboard.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The <code>AddressUtil</code> class provides utilities to obtain and construct
 * email addresses.
 */
public class AddressUtil
{
  /**
   * Get a valid address for the specified user.
   * 
   * @param user
   *          The <code>User</code> from which an address will be obtained.
   * @return The current email address for the specified user.
   * @throws AddressException
   *           If the email address is null, or the address is otherwise
   *           invalid.
   */
  public static InternetAddress getValidAddress(User user)
      throws AddressException
  {
    // Wraps the user in a UserEmailView so both overloads share one validation path and the same
    // error messages.
    return getValidAddress(new UserEmailView(user));
  }

  /**
   * Same contract as the User overload: a null view or an empty address raises AddressException
   * with a localized message rather than returning null.
   */
  public static InternetAddress getValidAddress(UserEmailView user)
      throws AddressException
  {
    // The bundle is loaded before the null check because both failure branches need it for their
    // messages.
    BbResourceBundle bundle =
        BundleManagerFactory.getInstance().getBundle("email");

    if (user != null)
    {
      String email = user.getEmailAddress();
      if (StringUtil.notEmpty(email))
      {
        // The InternetAddress constructor parses the string and throws AddressException on bad
        // syntax; EmailUtil.validate then applies its own checks before the address is returned.
        InternetAddress ia = new InternetAddress(email);
        EmailUtil.validate(ia);
        return ia;
      }
      else
      {
        // Localize the user name in short format.  This will read the user's
        // preference.
        BbLocale locale =
            LocaleManagerFactory.getInstance().getLocale();
        // The short name is only used to tell the user whose address is missing; it never becomes
        // part of an address.
        String localizedName =
            locale.formatName(user.getGivenName(), user.getMiddleName(),
                user.getFamilyName(), user.getTitle(), user.getOtherName(),
                user.getSuffix(), BbLocale.Name.SHORT);

        String errorMsg =
            bundle.getString("error.email.invalid_user_address",
                localizedName);
        throw new AddressException(errorMsg);
      }
    }
    else
    {
      // A null user is reported separately from a user with no address, using its own bundle key.
      throw new AddressException(bundle.getString("error.email.null_user"));
    }
  }

  /**
   * Get a valid address for the specified user, including the
   * user's "display" name, if any.
   * 
   * @param user
   *          The <code>User</code> from which an address will be obtained.
   * @return The current email address for the specified user.
   * @throws AddressException
   *           If the email address is null, or the address is otherwise
   *           invalid.
   */
  public static InternetAddress getValidAddressWithName(User user)
      throws AddressException
  {
    // Resolved up front from the current locale; getCustomEncoding never returns null and falls
    // back to UTF-8.
    String encoding = getCustomEncoding();
    BbResourceBundle bundle =
        BundleManagerFactory.getInstance().getBundle("email");

    if (user != null)
    {
      String email = user.getEmailAddress();
      if (StringUtil.notEmpty(email))
      {
        // The default-format name is trimmed, then wrapped by the "email.from.display" bundle
        // pattern, which receives both name and address, so the personal part depends on that
        // pattern.
        String name =
            LocaleManagerFactory.getInstance().getLocale().formatName(user,
                BbLocale.Name.DEFAULT).trim();
        name = bundle.getString("email.from.display", name, email);

        InternetAddress ia = new InternetAddress(email);
        try
        {
          // getCustomEncoding never returns null, so the else branch is reached only if the
          // configured value is an empty string.
          if (StringUtil.notEmpty(encoding))
          {
            ia.setPersonal(name, encoding);
          }
          else
          {
            ia.setPersonal(name);
          }
        }
        catch (UnsupportedEncodingException e)
        {
          LogServiceFactory.getInstance().logDebug(
              "Error encoding user email personal name" + name, e);
        }
        EmailUtil.validate(ia);
        return ia;
      }
      else
      {
        String localizedName =
            LocaleManagerFactory.getInstance().getLocale().formatName(user,
                BbLocale.Name.SHORT);

        String errorMsg =
            bundle.getString("error.email.invalid_user_address",
                localizedName);
        throw new AddressException(errorMsg);
      }
    }
    else
    {
      throw new AddressException(bundle.getString("error.email.null_user"));
    }
  }

  /**
   * Gets formatted email address of user
   * @param user
   *          The <code>User</code> from which an address will be obtained.
   * @return The formatted email address for the specified user.
   * @throws AddressException
   *           If the email address is null, or the address is otherwise
   *           invalid.
   */
  public static String getFormattedAddressWithName(User user) throws AddressException
  {
    // Any AddressException from the lookup propagates, so no label is built for a user without a
    // usable address.
    InternetAddress ia = AddressUtil.getValidAddressWithName(user);
    BbResourceBundle _emailBundle = BundleManagerFactory.getInstance().getBundle("email");
    // The personal part may be null if setPersonal failed in getValidAddressWithName; the label is
    // built with whatever value comes back.
    String name = ia.getPersonal();
    String email = ia.getAddress();
    String from 
      = _emailBundle.getString("log.admin_email.label", name, email);
    return from;
  }

  /**
   * No empty check here: whatever the InternetAddress constructor and EmailUtil.validate do with
   * null or blank input decides the outcome.
   */
  public static InternetAddress getValidAddress(String email)
      throws AddressException
  {
    InternetAddress ia = new InternetAddress(email);
    EmailUtil.validate(ia);
    return ia;
  }

  /**
   * Answers true if the email address is valid.
   * 
   * @param emailAddress
   *          The email address
   * @return boolean if the email address is valid.
   */
  public static boolean isValidAddress(String emailAddress)
  {
    // Rejects null and empty input before parsing, so this method returns false instead of
    // throwing.
    if (StringUtil.isEmpty(emailAddress))
    {
      return false;
    }

    try
    {
      InternetAddress a = AddressUtil.getValidAddress(emailAddress);
      // getValidAddress either returns an address or throws, so reaching this line means the
      // address passed.
      return (null != a);
    }
    catch (AddressException e)
    {
      return false;
    }
  }

  /**
   * Answers true if at least one email address is valid within the
   * list of input UserEmailView objects.
   * 
   * @param users
   *          A list of UserEmailView objects.
   * @return boolean if the list has at least one valid email address.
   */
  public static boolean isValidAddress(List<UserEmailView> users)
  {
    // Returns true at the first user that yields a valid address; an empty list gives false. Every
    // AddressException, including one for a null element, is swallowed so one bad entry cannot
    // stop the scan.
    for (UserEmailView u : users)
    {
      InternetAddress a = null;
      try
      {
        a = AddressUtil.getValidAddress(u);
      }
      catch (AddressException e)
      {
      }
      if (a != null)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Get a custom, localized encoding for the recipient of an email, 
   * based on the user's locale setting.
   * 
   * @return A String value for an encoding identifier defined by the 
   *          java.nio.charset.Charset  class.  If no custom encoding
   *          is specified, answers a default encoding.
   */
  protected static String getCustomEncoding()
  {
    // The default.
    String localeKey = "default";
    // Any failure while reading the locale leaves the key as "default", so the "default"
    // configuration entry applies.
    try
    {
      // Get the current user's locale setting.
      BbLocale locale =
          LocaleManagerFactory.getInstance().getLocale();
      localeKey = locale.getLocale();
    }
    catch (Exception e)
    {
      // This should never happen, but if it does we'll just use the default.
    }

    return getCustomEncoding(localeKey);
  }
  
  /**
   * Get a custom, localized encoding for the recipient of an email, 
   * based on the locale setting.
   * 
   * @param localeKey
   *            A locale key that matches a configuration attribute suffix,
   *            e.g. <code>default</code>, <code>en_us</code>, <code>de_de</code>
   *            
   * @return A String value for an encoding identifier defined by the 
   *          java.nio.charset.Charset  class.  If no custom encoding
   *          is specified, answers a default encoding.
   */
  protected static String getCustomEncoding(String localeKey)
  {
    // Example: key "de_de" looks up the property "bbconfig.email.encoding.locale.de_de"; if it is
    // missing, UTF-8 is returned.
    String encoding = null;
    
    try
    {
      // The name of Blackboard configuration property for a particular
      // locale.
      String key = "bbconfig.email.encoding.locale." + localeKey;

      // Get the configured encoding.
      encoding =
          ConfigurationServiceFactory.getInstance().getBbProperty(key);
    }
    catch (Exception e)
    {
      // In this case we can return a default encoding.
      LogServiceFactory.getInstance()
          .logDebug("Error getting encoding", e);
    }

    // If no custom encoding was configured, use UTF-8 (the default).
    if (encoding == null)
    {
      // Only null is replaced; an empty configured value is returned unchanged, and callers treat
      // empty as "no charset".
      encoding = "UTF-8";
    }

    return encoding;
  }
}
