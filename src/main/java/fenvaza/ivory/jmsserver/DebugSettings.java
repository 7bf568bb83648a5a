/*
 * Reads the location of the first soap-envelope-source child of a debug-settings element, strips a
 * leading file URI scheme, and keeps the path only if it names a readable file. An unreadable path
 * is logged and cleared, so afterwards getSoapEnvelopeSource returns either a path that passed the
 * readability check or null.
 */
package fenvaza.ivory.jmsserver;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DebugSettings
{
  private static Logger LOG                  = Logger.getLogger( "DebugSettings" );
  public final static String DEBUG_SETTINGS_ELEMENT = "debug-settings";
  private final static String SOAP_SOURCE_ELEMENT      = "soap-envelope-source";
  private final static String SOAP_SOURCE_PATH         = "./" + SOAP_SOURCE_ELEMENT;
  private final static String LOCATION_ATTR            = "location";
                              
  private String              soapEnvelopeSource;
  
  public DebugSettings( )
  {
    this.soapEnvelopeSource = null;
  }
  
  
  public String getSoapEnvelopeSource()
  {
    return this.soapEnvelopeSource;
  }
  
  
  /**
   * Later soap-envelope-source elements are ignored. Without a location attribute, the value held
   * before the call is stripped and checked again.
   */
  public void parse( Node debugSettingsNode )
  {
    Node  n = null;
    
    if ( debugSettingsNode != null )
    {
      if ( DEBUG_SETTINGS_ELEMENT.equals( debugSettingsNode.getNodeName() ) )
      {
        NodeList nodeList = XmlUtil.evaluateNodeList( debugSettingsNode, SOAP_SOURCE_PATH );
        
        if ( nodeList != null && nodeList.getLength() > 0 )
        {
          n = nodeList.item( 0 );
          
          if ( n != null )
          {
            n = n.getAttributes().getNamedItem( LOCATION_ATTR );
            
            if ( n != null )
            {
              this.soapEnvelopeSource = n.getNodeValue();
            }    
            
            if ( this.soapEnvelopeSource != null )
            {
              this.soapEnvelopeSource= stripFileScheme( this.soapEnvelopeSource );  
            }            
            
            if ( this.soapEnvelopeSource != null )
            {
              if ( !FileUtil.isReadableFile( this.soapEnvelopeSource ) )
              {
                String message = String.format( "Could not read file %1$s", this.soapEnvelopeSource  );
                LOG.error( message );                 
                this.soapEnvelopeSource = null;  
              }               
            }              
          }        
        }       
      }     
    }
  }
  
  private static String stripFileScheme( String filePath )
  {
    String result = filePath;
    String scheme;
    
    if ( result != null )
    {
      String lPath= filePath.toLowerCase();
      
      scheme = "file:///";
      
      if ( lPath.startsWith( scheme  ) )
      {
        // Keeps the root slash of the absolute path.
        result = result.substring( scheme.length() - 1 );
      }
      else
      {
        scheme = "file://";
        
        if ( lPath.startsWith( scheme  ) )
        {
          result = result.substring( scheme.length() );
        }        
      }      
    }
    
    return result;
  }  
}
