package blackboard.util.upload;

import blackboard.data.BbFile;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.IOUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Helper class for image upload functionality.
 *
 */
public class ImageUploadHelper
{
  private boolean _valid = false;
  private int _width;
  private int _height;

  /**
   * Constructor.
   *
   * @param file uploaded file referenced via BbFile.
   */  
  public ImageUploadHelper(BbFile file)
  {
    InputStream s = null;
    try
    {
      s = file.getContents();
      // ImageIO.read returns null for data no registered reader understands, which marks the image
      // invalid without throwing.
      BufferedImage img = ImageIO.read(s);
      _valid = img != null;

      if (_valid)
      {
        _width = img.getWidth();
        _height = img.getHeight();
      }
    }
    catch (IOException | PersistenceException e)
    {
      LogServiceFactory.getInstance().logDebug("Not able to read the image", e);
      _valid = false;
    }
    finally
    {
      // The stream is opened here, so it is closed here on every path; the InputStream constructor
      // leaves closing to its caller.
      IOUtil.silentClose(s);
    }
  }

  /**
   * Constructor.
   *
   * @param inputStream the upload as an input stream
   */
  public ImageUploadHelper(InputStream inputStream)
  {
    // The caller owns the stream; it is read but never closed here.
    try
    {
      BufferedImage img = ImageIO.read(inputStream);
      _valid = img != null;
      if (_valid)
      {
        _width = img.getWidth();
        _height = img.getHeight();
      }
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logDebug("Not able to read the image", e);
      _valid = false;
    }
  }

  /**
   * Returns true if file represents a valid image; otherwise returns false.
   *
   * @return true if file represents a valid image; otherwise returns false.
   */
  public boolean isValidImageFile()
  {
    return _valid;
  }

  /**
   * Returns true if the image is less than or equal to the size of width and height provided.
   *
   * @param widthLimit
   * @param heightLimit
   * @return true if the image is less than or equal to the size of width and height provided, otherwise returns false.
   */
  public boolean isImageWithinBounds(int widthLimit, int heightLimit)
  {
    // On an invalid image both sizes stay 0, so this returns true for any non-negative limits;
    // check isValidImageFile first.
    return _width <= widthLimit && _height <= heightLimit;
  }

  /**
   * Returns the image height
   *
   * @return the image height
   */
  public int getImageHeight()
  {
    return _height;
  }

  /**
   * Returns the image width.
   *
   * @return the image width.
   */
  public int getImageWidth()
  {
    return _width;
  }

}
