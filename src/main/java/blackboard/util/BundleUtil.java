package blackboard.util;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.resolver.Resolver;

/**
 * Little utility to consolidate bundle retrieval code for i18n messages
 */
public class BundleUtil
{
    public static String getFormattedMessage(String bundleName,
                                             String messageKey,
                                             Object... messageArgs)
    {
        BundleManager bundleMgr = null;

        try
        {
            bundleMgr = BundleManagerFactory.getInstance();
        }
        catch (Exception bundleMgrExc)
        {
            // The factory's exception is not attached as the cause.
            throw new IllegalStateException("Error looking up BundleManager Service");
        }

        BbResourceBundle bundle = bundleMgr.getBundle(bundleName);
        String outMessage = null;

        // Null or empty arguments take the plain lookup, so no argument substitution is applied to
        // the message.
        if (null != messageArgs && messageArgs.length > 0)
        {
            outMessage = bundle.getString(messageKey, messageArgs);
        } else
        {
            outMessage = bundle.getString(messageKey);
        }
        return outMessage;

    }
    /**
     * Retrieves the message from the messageKey in the bundle - does not support formatting/substitution
     * @param bundleName Name of the bundle e.g. "blackboard.retention.messages"
     * @param messageKey Name of the message key e.g. "reasons.backupAndPurge.note"
     * @return Your localized message!
     * @see BundleUtil#getFormattedMessage
     */
    public static String getMessage(String bundleName, String messageKey)
    {
        // The null array cast routes the call to the plain getString lookup.
        return getFormattedMessage(bundleName, messageKey, (Object[]) null);
    }

    public static String getResolvedMessage(String bundleName, String messageKey)
    {
        String unresolvedMessage = getMessage(bundleName, messageKey);
        // The message text is passed through the default resolver before it is returned.
        return Resolver.getDefaultResolver().resolve(unresolvedMessage);
    }
}
