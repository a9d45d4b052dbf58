package blackboard.util.resolver;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.LicenseUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

/**
 * Implementation of {@link ResolverComponent} that resolves documentation link tokens to their relevant values.
 *
 */
public final class DocumentationLinkResolver implements ResolverComponent
{
  private static final String[] KEYS = { "doc" };
  /**
   * A literal "1" comes first, then the doc release, the topic attribute and the locale. For
   * example, release 9.1.2, topic "abc" and locale "en_US" give "1912abcen_US".
   */
  private static final String DOC_ID_FORMAT = "1%s%s%s";

  private static final String RELEASE_IDENTIFIER_FORMAT = "%d.%d.%d";
  /**
   * The parts run together with no separators, so 9.1.2 becomes "912". Multi-digit parts can make
   * different versions give the same string.
   */
  private static final String DOC_RELEASE_IDENTIFIER_FORMAT = "%d%d%d";

  private final Version _version;
  /**
   * Computed lazily on first use and then cached.
   */
  private Integer _patch;

  /**
   * Create a new instance of DocumentationLinkResolver that will use the version of the current system for doc link creation.
   *
   * @throws PersistenceRuntimeException
   *           if there are issues reading the version information from the system.
   */
  public DocumentationLinkResolver()
  {
    this(null);
  }

  /**
   * Create a new instance of DocumentationLinkResolver that will use the given version for resolving documentation links.
   *
   * @param buildNumber
   *          The version to use for the resolution of documentation links.
   * @throws PersistenceRuntimeException
   *           if there are issues reading the version information from the system.
   */
  public DocumentationLinkResolver(final String buildNumber)
  {
    try
    {
      String theBuildNumber = buildNumber;
      // A null or empty build number falls back to the system's build number.
      if (StringUtil.isEmpty(theBuildNumber))
      {
        theBuildNumber = LicenseUtil.getBuildNumber();
      }
      _version = Version.parse(theBuildNumber);
    }
    catch(PersistenceException | VersionException x)
    {
      // Both read and parse failures surface unchecked, so a resolver is never built without a
      // version.
      throw new PersistenceRuntimeException(x);
    }
  }

  /**
   * Returns the keys that this resolver accepts.
   *
   * @return The keys that this resolver accepts.
   */
  @Override
  public String[] getKeys()
  {
    // Cloned so callers cannot change the shared KEYS array.
    return KEYS.clone();
  }

  /**
   * Resolves a given token to the relevant value for the requested type.
   *
   * @param method
   *          The type of data to resolve.
   * @param attributes
   *          Any optional attributes to use for the resolution of the value.
   * @return The relevant value to resolve the given method to.
   */
  @Override
  public String resolve(String method, String[] attributes)
  {
    String rVal = null;
    if ("release".equalsIgnoreCase(method))
    {
      rVal = getReleaseIdentifier();
    }
    else if ("doc_release".equalsIgnoreCase(method))
    {
      rVal = getDocReleaseIdentifier();
    }
    else if ("doc_id".equalsIgnoreCase(method) && attributes != null && attributes.length > 0 && attributes[0] != null)
    {
      rVal = String.format(DOC_ID_FORMAT, getDocReleaseIdentifier(), attributes[0], getLocale());
    }
    else if ("entitled".equalsIgnoreCase(method) && attributes != null && attributes.length > 1)
    {
      if(SecurityUtil.userHasEntitlement(attributes[0]))
      {
        rVal = attributes[1];
      }
      else if(attributes.length > 2)
      {
        rVal = attributes[2];
      }
      else
      {
        rVal = "";
      }
    }
    return rVal;
  }

  private String getReleaseIdentifier()
  {
    return String.format(RELEASE_IDENTIFIER_FORMAT, _version.getMajor(), _version.getMinor(), getPatch());
  }

  private String getDocReleaseIdentifier()
  {
    return String.format(DOC_RELEASE_IDENTIFIER_FORMAT, _version.getMajor(), _version.getMinor(), getPatch());
  }

  private String getLocale()
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    // The user's locale takes priority. The system default is used when there is no user context
    // or the user's locale is empty.
    if(ctx.hasUserContext())
    {
      final String userLocale = ctx.getUser().getLocale();
      if(StringUtil.notEmpty(userLocale))
      {
        return userLocale;
      }
    }
    return LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
  }

  private int getPatch()
  {
    if (_patch == null)
    {
      final int major = _version.getMajor();
      final int minor = _version.getMinor();
      int patch = _version.getPatch();

      // For 9.1 the build patch numbers are inconsistent, so map them to the patch used in doc links
      if (major == 9 && minor == 1)
      {
        if(patch < 452)
        {
          patch = 0;
        }
        else if(patch < 482)
        {
          patch = 1;
        }
        else if(patch < 30000)
        {
          patch = 2;
        }
        else if(patch < 201400)
        {
          patch = patch / 10000;
        }
        // larger patch numbers are used as they are
      }

      _patch = patch;
    }
    return _patch;
  }
}
