/*
 * Converts between text or bytes and Base64 strings with the JDK DatatypeConverter. Checked
 * failures, such as an unknown charset name, are rethrown wrapped in RuntimeException, except in
 * the decodeString and stream methods, which declare Exception.
 */
package blackboard.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.bind.DatatypeConverter;

//
// Base64 encoding and decoding
//
public class Base64Codec
{
	public static String encode( String text )
	{
		// Without a charset, the text is encoded from its UTF-16LE bytes.
		return encode( text, "UTF-16LE" );
	}
	
	public static String encode( String text, String charset )
	{
		try
		{
			return encode( text.getBytes( charset ) );
		}
		catch( Exception e )
		{
			throw new RuntimeException(e);
		}	
	}
	
	public static String encode( byte[] bytes )
	{
		try
		{
	        // Strip any line breaks from the encoded text
	        String result = DatatypeConverter.printBase64Binary( bytes );
			// Every CRLF, LF and CR is removed, so the result is one unbroken line.
			result = StringUtil.replace( result, "\r\n", "" );
			result = StringUtil.replace( result, "\n", "" );
			result = StringUtil.replace( result, "\r", "" );
			
			return result;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static String decode( String text )
	{
		try
		{
			// The decoded bytes are turned into a String with the platform default charset.
			return new String( decodeString(text) );
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static String decode( String text, String charset )
	{
		try
		{
			return new String( decodeString(text), charset );
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	
	public static InputStream decodeStringToInputStream( String text ) throws Exception
	{
		return new ByteArrayInputStream( decodeString(text) );
	}

	public static byte[] decodeString( String text ) throws Exception
	{
		return decodeString( text, "US-ASCII" );
	}

	public static byte[] decodeString( String text, String charset ) throws Exception
	{
	    // The text's default-charset bytes are read again as the given charset, US-ASCII unless
	    // one is passed, before they are parsed.
	    String convertedText = new String(text.getBytes(), charset);
	    return DatatypeConverter.parseBase64Binary( convertedText );
	}
	
}
