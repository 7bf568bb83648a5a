/*
 * Exposes a connection's key, raw data, and active and broken states.
 */
package fenvaza.ivory.jmsserver;

public interface ConnectionInfo 
{
  public String getKey();
  public byte[] getData();
  
  public boolean isActive();
  public boolean isBroken();
}
