package blackboard.platform.reporting;

/**
 * Names of the report parameters the platform fills itself. Parameters named "param#..." are set
 * from the context and are not prompted for.
 */
public class Parameters
{
  private static final String HIDDEN_PREFIX = "param#";

  /** The branding parameters, set from the report brand; the images are given as file names. */
  public enum Branding
  {
    /**
     * The flag marks the parameters whose value is an image file name.
     */
    HeaderImage("param#brand#header_image", true),
    HeaderImageAltText("param#brand#header_alt_text", false),
    FooterImage("param#brand#footer_image", true),
    FooterImageAltText("param#brand#footer_alt_text", false);

    private final String _paramName;
    private final boolean _image;

    private Branding(String paramName, boolean image)
    {
      _paramName = paramName;
      _image = image;
    }

    public String getParamName()
    {
      return _paramName;
    }

    public boolean isImage()
    {
      return _image;
    }

    /** The branding parameter of that name, or null. */
    public static Branding fromParamName(String paramName)
    {
      for (Branding b : values())
      {
        // Exact, case-sensitive match; a null name matches nothing.
        if (b._paramName.equals(paramName))
        {
          return b;
        }
      }
      return null;
    }

    public static boolean isBrandingParam(String paramName)
    {
      return fromParamName(paramName) != null;
    }
  }

  /** False for the branding parameters and the hidden context parameters. */
  public static boolean shouldRenderAsPrompt(String paramName)
  {
    // paramName must not be null: the branding check lets null through, but startsWith then
    // throws. Every branding name also starts with the hidden prefix.
    return !Branding.isBrandingParam(paramName) && !paramName.startsWith(HIDDEN_PREFIX);
  }
}
