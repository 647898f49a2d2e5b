/*
 * Static playback statistics: start and base times, a byte rate, a duration, a last-event value,
 * one counter and a dotted path. describe turns them into a pipe-separated line. saveRecords and
 * restore carry the start time and counter through a record store.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class PlaybackStats {
  public static long startTime = 0;
  public static long baseTime = 0;
  public static long rate = 0;
  public static long duration = 0;
  public static long lastEvent = 0;
  public static long counters[];
  public static String path = "";

  public static void incrementCounter(int index) {
    if (index < 1) {
      counters[index] = counters[index] + 1;
    }
  }

  public static void markStart(long start) {
     // Only the first call with a nonzero start takes effect; passing 0 leaves it unset.
     if (startTime == 0) 
         startTime = start;
  }

  public static void setLastEvent(long value) {
    lastEvent = value;
  }

  public static void setBaseTime(long value) {
    baseTime = value;
  }

  /**
   * Elapsed is in milliseconds and the rate is whole bytes per second: 2500 ms and 10000 bytes
   * give 2 seconds and a rate of 5000. Under 1000 ms the rate stays as it was.
   */
  public static void updateRate(long elapsed, long byteCount) {
    long seconds = elapsed / 1000;
    if (seconds > 0) {
      rate = (byteCount / seconds);
    }
  }

  public static void setDuration(long value) {
    duration = value;
  }

  /**
   * Returns "" unless both base and start are set. Otherwise, for example, now 4000, start 1000,
   * base 1500, rate 250, counter 3 and other values zero gives "4000|3000|2500|nan|250|nan|0|3".
   */
  public static String describe() {
    String retval = "";
    if ((baseTime > 0) && (startTime > 0)) {
      long now = System.currentTimeMillis();
      retval = new StringBuffer().append(now).append("|").append(
          now - startTime).append("|").append(now - baseTime).toString();

      if (duration > 0) {
          retval = new StringBuffer().append(retval).append("|").append(duration).toString();
      } else {
          retval = new StringBuffer().append(retval).append("|").append("nan").toString();
      }

      if (rate > 0) {
          retval = new StringBuffer().append(retval).append("|").append(rate).toString();
      } else {
          retval = new StringBuffer().append(retval).append("|").append("nan").toString();
      }

      if (lastEvent > 0) {
          retval = new StringBuffer().append(retval).append("|").append(lastEvent).toString();
      } else {
          retval = new StringBuffer().append(retval).append("|").append("nan").toString();
      }

      for (int var = 0; var < 1; var++) {
        if (counters[var] != 0) {
          retval = new StringBuffer().append(retval).append("|").append(var).append("|").append(counters[var]).toString();
        }
      }
    }
    return retval;
  }

  public static void reset() {
    // path is not cleared here.
    startTime = baseTime = rate = duration = lastEvent = 0;
    for (int index = 0; index < 1; index++) {
      counters[index] = 0;
    }
  }

  public static void appendPathSegment(int segment) {
    // Joins segments with dots: 3 then 7 gives "3.7".
    if (!path.equals("")) {
      path = new StringBuffer().append(path).append(".").toString();
    }
    path = new StringBuffer().append(path).append("").append(segment).toString();
  }

  public static void saveRecords() {
      RecordStore store;
      try {
          store = RecordStore.openRecordStore(MusicVarStore.VARIABLE_STORE_NAME, true);
          // Stores decimal text in records 12 and 13. Any exception, including one from opening
          // the store, is swallowed.
          store.setRecord(12, Long.toString(startTime).getBytes(), 0, Long.toString(startTime).getBytes().length);
          store.setRecord(13, Long.toString(counters[0]).getBytes(), 0, Long.toString(counters[0]).getBytes().length);
      } catch (Exception ex) {
      }
  }

  public static long getCounter() {
      return counters[0];
  }

  public static void restore(long stamp, long counter) {
      startTime = stamp;
      counters[0] = counter;
  }

    static {
         counters = new long[1];
    }
}
