/*
 * Records user create, delete and update events as persisted lifecycle events, plus per-property
 * change rows for updates and deletes. A list of user property names decides which fields
 * handleUserModified compares through getUserDiffs; it comes from the user database map or from
 * the caller, minus the excluded names. Every handler builds its event with constructEvent and
 * writes it inside AccessController.doPrivileged. Property rows are written after their event so
 * they can carry its id as parent. Values are turned into strings by convertObjectToString before
 * storage.
 */
package blackboard.platform.user.event.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventPropertyImplDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.user.event.UserLifecycleEventManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Persists user lifecycle events and the changed user properties that belong to them.
 */
public class UserLifecycleEventManagerImpl implements UserLifecycleEventManager
    {
    
    /**
     * Reads user field values by property name in getUserDiffs.
     */
    private static final DbObjectMap USER_MAP = UserDbMap.MAP;
    /**
     * Property names never diffed. pruneBadProperties removes them from _properties in both
     * constructors, so a change to only these fields produces no update event.
     */
    private static final String[] BAD_PROPERTIES =
            { "Settings", "LastLoginDate", "createdDate", "modifiedDate", };
    /**
     * Property names compared on each update, in list order, which is also the order the change
     * rows are saved in.
     */
    private List<String> _properties;
    private final ObjectLifecycleEventDAO _eventDao;
    private final ObjectLifecycleEventPropertyImplDAO _propertyDao;
    
    /**
     * Uses the caller's list itself, not a copy, so the excluded names are removed from that list.
     * A null list yields an empty one, and with it no update event is ever recorded.
     */
    public UserLifecycleEventManagerImpl(List<String> p_Properties)
        {
        _properties = p_Properties != null ? p_Properties : new ArrayList<String>(0);
        pruneBadProperties(_properties);
        _eventDao = new ObjectLifecycleEventDAO();
        _propertyDao = new ObjectLifecycleEventPropertyImplDAO();
        }
    
    public UserLifecycleEventManagerImpl()
        {
        _properties = new ArrayList<String>();
        // Every mapped user property name is a candidate before pruning.
        for (Mapping mapping : UserDbMap.MAP.getMappingList())
            {
            _properties.add(mapping.getName());
            }
        pruneBadProperties(_properties);
        _eventDao = new ObjectLifecycleEventDAO();
        _propertyDao = new ObjectLifecycleEventPropertyImplDAO();
        }
    
    @Override
    public void handleUserCreated(final Id p_UserId)
        {
        // Runs the persistence with the privileges of this code rather than those of the calling
        // stack.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
            @Override
            public Object run()
                {
                final ObjectLifecycleEvent e = constructEvent(p_UserId,BaseLifecycleEvent.EventType.CREATE);
                _eventDao.persist(e);
                return null;
                }
            });
        }

    @Override
    public void handleUserDeleted(final Id p_UserId)
        {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
            @Override
            public Object run()
                {
                final ObjectLifecycleEvent e = constructEvent(p_UserId,BaseLifecycleEvent.EventType.DELETE);
                _eventDao.persist(e);
                return null;
                }
            });
        }

    @Override
    public void handleUserDeleted(final User p_DeletedUser)
        {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
            @Override
            public Object run()
                {
                // The delete event is persisted first, so the username row below can take its id
                // through e.getId() as parent.
                final ObjectLifecycleEvent e = constructEvent(p_DeletedUser.getId(),BaseLifecycleEvent.EventType.DELETE);
                _eventDao.persist(e);
                
                // include extra property on delete for username
                final ObjectLifecycleEventPropertyImpl p = new ObjectLifecycleEventPropertyImpl();
                p.setProperty("UserName");
                p.setOldValue(p_DeletedUser.getUserName());
                // The username is kept as the old value and the new value is left null.
                p.setNewValue(null);
                p.setParentEventId(e.getId());
                _propertyDao.persist(p);
                return null;
                }
            });
        }

    @Override
    public void handleUserModified(final User p_OldValue, final User p_NewValue)
        {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
            @Override
            public Object run()
                {
                // Diffs are computed before anything is written, so an update with no changed
                // tracked property stores neither an event nor rows.
                List<ObjectLifecycleEventPropertyImpl> propertiesToSave = getUserDiffs(p_OldValue, p_NewValue);
                if (!propertiesToSave.isEmpty())
                    {
                    final ObjectLifecycleEvent e = constructEvent(p_NewValue.getId(),BaseLifecycleEvent.EventType.UPDATE);
                    _eventDao.persist(e);
                    for (ObjectLifecycleEventPropertyImpl p : propertiesToSave)
                        {
                        // Each row is linked to the event only after the event is persisted, as in
                        // the delete path.
                        p.setParentEventId(e.getId());
                        _propertyDao.persist(p);
                        }
                    }
                return null;
                }
            });
        }

    /**
     * Returns one unsaved property row per tracked property whose value differs between the two
     * users. No parent event id is set; the caller must set it before persisting.
     */
    public List<ObjectLifecycleEventPropertyImpl> getUserDiffs(User p_OldUser, User p_NewUser)
        {
        List<ObjectLifecycleEventPropertyImpl> result = new ArrayList<ObjectLifecycleEventPropertyImpl>();
        for (String property : _properties)
            {
            try
                {
                final Object oldValue = USER_MAP.getTargetValue(p_OldUser, property);
                final Object newValue = USER_MAP.getTargetValue(p_NewUser, property);
                // Null-aware inequality checked from both sides. Old null and new "a" passes the
                // first test, and old "a" and new null passes the second. Both null passes
                // neither, and neither do equal non-null values.
                if ((newValue != null && !newValue.equals(oldValue)) || (oldValue != null && !oldValue.equals(newValue)))
                    {
                    final String oldValueStr = convertObjectToString(oldValue);
                    final String newValueStr = convertObjectToString(newValue);
                    
                    // persist the diff
                    ObjectLifecycleEventPropertyImpl p = new ObjectLifecycleEventPropertyImpl();
                    p.setProperty(property);
                    p.setOldValue(oldValueStr);
                    p.setNewValue(newValueStr);
                    result.add(p);
                    }
                }
            catch (PersistenceException e)
                {
                // A property whose value cannot be read is logged and skipped, and the remaining
                // properties are still compared.
                LogServiceFactory.getInstance().logError("Could not get value out of user object",e);
                }
            }
        return result;
        }

    /**
     * Method that constructs the top level user event that we want to create based on the data provided.
     * @param p_UserId
     * @param p_Type
     * @return the new, not yet persisted event
     */
    private ObjectLifecycleEvent constructEvent(final Id p_UserId, final BaseLifecycleEvent.EventType p_Type)
        {
        ObjectLifecycleEvent result = new ObjectLifecycleEvent();
        // The timestamp is taken when the event object is built.
        result.setDateCreated(Calendar.getInstance());
        result.setEventType(p_Type);
        result.setObjectId(p_UserId);
        return result;
        }
    
    /**
     * Converts the object into a String. It has the following behavior:
     * <ol>
     * <li> If it's a String, don't change it.</li>
     * <li> If it's a Number, convert to a basic string</li>
     * <li> If it's a Date, convert to Unix-epoch</li>
     * <li> If it's a Calendar, get time and convert it </li>
     * <li> Otherwise, use no-arg toString()</li>
     * </ol>
     */
    private String convertObjectToString(Object p_ObjectToConvert)
        {
        String result;
        if (p_ObjectToConvert == null)
            {
            // Null stays null, so absent values are saved as null and not as the text "null".
            result = null;
            }
        else if (p_ObjectToConvert instanceof String)
            {
            result = (String)p_ObjectToConvert;
            }
        else if (p_ObjectToConvert instanceof Number)
            {
            //This will catch BigInteger and BigDecimal
            result = String.valueOf(p_ObjectToConvert);
            }
        else if (p_ObjectToConvert instanceof Date)
            {
            // A Date becomes milliseconds since the epoch, e.g. new Date(0) gives "0".
            result = String.valueOf(((Date)p_ObjectToConvert).getTime());
            }
        else if (p_ObjectToConvert instanceof Calendar)
            {
            // A Calendar is first reduced to its Date and then stored as epoch milliseconds, like
            // a Date.
            result = String.valueOf(((Calendar)p_ObjectToConvert).getTime().getTime());
            }
        else
            {
            // Any other type relies on its own toString, so its stored form depends on that class.
            result = p_ObjectToConvert.toString();
            }
        return result;
        }

    /**
     * List.remove(Object) drops only the first match of each excluded name, and names are matched
     * exactly and case-sensitively.
     */
    private void pruneBadProperties(List<String> p_Properties)
        {
        for (String p : BAD_PROPERTIES)
            {
            p_Properties.remove(p);
            }
        }
    }
