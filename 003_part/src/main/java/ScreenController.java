/*
 * Base for screen controllers: a subclass fills the screen field in buildScreenContent, and
 * getCurrentScreen rebuilds it and returns it on each call, so refresh always shows freshly built
 * content. The host and listener passed in are kept for subclasses, and showError shows its alert
 * over the listener's current screen.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public abstract class ScreenController implements Navigator, CommandHandler
{
  public OzCommunicator host;
  public Navigator hostListener;
  public BaseScreen screen;
  public Command primaryCommand;
  public Command secondaryCommand;
  public int retryCount = 0;

  public abstract void buildScreenContent();

  public abstract void onCommand(Command paramCommand, BaseScreen target);

  public ScreenController(OzCommunicator host, Navigator hostListener)
  {
    try
    {
      this.host = host;
      this.hostListener = hostListener;
    }
    catch (Exception localException)
    {
    }
  }

  public void refresh()
  {
      ScreenManager.setScreen(getCurrentScreen());
  }

  public final BaseScreen getCurrentScreen() {
    // Content is rebuilt before every return, so changes appear without extra bookkeeping.
    buildScreenContent();
    return this.screen;
  }

  public boolean handleCommand(Command paramCommand) {
    return true;
  }

  public final void showError() {
      OzCommunicator.showAlert(LangStrings.getString(10),
                  AlertType.ERROR, this.hostListener.getCurrentScreen());
  }

  public void showScreen(boolean paramBoolean, Document paramDataSource, int paramInt) {
  }

  public void showAlert(String paramString, int paramInt1, int paramInt2, boolean paramBoolean) {
  }
}
