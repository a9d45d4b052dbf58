package blackboard.util.resolver;

import blackboard.data.Identifiable;

/**
 * Resolves <code>&lt;key&gt;.pk_string</code>, the external id of the object in use (as
 * <code>@X@course.pk_string@X@</code> does for courses); other methods stay unresolved.
 */
public abstract class IdentifiableResolver implements ResolverComponent
{
  private final String _key;
  private final Identifiable _object;

  protected IdentifiableResolver( String key, Identifiable object )
  {
    _key = key;
    _object = object;
  }

  public String[] getKeys()
  {
    // One key per instance, given by the subclass.
    return new String[] { _key };
  }

  public String resolve( String method, String[] attributes )
  {
    // "pk_string" matches in any case and attributes are ignored. A null object leaves the
    // variable as written.
    return ( _object != null && "pk_string".equalsIgnoreCase( method ) ) ? _object.getId().toExternalString() : null;
  }
}
