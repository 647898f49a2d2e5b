/**
 * Formats a "[EXCEPTION] label: throwable" line from a label and a throwable, through one static
 * method.
 */
public final class Logger
{
  static
  {
    System.currentTimeMillis();
  }

  public static final void logException(String paramString, Throwable paramThrowable) {
    new StringBuffer().append("[EXCEPTION] ").append(paramString).append(": ").append(paramThrowable).append("\n").toString();
  }
}
