package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.platform.nautilus.internal.NautilusEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The events of a discoverable module and the views of them that the notification settings and
 * messages need.
 */
public class DiscoverableModuleCharacteristics
{
  private final List<NautilusEvent> _events;

  public DiscoverableModuleCharacteristics( List<NautilusEvent> events )
  {
    // The list is kept as passed, not copied. Each map below is rebuilt from it on every call, so
    // the caller's later changes show through.
    _events = events;
  }

  public List<NautilusEvent> getEvents()
  {
    return _events;
  }

  /**
   * @return distributor key to (event type to message template)
   */
  public Map<String, Map<String, SimpleMessage>> getMessages()
  {
    Map<String, Map<String, SimpleMessage>> messages = new HashMap<String, Map<String, SimpleMessage>>();
    for ( NautilusEvent event : _events )
    {
      for ( MessageBolus bolus : event.getDistributorMessages() )
      {
        Map<String, SimpleMessage> byEvent = messages.get( bolus.getDistributorKey() );
        if ( byEvent == null )
        {
          byEvent = new HashMap<String, SimpleMessage>();
          messages.put( bolus.getDistributorKey(), byEvent );
        }
        // Later entries overwrite earlier ones. This happens when one event has two boluses for a
        // distributor, or when two events share an event key.
        byEvent.put( event.getEventKey(), bolus.getMessage() );
      }
    }
    return messages;
  }

  /**
   * @return event type to digest message template, for the events that have one
   */
  public Map<String, SimpleMessage> getEmailDigestMessages()
  {
    Map<String, SimpleMessage> messages = new HashMap<String, SimpleMessage>();
    for ( NautilusEvent event : _events )
    {
      if ( event.getEmailDigestMessage() != null )
      {
        messages.put( event.getEventKey(), event.getEmailDigestMessage() );
      }
    }
    return messages;
  }

  /**
   * @return event type to the event type whose setting governs it, for events without a setting of
   *         their own
   */
  public Map<String, String> getSettingsEvents()
  {
    Map<String, String> settingsEvents = new HashMap<String, String>();
    for ( NautilusEvent event : _events )
    {
      // Only events without a setting of their own appear here, so these keys never overlap those
      // of getEventSettingNames.
      if ( !event.hasTopLevelSetting() )
      {
        settingsEvents.put( event.getEventKey(), event.getAssociatedSettingEvent() );
      }
    }
    return settingsEvents;
  }

  /**
   * @return event type to the resource key of its name, for events that have a setting of their own
   */
  public Map<String, String> getEventSettingNames()
  {
    Map<String, String> names = new HashMap<String, String>();
    for ( NautilusEvent event : _events )
    {
      if ( event.hasTopLevelSetting() )
      {
        names.put( event.getEventKey(), event.getEventNameKey() );
      }
    }
    return names;
  }

  /**
   * @return event type to the course roles its setting applies to
   */
  public Map<String, Set<CourseMembership.Role>> getSettingsRoles()
  {
    Map<String, Set<CourseMembership.Role>> roles = new HashMap<String, Set<CourseMembership.Role>>();
    for ( NautilusEvent event : _events )
    {
      // Every event appears, whatever its setting. A null role set is stored as it is.
      roles.put( event.getEventKey(), event.getSettingsRoles() );
    }
    return roles;
  }
}
