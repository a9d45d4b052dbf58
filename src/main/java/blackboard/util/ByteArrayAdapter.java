package blackboard.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Pads bytes for a block cipher: the padded array holds the length of the bytes (4 bytes, big
 * endian), the bytes, and zeros up to the padded length.
 */
public class ByteArrayAdapter
{
  private static final int LENGTH_SIZE = 4;

  /**
   * @return the smallest multiple of the block size that holds the length and the bytes
   */
  public static int getPaddedLength( byte[] bytes, int blockSize )
  {
    int needed = LENGTH_SIZE + bytes.length;
    // Rounds up to a whole number of blocks. With 16-byte blocks, 10 bytes need 14 and give 16, 13
    // bytes need 17 and give 32, and no bytes still give 16.
    return ( ( needed + blockSize - 1 ) / blockSize ) * blockSize;
  }

  public static byte[] pad( byte[] bytes, int paddedLength )
  {
    // The tail stays zero from allocate. A paddedLength below 4 plus the byte count throws
    // BufferOverflowException.
    return ByteBuffer.allocate( paddedLength ).putInt( bytes.length ).put( bytes ).array();
  }

  /**
   * @param lengthSize the size of the length at the start of the padded bytes
   */
  public static byte[] unpad( byte[] padded, int lengthSize )
  {
    // lengthSize must be 4 to match pad, because getInt always reads 4 bytes. A smaller size
    // throws BufferUnderflowException.
    int length = ByteBuffer.wrap( padded, 0, lengthSize ).getInt();
    return Arrays.copyOfRange( padded, lengthSize, lengthSize + length );
  }
}
