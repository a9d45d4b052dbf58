/*
 * Static helpers shared by the notification code: argument checks that throw
 * IllegalArgumentException, lazily loaded configuration properties, the current user's avatar, URL
 * framing, date comparison, time-of-day trigger checks and a named log. Properties are read once
 * under the class lock, from a file in the configured base directory or else from the classpath,
 * then merged with an optional custom file and published through a volatile field.
 * enhasherizeProperties turns the entries under a prefix into a JSON-like string and caches that
 * string per prefix. Every log helper writes to one Log chosen when the class loads.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.user.MyPlacesUtil;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.FileUtil;
import blackboard.util.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * This class provides common static methods for common utility tasks such as param
 * type assertions, user avatar retrieval, etc.
 */
public class NautilusToolbox implements ILogger
{
    public static final String NOTIFICATION_SETTINGS_NAV_ITEM = "notification_settings_caret";
    public static final String NAUTILUS_DASHBOARD_TAB_REF = "nautilus_dashboard";

    /**
     * Taken from the log configured under the name "nautilus"; the static block falls back to the
     * default log if none is configured.
     */
    private static Log _log = LogServiceFactory.getInstance().getConfiguredLog("nautilus");

    /**
     * Volatile, so the unlocked null check in getNautilusProperties sees a fully loaded Properties
     * object once another thread has set it.
     */
    private static volatile Properties _distributorProperties;

    /**
     * Results of enhasherizeProperties keyed by prefix alone.
     */
    private static final Map<String, String> _hasherizedProperties = Collections.synchronizedMap(new HashMap<String, String>());

    static
    {
        if (_log == null) 
        {
            initializeLog();
        }
    }

    private static synchronized void initializeLog()
    {
        if (null == _log)
        {
            _log = LogServiceFactory.getInstance().getDefaultLog();
        }
    }

    public static void assertParam(boolean condition, String paramName, String description)
    {
        if (!condition)
        {
            // Example: assertParam(false, "userId", "Parameter cannot be null") throws with
            // "Invalid argument: userId. Parameter cannot be null". A null description leaves only
            // the first part of the message.
            String msg = "Invalid argument: " + paramName + (description != null ? ". " + description : "");
            throw new IllegalArgumentException(msg);
        }
    }

    public static Properties getNautilusProperties() throws InitializationException
    {
        // Double-checked loading: once the field is set, this path takes no lock, and
        // initializeDistributorProperties checks again under the class lock so only one thread
        // reads the files.
        if (_distributorProperties == null)
        {
            initializeDistributorProperties();
        }
        return _distributorProperties;
    }
    
    private static synchronized void initializeDistributorProperties() throws InitializationException
    {
        if (null != _distributorProperties)
        {
            return;
        }

        String propertiesRelativePath = "/config/internal/";
        String propertiesFileName = "nautilus-config.properties";
        File distributorPropertiesFile = 
            new File(ConfigurationServiceFactory.getInstance().getBlackboardDir() + propertiesRelativePath,
                     propertiesFileName);
        
        InputStream propertiesStream;
        // A file under config/internal in the configured base directory is used if it exists;
        // otherwise the same relative path is read from the classpath, and initialization fails if
        // neither is found.
        if (distributorPropertiesFile.exists() == true)
        {
           try
            {
                propertiesStream = new FileInputStream(distributorPropertiesFile);
            }
            catch (FileNotFoundException e)
            {
                throw new InitializationException(e.toString(), e);
            }
        }
        else
        {
            // Get it from the classpath
            propertiesStream = NautilusToolbox.class.getResourceAsStream(propertiesRelativePath + propertiesFileName);
            if (null == propertiesStream)
            {
                throw new InitializationException("Could not load from nautilus-config.properties classpath");
            }
        }
        Properties loadedProperties = FileUtil.loadPropertiesFromStream(propertiesStream);
        
        // add the custom properties, if found
        File customPropertiesFile = 
                new File(ConfigurationServiceFactory.getInstance().getBlackboardDir() + propertiesRelativePath,
                     "nautilus-custom-config.properties");
        // Entries from nautilus-custom-config.properties in the same directory, if present, are
        // added to the base properties.
        FileUtil.addPropertiesFromFile(loadedProperties, customPropertiesFile, false);
        // Assigned only after both files are merged, so readers never see a partly built set.
        _distributorProperties = loadedProperties;
    }

