/*
 * Holds a server's host, its TCP and HTTP ports, and its online and secure flags in the inherited
 * attribute map, where a getter and setter pair reads and writes each one by name.
 */
package blackboard.collab.vc.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * This class represents the attributes of a server
 *
 */
public class VcServer extends BbObject
{
	// The class version id
	private static final long serialVersionUID = 3419830913912995668L;

	public static final DataType DATA_TYPE = new DataType(VcServer.class);
	
	/**
	 * Seeds each attribute, with both ports at 0 and both flags false, so a new server reads as
	 * offline and insecure until its setters run.
	 */
	public VcServer()
	{
		_bbAttributes.setString("Host", null);
		_bbAttributes.setInteger("TcpPort", 0);
		_bbAttributes.setInteger("HttpPort", 0);
		_bbAttributes.setBoolean("IsOnline", false);
		_bbAttributes.setBoolean("IsSecure", false);
	}
	
	public DataType getDataType()
	{
		return DATA_TYPE;
	}
	public String getHost()
	{
		return _bbAttributes.getSafeString("Host");
	}
	public void setHost(String host)
	{
		_bbAttributes.setString("Host", host);
	}
	public int getTcpPort()
	{
		return _bbAttributes.getSafeInteger("TcpPort");
	}
	/**
	 * Ports are plain ints with no range check, so any value, including 0 or a negative number, is
	 * stored as given.
	 */
	public void setTcpPort(int tcpPort)
	{
		_bbAttributes.setInteger("TcpPort", tcpPort);
	}
	public int getHttpPort()
	{
		return _bbAttributes.getSafeInteger("HttpPort");
	}
	public void setHttpPort(int httpPort)
	{
		_bbAttributes.setInteger("HttpPort", httpPort);
	}
	public boolean getIsSecure()
	{
		return _bbAttributes.getSafeBoolean("IsSecure");
	}
	public void setIsSecure(boolean isSecure)
	{
		_bbAttributes.setBoolean("IsSecure", isSecure);
	}
	public boolean getIsOnline()
	{
		return _bbAttributes.getSafeBoolean("IsOnline");
	}
	public void setIsOnline(boolean isOnline)
	{
		_bbAttributes.setBoolean("IsOnline", isOnline);
	}
}
