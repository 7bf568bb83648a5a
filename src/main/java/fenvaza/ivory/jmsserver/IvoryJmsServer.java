package fenvaza.ivory.jmsserver;

/**
 * This class does absolutely nothing other that passing the command line
 * arguments into the ServerLauncher's entry point.
 */
public class IvoryJmsServer {

  /**
   * Main method to run JMS server with Ivory functionality.
   * 
   * @param args 
   *     Arguments to pass to server launcher
   */
  public static void main(String[] args) {
    ServerLauncher.main(args);
  }
}
