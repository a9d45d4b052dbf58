package blackboard.platform.branding;

/**
 * Failure while reading or saving brands, themes or colour palettes.
 */
public class BrandingException
extends RuntimeException
{
  /**
   * This is unchecked, so methods that declare it do not force callers to catch it.
   */
  private static final long serialVersionUID = -4618512317393024761L;

  public BrandingException(String message)
  {
    super(message);
  }

  public BrandingException(Throwable cause)
  {
    super(cause);
  }

  public BrandingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
