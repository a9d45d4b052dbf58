package blackboard.platform.nautilus.service.internal;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.UserNotificationsParcel;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

/**
 * Cache for selected user-Id-keyed Discovery Service objects - this is a singleton
 */
public class NautilusCache extends SimpleCache
{
  
  /**
   * Guava's memoize runs the constructor at most once, on the first getInstance call, and makes
   * that first call thread-safe.
   */
  private static final Supplier<NautilusCache> CACHE_SUPPLIER =
      Suppliers.memoize(new Supplier<NautilusCache>() {
        public NautilusCache get() {
          return new NautilusCache();
        }
      });

  private static final String EXTENDED_NOTIFICATIONS_PREFIX = "extendedNotifications:";
  private static final String CHECKSUM_PREFIX =  ":checksum:";
  private static final String VIRTUAL_INSTALLATION = "vi:bbuid:";

  public static final String CACHE_NAME = "nautilusCache";
  private String _viUID = null;

  private NautilusCache()
  {
    super(CACHE_NAME);
    try
    {
      // If this lookup fails, _viUID stays null and every key is built with the text "null" in the
      // installation segment.
      _viUID = BbDatabase.getDefaultInstanceName();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Problem instantiating Nautilus Cache", e);
    }
  }

  public static NautilusCache getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

