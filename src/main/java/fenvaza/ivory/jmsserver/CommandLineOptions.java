/*
 * Parses the program arguments once, in the constructor, into start, stop, version and error flags
 * plus an optional config file path, then checks the combination. Matching ignores case, and any
 * unknown token sets the error flag. Once any error is seen, isStart, isStop and isVersion all
 * report false. getConfigFile falls back to the default path only for a valid run that is not a
 * version request.
 */
package fenvaza.ivory.jmsserver;

public class CommandLineOptions
{             
  private static final String   CONFIGFILE_OPTION           = "-configfile";
  private static final String   CONFIGFILE_SHORT_OPTION     = "-cf";
  private static final String   START_OPTION                = "-start";
  
  public static final String    STOP_OPTION                 = "-stop";  
  public static final String    VERSION_OPTION              = "-version";
                                
  private final String[]        args;                        
  private boolean               startFlag                   = false;  
  private boolean               stopFlag                    = false;  
  private boolean               versionFlag                 = false;  
  private boolean               errorFlag                   = false;  
  private String                configFile                  = null;  
  
  private final String          DEFAULT_CONFIG_FILE         = "../conf/jmsserver.xml";  
  
  
  private CommandLineOptions()
  {
      this.args = null;
  }
                      
  public CommandLineOptions(String[] usedOptions)
  {
    this.args = usedOptions;
    parseArgs();
  }
  
  private void parseArgs() 
  {
    // A null or empty array skips the loop and leaves every flag false, so validateOptions marks
    // the run as an error.
    for ( int i= 0; (this.args != null) && (this.args.length != 0) && i < this.args.length; ++i  )
    {
      if   ( CONFIGFILE_OPTION.equalsIgnoreCase( this.args[i] )
          || CONFIGFILE_SHORT_OPTION.equalsIgnoreCase( this.args[i] ) )
      {
        // The value must exist and must not start with a dash after trimming. For example, {"-cf",
        // "-start"} sets the error flag, and because i is not advanced, "-start" is still read as
        // the start option.
        if ( (i + 1 < this.args.length) && !startsWithOption( this.args[i + 1], "-" ) ) 
        {
          // Pre-incrementing i consumes the value so it is not parsed as an option; a repeated -cf
          // overwrites the earlier path.
          this.configFile = this.args[++i];
        } 
        else
        {
          this.errorFlag = true;
        }
      } 
      else if ( VERSION_OPTION.equalsIgnoreCase( this.args[i]) )
      {
        this.versionFlag = true;      
      } 
      else if ( START_OPTION.equalsIgnoreCase( this.args[i] ) )
      {
        this.startFlag = true; 
      }
      else if ( STOP_OPTION.equalsIgnoreCase( this.args[i] ) )
      {
        this.stopFlag = true; 
      }
      else
      {
        this.errorFlag = true;
      }
    } 
    
    validateOptions(); 
  } 
  
  /**
   * Runs after all arguments are read and can only set the error flag, never clear it. Repeated
   * options are not errors, and -version may be combined with -start or -stop.
   */
  private void validateOptions()
  {
    // Missing option
    if ( !this.startFlag && !this.stopFlag && !this.versionFlag )
    {
      this.errorFlag = true;
    }
    
    // Contradictory options.
    if ( this.startFlag && this.stopFlag )
    {
      this.errorFlag = true;      
    }
  }
  
  private boolean startsWithOption (String arg, String option) 
  {
    boolean result = false;
    
    if (arg!= null && option != null)
    {
      result = arg.trim().startsWith( option.trim() );
    }
    
    return result;
  } 
  
  
  public boolean hasNoConfigFile()
  {
    return StringUtil.isNullOrEmpty( this.configFile );
  } 
  
  
  public boolean isError()
  {
    return this.errorFlag;
  } 
  
  public boolean isStop()
  {
    if ( this.errorFlag  )
    {
      return false;
    }
    
    return this.stopFlag;
  }  
  
  public boolean isStart()
  {
    if ( this.errorFlag  )
    {
      return false;
    }
    
    return this.startFlag;
  }
  
  public boolean isVersion()
  {
    // Version has no meaning if there is an error
    if ( this.errorFlag  )
    {
      return false;
    }
    
    return this.versionFlag;
  }  
  
  public String getConfigFile()
  {
    // With {"-start"} this returns the default path, and with {"-version"} it returns null. Any
    // parsed -cf value is returned as is.
    if ( this.hasNoConfigFile() && !this.isVersion()  && !this.isError() )
    {
      return DEFAULT_CONFIG_FILE;
    }
    else
    {
      return this.configFile;
    }
  }
  
}