    public static void assertNotNull(Object param, String paramName)
    {
        assertParam(param != null, paramName, "Parameter cannot be null");
    }

    public static void assertNotEmpty(Collection<? extends Object> collection, String paramName)
    {
        assertParam(CollectionUtils.isNotEmpty(collection), paramName, "Collection must not be empty.");
    }

    public static String getAvatarImage()
    {
        try
        {
            User user = ContextManagerFactory.getInstance().getContext().getUser();
            // When the current user is observing in a course, the avatar of the observed user is
            // returned instead.
            if (ObserverUtil.isObserveringInCourseContext())
            {
                user = ObserverManagerFactory.getInstance().getCurrentObservee(user);
            }

            String avatarImage = MyPlacesUtil.getAvatarImage(user);

            return avatarImage;
        }
        catch (Exception e)
        {
            // Any failure is logged and the method returns null instead of throwing.
            logError("Could not retrieve avatar image", e);
        }
        return null;
    }

    public static boolean isNotificationEnabled()
    {
        return InternalNotificationStoreManagerFactory.getInstance().isNotificationsEnabled();
    }

    public static String frameUrl(String url)
    {
        return FramesetUtil.getDefaultTabUrl(url) 
                    + "&" + "disable_promiscuous_decodes" + "=true";
    }

    public static boolean compareDates(Calendar date1, Calendar date2)
    {
        // Two nulls are equal and one null is not. Otherwise both values are truncated to whole
        // seconds, so 10:00:00.250 and 10:00:00.900 match. Calendar.equals also compares calendar
        // settings such as time zone, so the same instant in two zones does not match.
        if ((date1 == null && date2 != null) || (date1 != null && date2 == null))
        {
            return false;
        }
        else if (date1 == null && date2 == null)
        {
            return true;
        }
        else
        {
            return ObjectUtils.equals(DateUtils.truncate(date1, Calendar.SECOND), DateUtils.truncate(date2, Calendar.SECOND));
        }
    }
    
    /**
     * Builds a JSON-like object from the properties whose keys start with the prefix, and caches
     * it per prefix in a synchronized map.
     */
    public static String enhasherizeProperties(String prefix, boolean valuesAsList)
    {
        // The cache key is the prefix alone, so a later call with the other valuesAsList flag gets
        // the string the first call built for that prefix.
        String supportedEvents = _hasherizedProperties.get(prefix);
        
        if (supportedEvents == null)
        {
            try 
            {
                StringBuilder buf = new StringBuilder();
                Properties props = getNautilusProperties();

                buf.append("{");
                // Properties keys come from a hash table, so the order of entries in the output is
                // not fixed.
                for (Object keyObj  : props.keySet()) 
                {
                    String key = (String) keyObj;
                    String value = props.getProperty(key);
                    if (key.startsWith(prefix)) 
                    {
                        // Drops the prefix plus one separator character and turns the remaining
                        // dots into "::". With prefix "a", key "a.b.c" and value "x,y", the entry
                        // is "b::c": ["x","y"] when valuesAsList is true, or "b::c": "x,y"
                        // otherwise.
                        String source = key.substring(prefix.length() + 1).replaceAll("\\.", "::");
                        buf.append("\"").append(source).append("\": ");
    
                        if (valuesAsList)
                        {
                            buf.append("[");
    
                            String[] eventList = value.split(",");
    
                            for (String event : eventList) 
                            {
                                buf.append("\"").append(event).append("\",");
                            }
                            // Replaces the comma after the last list item with "],".
                            buf.replace(buf.length() - 1, buf.length(), "],");
                        }
                        else
                        {
                            buf.append("\"").append(value).append("\",");
                        }
                    }
                }
                
                // A length of 1 means only "{" was written, giving "{}"; otherwise the final
                // trailing comma becomes the closing brace.
                if (buf.length() > 1)
                {
                    buf.replace(buf.length() - 1, buf.length(), "}");
                }
                else
                {
                    buf.append("}");
                }
                supportedEvents = buf.toString();
                
                _hasherizedProperties.put(prefix, supportedEvents); 
            } 
            catch (InitializationException e) 
            {
                throw new RuntimeException("Could not initialize supported events "
                        + "for view [" + prefix + "]. "
                        + "Please check your nautilus-config.properties file.");
            }
        }
        
        return supportedEvents;
    }
    
