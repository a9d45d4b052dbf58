package blackboard.util;

/**
 * An enum type of file encoding aliases.
 *
 */
public enum BbFileEncoding {

    /**
     * UTF-8 can have a 3 byte BOM header of 0xEF 0xBB 0xBF.
     */
    Utf8("UTF-8", new int[] {0xEF, 0xBB, 0xBF}, new String[] {"utf8", "utf_8",  "unicode-1-1-utf-8"}),

    /**
     * UTF-16 Little Endian has the following bom header of 2 bytes 0xFF 0xFE
     */
    Utf16_LE("UTF-16LE", new int[] {0xFF, 0xFE}, new String[] {  "UnicodeLittleUnmarked", "UTF_16LE", "X-UTF-16LE" }),

    /**
     * UTF-16 Big Endian has the following bom header of 2 bytes 0xFE 0xFF
     */
    Utf16_BE("UTF-16BE", new int[] {0xFE, 0xFF}, new String[] {  "UnicodeBigUnmarked", "ISO-10646-UCS-2", "UTF_16BE", "X-UTF-16BE" }),

    /**
     * ISO-8859-1 is sometimes referred to as Latin-1. It has no bom header.
     */
    Iso8859_1("ISO-8859-1", new int[] {},
              new String[] { "ISO8859_1", "iso-8859_1", "iso-ir-100",  "8859_1", "ISO_8859-1", "819", "csISOLatin1", "IBM-819",
                "ISO_8859-1:1987", "latin1", "cp819", "ISO8859-1", "IBM819", "ISO_8859_1", "l1"});

    private String _name;
    private String[] _aliases;
    private int[] _bomHeader;

    /**
     * Private constructor
     * @param name
     * @param bomHeader
     * @param aliases
     */
    private BbFileEncoding(String name, int[] bomHeader, String[] aliases)
    {
        _name = name;
        _bomHeader = bomHeader;
        _aliases = aliases;
    }

    /**
     * @return the string representation of the object (name)
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Returns the File Encoding enum associated with the encoding name provided.
     * @param name of the encoding
     * @return file encoding that corresponds to the encoding name given
     */
    public static BbFileEncoding fromEncoding(String name)
    {
        // For each constant in declaration order, the canonical name is checked before the
        // aliases, ignoring case. A null or unknown name returns null.
        for (BbFileEncoding fileEncoding : BbFileEncoding.values())
        {
            if (fileEncoding.getName().equalsIgnoreCase(name))
            {
                return fileEncoding;
            }
            else
            {
                for (String alias : fileEncoding._aliases)
                {
                    if (alias.equalsIgnoreCase(name))
                    {
                        return fileEncoding;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the encoding name corresponding this enum
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return the bom header encoded with byte data or empty array if not set for the specific type
     */
    public int[] getBOMHeader()
    {
        // This returns the enum's own array, not a copy, so a write through it changes the header
        // for every later caller. ISO-8859-1 gives an empty array.
        return _bomHeader;
    }

    /**
     * Acquire the bomHeader as a string rather than array
     * @return string bom header
     */
    public String getBOMHeaderAsString()
    {
        byte[] bytes = new byte[_bomHeader.length];
        for (int i = 0; i < _bomHeader.length; i++)
        {
            // Values above 0x7F wrap to negative bytes with the same bit pattern; for example 0xEF
            // becomes -17.
            bytes[i] = (byte) _bomHeader[i];
        }

        // The bytes are decoded with the platform default charset, so the resulting characters
        // depend on it. ISO-8859-1 yields "".
        return new String(bytes);
    }
}
