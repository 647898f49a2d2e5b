/**
 * Abstract base for shop screens that holds the Server they talk to, with its secure flag fixed at
 * construction, and offers a static helper choosing a default server from the configured list.
 */
public abstract class ShopScreen extends BaseHandler implements ScreenHandler {
  public Server server = null;
  private boolean secure = false;

  public abstract boolean isBusy();
  public abstract void stop();
  public abstract void open(String url, String choice, String title);
  public abstract void load();  
  
  public ShopScreen(Server server) {
    this.server = server;
    if(server != null && server.secure)
      secure = true;
  }

  /**
   * Copied once in the constructor, so later changes to server or server.secure don't affect it.
   */
  public final boolean isSecure(){
	  return secure;
  }
  
  public static Server defaultServer = null;  
  
  /**
  *  Returns the only configured server, or a shared download placeholder
  *  when several servers are configured.
  */
  public static Server defaultServerInfo() {
    
    ServerEntry[] s = AppContext.getInstance().settings
        .servers;
    if(s.length == 1){
      
      String serverName = 
        AppContext.hasText("shop.cmd.serverName") ?
        		AppContext.getText("shop.cmd.serverName"):  
            s[0].name;
      
      // A new Server is built on every call, named by the shop.cmd.serverName text when defined,
      // else by the entry's name.
      return new Server(serverName, false, s[0].url);
    }
    
    // Any count other than one, including zero, gets this placeholder, created on first use.
    if(defaultServer == null)
      defaultServer =
        new Server("shop.cmd.download", true, "dummy URL");
    return defaultServer;
    
  }
}
