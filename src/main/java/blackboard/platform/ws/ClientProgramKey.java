/*
 * Immutable vendor-id and program-id pair for use as a map key; equals and hashCode both compare
 * the two ids as strings.
 */
package blackboard.platform.ws;

/**
 * The key of a client program: its vendor id and program id.
 */
public class ClientProgramKey
{
  private final String _vendorId;
  private final String _programId;

  public ClientProgramKey(String vendorId, String programId)
  {
    _vendorId = vendorId;
    _programId = programId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ClientProgramKey))
    {
      return false;
    }
    ClientProgramKey other = (ClientProgramKey) o;
    // String.valueOf lets null ids be compared without a NullPointerException, so two keys that
    // both have a null vendor id can be equal.
    return String.valueOf(_vendorId).equals(String.valueOf(other._vendorId))
           && String.valueOf(_programId).equals(String.valueOf(other._programId));
  }

  @Override
  public int hashCode()
  {
    // Uses the same String.valueOf forms as equals, so equal keys always hash alike.
    return String.valueOf(_vendorId).hashCode() * 31 + String.valueOf(_programId).hashCode();
  }
}
