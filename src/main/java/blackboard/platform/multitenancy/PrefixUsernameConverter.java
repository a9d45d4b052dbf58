/*
 * Converter that makes a name internal by putting getPrefix() in front and external by removing
 * it. With the prefix "t1_", "jdoe" becomes "t1_jdoe" and back again. A name without the prefix
 * passes through getExternalRepresentation unchanged, while getInternalRepresentation always
 * prepends, even to "t1_jdoe".
 */
package blackboard.platform.multitenancy;

public abstract class PrefixUsernameConverter
  implements MultiTenancyUsernameConverter
{
  public String getExternalRepresentation(String internalRepresentation)
  {
    if (internalRepresentation.startsWith(getPrefix())) {
      return internalRepresentation.substring(getPrefix().length());
    }
    return internalRepresentation;
  }

  public String getInternalRepresentation(String externalRepresentation)
  {
    return getPrefix() + externalRepresentation;
  }

  public boolean isInternalRepresentation(String username)
  {
    return username.startsWith(getPrefix());
  }

  protected abstract String getPrefix();
}