    public static boolean equalsAny(String source, String... others)
    {
        for (String other : others) {
            // source must not be null; an empty others array returns false.
            if (source.equals(other)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean hasScheduledTimeArrived(String triggerTimeStr, Calendar currentTime, Calendar lastCheckedTime)
    { 
        // triggerTimeStr must have hour:minute form such as "23:00"; without a colon, the
        // substring call throws.
        triggerTimeStr = triggerTimeStr.trim();
        int pos = triggerTimeStr.indexOf(":");
        
        int triggerHour = Integer.parseInt(triggerTimeStr.substring(0, pos));
        int triggerMin = Integer.parseInt(triggerTimeStr.substring(pos + 1));
        
        // Date, seconds and milliseconds come from the system clock at call time, not from
        // currentTime; only the hour and minute are replaced.
        Calendar triggerTime = Calendar.getInstance();
        triggerTime.set(Calendar.HOUR_OF_DAY, triggerHour);
        triggerTime.set(Calendar.MINUTE, triggerMin);
        
        // the day changed since the last check: move the trigger back to the last checked day
        if (lastCheckedTime.get(Calendar.DAY_OF_YEAR) != currentTime.get(Calendar.DAY_OF_YEAR)
                && triggerTime.get(Calendar.HOUR_OF_DAY) > lastCheckedTime.get(Calendar.HOUR_OF_DAY))
        {
            // Example: trigger 23:00, last check 22:50 on one day, current time 00:10 on the next.
            // Since 23 > 22, the trigger moves back to the earlier day's 23:00, which lies between
            // the two checks, so the method returns true.
            triggerTime.set(Calendar.DAY_OF_YEAR, lastCheckedTime.get(Calendar.DAY_OF_YEAR));
        }
        
        // false if last checked falls on or after trigger time
        // false if trigger time falls after current time
        return triggerTime.after(lastCheckedTime) && triggerTime.before(currentTime); 
    }

    public static void logInfo(String message)
    {
        log(message, null, LogService.Verbosity.INFORMATION);
    }
    
    public static void logError(String message, Throwable e)
    {
        log(message, e, LogService.Verbosity.ERROR);
    }
    
    public static void logWarning(String message, Throwable e)
    {
        log(message, e, LogService.Verbosity.WARNING);
    }
    
    public static void logDebug(String message)
    {
        log(message, null, LogService.Verbosity.DEBUG);
    }
    
    public static void log(String message, Throwable error, LogService.Verbosity verbosity)
    {
        // Every logging helper routes through here, so all messages go to the single log chosen
        // when the class loads.
        _log.log(message, error, verbosity);
    }
    
    public static Log getLog()
    {
        return _log;
    }
    
    /**
     * Together with logErr, lets an instance be passed where an ILogger is expected, delegating to
     * the static helpers.
     */
    @Override
    public void logMsg(String message) 
    {
        logInfo(message);
    }

    @Override
    public void logErr(String message, Exception e) 
    {
        logError(message, e);
    }
}
