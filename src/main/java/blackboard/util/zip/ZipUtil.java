package blackboard.util.zip;

/**
 * The zip utility of the program: zips with {@link BaseZipUtil} and unzips through Ant, keeping
 * the entry names' encoding.
 */
public class ZipUtil
{
  /**
   * Shares the Ant unzipper's default instance instead of making its own.
   */
  public static final UnzipUtil Default = AntZipUtil.Default;

  private ZipUtil()
  {
  }
}
