/**
 * Calls Cleanup.reset with the configured connection host and device id, then registers the
 * subscription again when its setting is enabled.
 */
public final class RefreshAction extends FormAction {
  public RefreshAction(FormScreen screen) {
    super(screen);
  }

  public final void refresh() {
    Settings settings = AppContext.getInstance().settings;    
    
    Cleanup.reset(11, settings.connection.host, Device.getId());
    // re-register the subscription when it is enabled
    if (settings.getBoolean("subscription", false))
      Subscription.register();
    
  }
}
