/*
 * Serializable holder for a four-level map of NotificationMethodSetting objects, kept apart from
 * its callers by copying. The map is deep-copied when the holder is built and again on every read,
 * and each NotificationMethodSetting is rebuilt through its copy constructor. As a result, neither
 * the map passed in nor any map handed out shares maps or settings with the stored one.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.platform.nautilus.internal.NotificationMethodSetting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NotificationContextMethodSettings implements Serializable
{
    private static final long serialVersionUID = -1667022948826507758L;
    
    /**
     * Three levels of string-keyed maps lead to an innermost map from string key to
     * NotificationMethodSetting.
     */
    private final Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> _contextMethodSettings;
    
    public NotificationContextMethodSettings(Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> contextMethodSettings)
    {
        // A new set of objects to avoid modifying the cached objects
        _contextMethodSettings = cloneSettings(contextMethodSettings);
    }

    public Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> getContextMethodSettings()
    {
        // Returns a new deep copy on each call, so a caller's changes reach neither this holder
        // nor other callers, and every call repeats the full copy.
        return cloneSettings(_contextMethodSettings);
    }
    
    // A new set of objects to avoid modifying the cached objects
    private Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> cloneSettings(
        Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> settings)
    {
        // A null map stays null, but a null map at any inner level throws NullPointerException
        // when its entries are read.
        if (settings == null) { return null; }
        Map<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> clonedSettings = 
            new HashMap<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>>();
        for (Map.Entry<String, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> sources : 
             settings.entrySet())
        {
            Map<String, Map<String, Map<String, NotificationMethodSetting>>> clonedSources = 
                new HashMap<String, Map<String, Map<String,NotificationMethodSetting>>>();
            // Each new level is put into its parent before it is filled; since the same object is
            // filled afterward, the parent ends up complete. Keys are reused as they are, and only
            // the maps and settings are new objects.
            clonedSettings.put(sources.getKey(), clonedSources);
            for (Map.Entry<String, Map<String, Map<String, NotificationMethodSetting>>> events : 
                 sources.getValue().entrySet())
            {
                Map<String, Map<String, NotificationMethodSetting>> clonedEvents = 
                    new HashMap<String, Map<String, NotificationMethodSetting>>();
                clonedSources.put(events.getKey(), clonedEvents);
                for (Map.Entry<String, Map<String, NotificationMethodSetting>> methods : 
                     events.getValue().entrySet())
                {
                    Map<String, NotificationMethodSetting> clonedMethods = 
                        new HashMap<String, NotificationMethodSetting>();
                    clonedEvents.put(methods.getKey(), clonedMethods);
                    for (Map.Entry<String, NotificationMethodSetting> methodSetting : methods.getValue().entrySet())
                    {
                        NotificationMethodSetting clonedMethodSetting = 
                            new NotificationMethodSetting(methodSetting.getValue());
                        clonedMethods.put(methodSetting.getKey(), clonedMethodSetting);
                    }
                }
            }
        }
        return clonedSettings;
    }

}
