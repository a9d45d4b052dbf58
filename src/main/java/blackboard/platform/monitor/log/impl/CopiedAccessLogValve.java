/*
 * Turns access-log pattern letters into element objects. Most letters get one of the inner
 * subclasses below, each extending the element class inherited from AbstractAccessLogValve; b, B,
 * D and T use that class's nested elements directly, and an unknown letter gets a literal marker
 * string.
 */
package blackboard.platform.monitor.log.impl;

import org.apache.catalina.valves.AbstractAccessLogValve;

/**
 * Uses the same elements as the {@link MonitoringAccessLogValve} but through
 * subclasses of the {@link AccessLogElement} classes.
 * 
 */
public class CopiedAccessLogValve
extends MonitoringAccessLogValve
{
  /**
   * Matching is case-sensitive, so a and A, or s and S, select different elements; each call
   * returns a new instance.
   */
  protected AccessLogElement customCreateAccessLogElement(char inputPattern)
  {
    switch(inputPattern)
    {
      case 'a': return new VisibleRemoteAddrElement();
      case 'A': return new VisibleLocalAddrElement();
      // b and B share one class, differing only in the boolean given to its constructor.
      case 'b': return new AbstractAccessLogValve.ByteSentElement(true);
      case 'B': return new AbstractAccessLogValve.ByteSentElement(false);
      // D and T likewise share the elapsed-time class: true for D, false for T.
      case 'D': return new AbstractAccessLogValve.ElapsedTimeElement(true);
      case 'h': return new VisibleHostElement();
      case 'H': return new VisibleProtocolElement();
      case 'l': return new VisibleLogicalUserNameElement();
      case 'm': return new VisibleMethodElement();
      case 'p': return new VisiblePortElement();
      case 'q': return new VisibleQueryElement();
      case 'r': return new VisibleRequestElement();
      case 's': return new VisibleHttpStatusCodeElement();
      case 'S': return new VisibleSessionIdElement();
      case 't': return new VisibleDateAndTimeElement();
      case 'T': return new AbstractAccessLogValve.ElapsedTimeElement(false);
      case 'u': return new VisibleUserElement();
      case 'U': return new VisibleRequestURIElement();
      case 'v': return new VisibleLocalServerNameElement();
      case 'I': return new VisibleThreadNameElement();
      // An unlisted letter does not fail; it yields a constant string with the inherited pattern
      // value between triple question marks.
      default:  return new AbstractAccessLogValve.StringElement("???" + pattern + "???");
    }
  }

  /**
   * This and the other empty subclasses add no fields or overrides, so each writes exactly what
   * its parent writes.
   */
  protected class VisibleRemoteAddrElement
  extends RemoteAddrElement
  {
  }

  protected class VisibleLocalAddrElement
  extends LocalAddrElement
  {
    /**
     * The only subclass with a constructor; it fixes the parent's boolean argument to false.
     */
    public VisibleLocalAddrElement()
    {
      super(false);
    }
  }

  protected class VisibleHostElement
  extends HostElement
  {
  }

  protected class VisibleProtocolElement
  extends ProtocolElement
  {
  }

  protected class VisibleLogicalUserNameElement
  extends LogicalUserNameElement
  {
  }

  protected class VisibleMethodElement
  extends MethodElement
  {
  }

  protected class VisiblePortElement
  extends PortElement
  {

  }

  protected class VisibleQueryElement
  extends QueryElement
  {

  }

  protected class VisibleRequestElement
  extends RequestElement
  {
  }

  protected class VisibleHttpStatusCodeElement
  extends HttpStatusCodeElement
  {
  }

  protected class VisibleSessionIdElement
  extends SessionIdElement
  {
  }

  protected class VisibleDateAndTimeElement
  extends DateAndTimeElement
  {
  }

  protected class VisibleUserElement
  extends UserElement
  {
  }

  protected class VisibleRequestURIElement
  extends RequestURIElement
  {
  }

  protected class VisibleLocalServerNameElement
  extends LocalServerNameElement
  {

  }

  protected class VisibleThreadNameElement
  extends ThreadNameElement
  {

  }
}