  /**
   * Clear the Nautilus caches
   */
  public void clearAll() throws Exception
  {
    // Flushes the whole named cache, for every user, not just one user's entries.
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Remove all entries related to this user.
   * 
   * @param userId
   * @throws Exception
   */
  public void clearCache(Id userId) throws Exception
  {
    // Scans every key in the cache, so the cost grows with the total number of entries, not with
    // this user's entries.
    List<String> keys = getCache().getKeys(CACHE_NAME);
    String keyPrefix = getUserPrefixCacheKey(userId);
    for (String key : keys)
    {
      if (key.startsWith(keyPrefix))
      {
        getCache().flush(CACHE_NAME, key);
      }
    }
  }
  
  /**
   * Remove all entries related to the users in the course.
   * 
   * @param courseId
   * @throws Exception
   */
  public void clearCacheByCourseId(Id courseId) throws Exception
  {
    // Only users the enrollment manager returns for the course are cleared. Each one triggers a
    // full key scan in clearCache.
    Set<Id> usersId =
        CourseEnrollmentManagerFactory.getInstance().loadAllUserIdsByCourseId(courseId);
    for (Id userId : usersId)
    {
      clearCache(userId);
    }
  }
  
  /**
   * Store the user's notifications in the extended notifications cache.
   * 
   * @param userNotifications
   * @param courseId
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public void cacheExtendedNotifications(UserNotificationsParcel userNotifications,
      Id courseId, List<NautilusEventType> nautilusEventTypes) throws Exception
  {
    // The event types are folded into the key through a checksum. The same user and course cached
    // under different event filters are therefore separate entries.
    long checksum = getChecksumForEventTypes(nautilusEventTypes);
    NotificationBolus bolus = new NotificationBolus(userNotifications.getAvailableNotifications(), userNotifications.getUnseenRecipients());
    
    // The bolus builds its own recipient index and unseen set, so later changes to the parcel's
    // collections do not reach the cached entry.
    getCache().put(CACHE_NAME, getCacheKey(userNotifications.getUserId(), courseId, checksum), bolus);
  }
  
  /**
   * Get the recipients of the specified users notifications
   * 
   * @param userId
   * @return
   * @throws Exception
   */
  public NotificationBolus getNotifications(Id userId, Id courseId,
      List<NautilusEventType> nautilusEventTypes) throws Exception
  {
    long checksum = getChecksumForEventTypes(nautilusEventTypes);
    // Returns null on a miss. The hit depends on using the same event types, in any order, as when
    // the entry was cached.
    NotificationBolus bolus = (NotificationBolus) getCache().get(CACHE_NAME, getCacheKey(userId, courseId, checksum));
    
    return bolus;
  }
  
  /**
   * Returns checksum from input array of String
   * @param strArray input list of String
   * @return checksum for input array of String
   */
  private long getChecksum(String[] strArray)
  {
    StringBuilder strBuilder = new StringBuilder();
    long value = 0l;
    
    for (String subStr : strArray)
    {
      strBuilder.append(subStr);
    }
    
    byte[] buffer = strBuilder.toString().getBytes(StandardCharsets.UTF_8);
    // No bytes give 0, not the Adler-32 of empty input.
    if (buffer.length > 0)
    {
      Adler32 adler32 = new Adler32();
      adler32.update(buffer);
      value = adler32.getValue();
    }
    return value;
  }
  
  /**
   * Retrieve checksum for given list of Nautilus Event Types
   * @param nautilusEventTypes list of Nautilus Event Types
   * @return checksum
   */
  private long getChecksumForEventTypes(List<NautilusEventType> nautilusEventTypes)
  {
    long checksum = 0;
    // A null list and an empty list both yield 0: an empty list concatenates to no bytes, which
    // give 0. Both share one entry per user and course.
    if (nautilusEventTypes != null)
    {
      List<String> events = new ArrayList<String>();
      for (NautilusEventType eventType : nautilusEventTypes)
      {
        events.add(eventType.getSourceType() + eventType.getEventType());
      }
      // Sorting makes the checksum independent of list order, so [A, B] and [B, A] produce the
      // same key.
      Collections.sort(events);
      checksum = getChecksum(events.toArray(new String[events.size()]));
    }

    return checksum;
  }

  /**
   * Remove the specified recipient from any associated cached objects.
   *
   * @param recipient
   */
  public void removeRecipient(NotificationItemRecipient recipient)
  {
    ArrayList<Id> list = new ArrayList<Id>();
    list.add(recipient.getId());
    removeRecipients(list, recipient.getUserId());
  }

  /**
   * Remove the specified recipients from any associated cached objects.
   * 
   * @param recipientsIds
   * @throws NotificationException
   */
  @SuppressWarnings("unchecked")
  public void removeRecipients(List<Id> recipientsIds, Id userId) throws NotificationException
  {
    // Removal changes the map inside each fetched bolus and never puts the bolus back. It reaches
    // the cache only where get returns the stored instance.
    List<String> keys = getCache().getKeys(CACHE_NAME);
    String keyPrefix = getUserPrefixCacheKey(userId);
    
    for (String keyStr : keys)
    {
      if (!keyStr.startsWith(keyPrefix))
        continue;

      NotificationBolus bolus = (NotificationBolus) getCache().get(CACHE_NAME, keyStr);
      if(null == bolus)
      {
        continue;
      }
      // The cast holds for boluses built by the collection constructor, which always creates a
      // HashMap.
      HashMap<Id, ExtendedNotificationItem> notifications =
          (HashMap<Id, ExtendedNotificationItem>) bolus.getIndexedNotifications();

      // The map is keyed by recipient id, so each id removes at most one entry. Unknown ids are
      // ignored.
      for (Id recipientId : recipientsIds)
      {
        notifications.remove(recipientId);
      }
    }
  }

  /**
   * Retrieves all cache entries formatted for display.
   *
   * @return String containing formatted cache contents
   */
  @SuppressWarnings("unchecked")
  public String getFormattedCacheContents()
  {
    StringBuilder buf = new StringBuilder();

    List<String> keys = getCache().getKeys(CACHE_NAME);
    for (String keyStr : keys)
    {
      NotificationBolus bolus = (NotificationBolus) getCache().get(CACHE_NAME, keyStr);
      if(null == bolus)
      {
        continue;
      }
      long creationTime = getCache().getCreationTime(CACHE_NAME, keyStr);

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
 
      Date expireDate = new Date(creationTime);
      Date lastAccessTime = new Date(creationTime);

      buf.append(keyStr + "\n");
      buf.append("=========================================\n");
      buf.append("Expires: " + formatter.format(expireDate) + "\n");
      buf.append("Last Access: " + formatter.format(lastAccessTime) + "\n");
      Collection<ExtendedNotificationItem> values = bolus.getNotifications();
      if (null != values)
      {
        // Determine the user name for first notification
        ExtendedNotificationItem firstItem = null;
        // Only the first notification's recipient is looked up, because every key under one user
        // prefix holds that user's notifications.
        Iterator<ExtendedNotificationItem> it = values.iterator();
        if (it.hasNext())
        {
          firstItem = it.next();
        }

        if (null != firstItem)
        {
          Id recipientId = firstItem.getRecipientId();
          NotificationItemRecipient recipient = InternalNotificationStoreManagerFactory.getInstance().getNotificationRecipient(recipientId);
          if (null != recipient)
          {
            try
            {
              User user = UserDbLoader.Default.getInstance().loadById(recipient.getUserId());
              if (null != user)
              {
                buf.append("User: " + user.getUserName() + "\n");
              }
            }
            catch (Exception e)
            {
              // Lookup failures are written into the text instead of being thrown, so one bad
              // entry does not stop the dump.
              buf.append("User: [Error retrieving user name for user id: " + recipient.getUserId() + "]\n");
            }
          }
        }

        for (ExtendedNotificationItem item : values)
        {
          buf.append("Source: " + item.getSourceType() + "  Event: " + item.getEventType() +
              "  Title: " + item.getTitle() + "\n");
        }
      }
      buf.append("\n\n");
    }

    return buf.toString();
  }

  /**
   * Container for the notifications indexed by recipient id, the unseen recipients and the date
   * the entry was added.
   */
  public static class NotificationBolus
  {
    private Date _dateAdded = null;

    private Map<Id, ExtendedNotificationItem> _indexedNotifications = null;

    private Set<Id> _unseenRecipients = new HashSet<Id>();

    public NotificationBolus(Collection<ExtendedNotificationItem> notifications, Collection<Id> unseenRecipients)
    {
      _indexedNotifications = new HashMap<Id, ExtendedNotificationItem>();

      for (ExtendedNotificationItem notification : notifications)
      {
        // Keyed by recipient id. If two notifications share a recipient id, only the last one is
        // kept.
        _indexedNotifications.put(notification.getRecipientId(), notification);
      }

      // A null collection keeps the empty set from the field initializer, so getUnseenRecipients
      // never returns null for this constructor.
      if(unseenRecipients != null)
      {
        _unseenRecipients = new HashSet<Id>(unseenRecipients);
      }
      _dateAdded = new Date();
    }
    
    /**
     * Leaves the index and dateAdded null. getNotifications then returns null.
     */
    public NotificationBolus()
    {
    }

    public Map<Id, ExtendedNotificationItem> getIndexedNotifications()
    {
      return _indexedNotifications;
    }

    public Collection<ExtendedNotificationItem> getNotifications()
    {
      Collection<ExtendedNotificationItem> notifications = null;

      if(_indexedNotifications != null)
      {
        // This is the live values view of the index, so removals made through
        // getIndexedNotifications show up here.
        notifications = _indexedNotifications.values();
      }

      return notifications;
    }

    public Collection<Id> getUnseenRecipients()
    {
      return _unseenRecipients;
    }

    public Date getDateAdded()
    {
      return _dateAdded;
    }
  }
  
  /**
   * Returns the cache key for the user/course combination. Key format allows for multiple virtual installation (VI) support
   * @param userId
   * @param courseId
   * @return the cache key
   */
  private String getCacheKey(Id userId, Id courseId, Long checksum)
  {
    // Example key: vi:bbuid:<vi>:extendedNotifications:<user>:<course>:checksum:0. The course
    // segment is dropped when courseId is not valid.
    return getUserPrefixCacheKey(userId) + (Id.isValid(courseId) ? ":" + courseId.toExternalString() : "") + CHECKSUM_PREFIX  + checksum.toString();
  }
  
  /**
   * All user cache have this prefix , can be used to find all entries of a user if they exist
   * @param userId
   * @return course agnostic user's key.
   */
  private String getUserPrefixCacheKey(Id userId)
  {
    // Every key starts with this prefix. clearCache and removeRecipients match on it to find a
    // user's entries.
    return new StringBuilder()
            .append(VIRTUAL_INSTALLATION).append(_viUID).append(":")
            .append(EXTENDED_NOTIFICATIONS_PREFIX)
            .append(userId.toExternalString())
            .toString();
  }
}
