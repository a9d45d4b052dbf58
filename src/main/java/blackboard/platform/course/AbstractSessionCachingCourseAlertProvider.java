package blackboard.platform.course;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * This superclass is for course alert providers which need to determine whether they are applicable to a course and
 * obtain a list of messages for a course. The list of messages does not need take into account the current content of
 * the course. A {@link CourseAlertProvider} is a
 * {@link blackboard.platform.plugin.PlatformServletExtensionPoint}
 *
 */
public abstract class AbstractSessionCachingCourseAlertProvider implements CourseAlertProvider
{
  /** Prefix for timestamp cache key **/
  private static final String TIMESTAMP = "messages.timestamp";

  /**
   * Returns a list of course alert messages for the given course and user. The messages can be formatted as HTML.
   * <p>
   * This method will attempt to retrieve the messages from cache, provided the cache matches the context. To achieve
   * this, the messages are stored in a session-scoped object. This cache can be invalidated, so that a provider can
   * get the result of any data updates, by calling {@link #clearCache(Id)}.
   *
   * @param courseId - the ID of the course under consideration
   * @param userId - the ID of the user viewing the course
   * @return A list of messages, possibly empty
   */
  @Override
  public List<String> getMessages(Id courseId, Id userId)
  {
    // Stays null when the provider is not applicable or any step throws, so callers must handle a
    // null list despite the "possibly empty" contract.
    List<String> messages = null;

    try
    {
      if(isApplicable(courseId, userId))
      {
        // Caching is used only when the IDs match the current request context, because getKey
        // builds the key from the context user and locale, not from userId.
        boolean useContext = matchesContext(courseId, userId);

        if(useContext)
        {
          // If the context matches, try retrieving the messages from cache.
          messages = getMessagesFromCache(courseId);
        }

        if(null == messages)
        {
          // If the cache is missing or the context does not match, get the messages from the DB.
          messages = loadMessagesFromDb(courseId, userId);

          // If the context matched through the cache retrieval above, will try to update the cache.
          if(useContext)
          {
            try
            {
              saveMessagesToCache(courseId, messages);
            }
            catch(PersistenceRuntimeException pre)
            {
              // A failed cache write only costs a reload next time, so it is logged as a warning
              // and the result is still returned.
              LogServiceFactory.getInstance().logWarning(pre.getMessage(), pre);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError(e.getMessage(), e);
    }

    return messages;
  }

  /**
   * Removes any cached value based on the provided course ID.
   * <p>
   * This should be called whenever data relevant to the alerts to be produced may have changed.
   *
   * @param courseId - the ID of the course to clear the cache for
   */
  public void clearCache(Id courseId)
  {
    try
    {
      // The shared timestamp is removed as well, which ages out the empty markers of every course
      // in this session.
      UserDataServiceFactory.getInstance().removeValue(getKey(courseId), UserDataService.Scope.TEMPORARY);
      UserDataServiceFactory.getInstance().removeValue(TIMESTAMP, UserDataService.Scope.TEMPORARY);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Error clearing course alert cache", e);
    }
  }

  /**
   * Returns a list of messages for the given course and user. The messages can be formatted as HTML.
   * <p>
   * Unlike {@link #getMessages(Id, Id)}, this method should provide the most current course alert messages by
   * recomputing them from the DB.
   *
   * @param courseId - the ID of the course under consideration
   * @param userId - the ID of the user viewing the course
   * @return a list of messages, possibly empty
   * @throws PersistenceException if problems occur while trying to retrieve messages from the DB
   */
  protected abstract List<String> loadMessagesFromDb(Id courseId, Id userId) throws PersistenceException;

  /**
   * Returns a value indicating whether or not this provider is applicable to the course.
   *
   * @param courseId - the ID of the course
   * @param userId - the ID of the user
   * @return true if this instance of {@link CourseAlertProvider} should be applied to the course.
   * @throws PersistenceException if problems occur when checking for applicability.
   */
  protected abstract boolean isApplicable(Id courseId, Id userId) throws PersistenceException;

  /**
   * Generates the cache key.
   *
   * @param courseId - the ID of the course the messages apply to
   * @return A key that is unique to the course, user, and locale combination.
   */
  protected String getKey(Id courseId)
  {
    // The key varies by locale and user
    String locale = LocaleManagerFactory.getInstance().getLocale().getLocale();

    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Without a user context the key uses Id.UNSET_ID, so all anonymous lookups for a course share
    // one entry.
    Id userId = ctx.hasUserContext() ? ctx.getUserId() : Id.UNSET_ID;

    // Example key shape: "<provider class>.<course id>.<user id>:<locale>". The class name keeps
    // providers from overwriting each other.
    return getClass().getCanonicalName() + "." + courseId.getExternalString() + "." + userId.getExternalString() + ":"
        + locale;
  }

  protected String getTimeStamp()
  {
    Calendar now = Calendar.getInstance();
    return String.valueOf(now.getTimeInMillis());
  }

  /**
   * Compares the context against the provided IDs.
   *
   * @param courseId - the ID of the course the messages should be for
   * @param userId - the ID of the user the messages should be for
   * @return true if the provided IDs match the context
   */
  protected boolean matchesContext(Id courseId, Id userId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // All four conditions must hold; a request with no course or user context never uses the
    // cache.
    return ctx.hasCourseContext() && courseId.equals(ctx.getCourseId()) && ctx.hasUserContext()
        && ctx.getUserId().equals(userId);
  }

  /*
   * Retrieves a JSON-packaged list of message strings from session cache.
   *
   * @param courseId - the ID of the course under consideration
   * @return a list of messages, possibly empty, or null if there are no messages defined or a cache miss
   */
  private List<String> getMessagesFromCache(Id courseId)
  {
    List<String> messages;

    UserDataService userData = UserDataServiceFactory.getInstance();
    String cache = userData.getString(getKey(courseId), UserDataService.Scope.TEMPORARY, null);

    if(null == cache)
    {
      messages = null;
    }
    else if(StringUtil.isEmpty(cache))
    {
      // Empty cache may mean a cache miss when the timestamp is too old.
      String ts = userData.getString(TIMESTAMP, UserDataService.Scope.TEMPORARY, null);

      // Without a timestamp an empty entry cannot be aged, so it is treated as a miss.
      if(null != ts)
      {
        // Throws NumberFormatException if the stored timestamp is not numeric; getMessages catches
        // it and logs it, and returns null.
        long cacheTime = Long.valueOf(ts);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Empty cache entries expire after 5 minutes (300000 ms); older ones count as a miss so
        // the DB is queried again.
        if((currentTime - cacheTime) > (5 * 60 * 1000))
        {
          // Return null to indicate a cache miss and avoid mapping null to empty list.
          messages = null;
        }
        else
        {
          messages = Collections.emptyList();
        }
      }
      else
      {
        messages = null;
      }
    }
    else
    {
      // Non-empty entries are kept without a timestamp, so they stay valid until clearCache or the
      // end of the temporary session scope.
      JSONArray json = JSONArray.fromObject(cache);
      if(null == json || json.isEmpty())
      {
        messages = Collections.emptyList();
      }
      else
      {
        messages = new ArrayList<String>();

        for(Object o : json.toArray())
        {
          // Only string elements are kept; a cached array with no strings yields an empty list.
          if(o instanceof String)
          {
            messages.add((String) o);
          }
          // Any other types are disregarded.
        }
      }
    }

    return messages;
  }

  /**
   * Stores the provided messages cache. The messages are stored in cache in JSON-packaged form for retrieval with
   * {@link #getMessagesFromCache(Id)}.
   *
   * @param courseId - the ID of the course the messages are for
   * @param messages - the list of messages to store, possibly empty
   */
  private void saveMessagesToCache(Id courseId, List<String> messages) throws PersistenceRuntimeException
  {
    String cache;

    UserDataService userData = UserDataServiceFactory.getInstance();

    // A null result from loadMessagesFromDb is never cached, so the next call loads from the DB
    // again.
    if(null == messages)
    {
      cache = null;
    }
    else if(messages.isEmpty())
    {
      // Set cache size to 0 to indicate an empty. This marks it as distinct from cache miss.
      cache = "";
    }
    else
    {
      JSONArray json = JSONArray.fromObject(messages);
      cache = json.toString();
    }

    if(null != cache)
    {
      // Set the cache if we have a non-null response to store.
      boolean saved = userData.setStringIgnoreError(getKey(courseId), cache, UserDataService.Scope.TEMPORARY);

      // Thrown so getMessages logs a warning; the messages just loaded are still returned.
      if(!saved)
      {
        throw new PersistenceRuntimeException("Error saving messages to cache.");
      }

      // Only the empty marker needs a timestamp. It is a single key shared by every course, so
      // saving an empty result for one course resets the age of other courses' empty entries.
      if(cache.isEmpty())
      {
        boolean savedTimeStamp = userData.setStringIgnoreError(TIMESTAMP, getTimeStamp(),
            UserDataService.Scope.TEMPORARY);
        if(!savedTimeStamp)
        {
          throw new PersistenceRuntimeException("Error saving timestamp to cache.");
        }
      }

      // else it is OK to keep the existing entry.
    }
  }
}
