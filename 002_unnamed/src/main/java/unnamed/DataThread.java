/*
 * Runs a background loop that takes requests from the request queue, opens HTTP connections, reads
 * each response body whole into a BufferPool block and splits it into chunks by a three-letter
 * tag. Chunks go to the data, control or status queue, followed by a player wake-up or a canvas
 * repaint. Mode 0 streams url whenever the data queue is empty; mode 1 fetches infoUrl at times
 * set through delayUntil. The fields offset, token and seqNum carry over between fetches, so a
 * range chunk decides what the next fetch asks for. Each pass waits up to one second unless wake()
 * notifies it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class DataThread extends Thread
{
  public MessageQueue dataSink;
  public MessageQueue controlSink;
  public MessageQueue requestSink;
  public MessageQueue statusSink;
  /**
   * Also bumped by a mode-1 refetch after a delay and by a range chunk that restarts at offset 0.
   */
  public int seqNum = 0;
  public String url = null;
  public HttpConnection connection = null;
  public DataInputStream input = null;
  /**
   * Stream position sent as "sn": it grows by each chunk's bytesRead, is replaced by a range
   * chunk's start, and returns to 0 on a new request or an end chunk.
   */
  public int offset = 0;
  /**
   * Sent as "tk"; -1 when there is none, otherwise the end value of the last range chunk.
   */
  public int token = -1;
  /**
   * While true, run fetches nothing; a start request clears it, and a stop request, an end chunk
   * or an open that gave up sets it.
   */
  public boolean idle = true;
  /**
   * Length of the open response; closeConnection zeroes it, and run treats 0 or less as no body.
   */
  public long contentLength = 0;

  public String lastError;
  /**
   * Counts exceptions in run; reset after each handled chunk and on passes that fetch nothing.
   */
  public int failCount = 0;

  public int mode = 0;
  public String infoUrl = null;
  /**
   * Earliest time mode 1 may fetch infoUrl; a completed fetch sets it to Long.MAX_VALUE, so a
   * kind-4 request must schedule the next one.
   */
  public long delayUntil = 0;

  /**
   * Shared by both connection loops: openConnection resets it to 0 on a successful open, while
   * fetchTrackList only adds to it.
   */
  public int retries = 0;

  public static int bufferSize = AppStrings.bufferSize;

  public boolean resume = false;

  public DataThread( MessageQueue requestQueue, MessageQueue dataQueue, MessageQueue controlQueue, MessageQueue statusQueue )
  {
    requestSink = requestQueue;
    controlSink = controlQueue;
    dataSink = dataQueue;
    statusSink = statusQueue;
  }

  /**
   * Ends the wait in run early so a new request is handled without the one-second delay.
   */
  public final void wake()
  {
    synchronized( this )
    {
      notify();
    }
  }

  /**
   * Each new request bumps seqNum, and every chunk read afterwards carries that value in
   * its seqNum.
   */
  private void startRequest( String url, String infoUrl )
  {
    seqNum++;

    offset = 0;

    if ( resume == false )
    {
      // The token survives only for a resumed request, so openConnection can send it once as "nt".
      token = -1;
    }

    this.url = url;
    this.infoUrl = infoUrl;

    mode = 0;

    // Addresses starting with "rtsp" switch to mode 1, where run() fetches infoUrl instead of url.
    // Anything not starting with "http" is prefixed with GameCanvas.getBasePath().
    if ( this.url.startsWith( "rtsp" ) )
    {
      mode = 1;
    }
    else if ( !this.url.startsWith( "http" ) )
    {
      mode = 0;
      this.url = GameCanvas.getBasePath() + this.url;
    }


    idle = false;
  }

  /*
    Check the request sink
  */
  private void processRequest()
  {
    DataRequest message = (DataRequest) requestSink.dequeue();
    Packet poke;

    if ( message != null )
    {
      switch ( message.kind )
      {
        // start a new request
        case 1:

          // The request only ever sets resume; openConnection clears it after one use.
          if ( message.resume )
          {
            resume = true;
          }

          startRequest( message.url, message.infoUrl );

          if ( mode == 1 )
          {
            // A kind-16 status packet carries the new seqNum and the rtsp address to the status
            // queue before the player is woken.
            poke = new Packet( 16 );
            poke.flags = seqNum;
            poke.extra = url;

            statusSink.enqueue( poke );

            GameCanvas.wakePlayer();

            if ( message.infoUrl != null )
            {
              // Zero makes run fetch the info address on its next pass; without one, the earlier
              // delayUntil stays.
              delayUntil = 0;
            }

            break;
          }

          break;

        // stop
        case 2:
          // Setting idle also ends chunk parsing in run, which calls this method between chunks.
          url = null;
          idle = true;
          infoUrl = null;
          break;

        case 3:
          break;

        // schedule the next request
        case 4:
          delayUntil = message.time;
          break;

        // fetch and parse a list
        case 5:
          Section list;

          // Runs on this thread and can block for more than ten seconds, so no stream data is read
          // meanwhile.
          list = fetchTrackList( message.url );
          
          Chunk handOff = new Chunk( 9 );

          handOff.section = list;
          handOff.position = message.param;
          // The list reaches the canvas as a type-9 chunk holding the section, with the request's
          // param as its position and seqNum -1 instead of the current sequence.
          handOff.seqNum = -1;

          GameCanvas.postChunk( handOff );
          GameCanvas.repaintCanvas();

          break;
      }
    }
  }

  /**
   * Retries until one response parses, or gives up with null after 10 s and more than 10 failed
   * tries. Shares the connection and input fields with the stream and opens only while both are
   * null. A body of unknown or zero length is closed and counted as a failed try.
   */
  private Section fetchTrackList( String link )
  {
    Section menu = null;

    PlaybackStats.markStart( System.currentTimeMillis() );

    long startTime = System.currentTimeMillis();

    while ( true )
    {
      try
      {
        while ( connection == null && input == null )
        {
          String callString;

          // Parameters are joined with &, so link is expected to carry its own query part already.
          callString = link + "&v=" + "2" + "&id=" + AppStrings.clientId;

          System.currentTimeMillis();

          connection = HttpConnector.open( callString, "text/plain" );

          System.currentTimeMillis();

          long postTime = System.currentTimeMillis();

          // Waits for the response; the status code is not checked here, so any status with a
          // positive length gets parsed.
          connection.getResponseCode();

          PlaybackStats.reset();
          PlaybackStats.markStart( startTime );
          PlaybackStats.setDuration( System.currentTimeMillis() - postTime );

          long length = connection.getLength();

          if ( length > 0 )
          {
            PlaybackStats.setLastEvent( length );
            PlaybackStats.updateRate( System.currentTimeMillis() - postTime, length );
          }

          if ( length > 0 )
          {
            input = connection.openDataInputStream();

            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] chunk = new byte[ 4000 ];
            long remaining = length;

            // Reads at most 4000 bytes at a time until length bytes are collected; a length of
            // 9000 takes reads of 4000, 4000 and 1000, and an earlier end of stream throws.
            while ( remaining > 0 )
            {
              int count = input.read( chunk, 0, (int) Math.min( remaining, (long) chunk.length ) );

              if ( count == -1 )
              {
                throw new EOFException();
              }

              collected.write( chunk, 0, count );
              remaining -= count;
            }

            String body = new String( collected.toByteArray() );

            menu = MarkupParser.parse(body);

            closeConnection();

            return menu;
          }
          else
          {
            closeConnection();
            
            PlaybackStats.setBaseTime( System.currentTimeMillis() );

            // Counted as a failed try below, so the pause and the give-up check apply.
            throw new EOFException();
          }
        }
      }
      catch ( Exception e )
      {
        // Also reached by parse errors and by bodies of unknown or zero length. The failed try is
        // closed and counted in retries, then this spins 100 ms before retrying.
        closeConnection();
        // Adds to whatever retries already holds, as this method never resets it.
        retries += 1;
        PlaybackStats.incrementCounter( 0 );
        PlaybackStats.setBaseTime( System.currentTimeMillis() );

        long sleep = System.currentTimeMillis();

        while( ( System.currentTimeMillis() - sleep ) < 100 );

        // give up only after 10 seconds and more than 10 failed connections
        if ( ( System.currentTimeMillis() - startTime > 10000 ) && retries > 10 )
        {
          closeConnection();

          break;
        }
      }
    }

    // Reached only through the break above, with menu still null.
    closeConnection();

    return menu;
  }

  private void closeConnection() {
    try {
      if (input != null) {
        // Remaining input is drained before closing; the finally block clears both fields and
        // contentLength even when a close throws.
        GameCanvas.drainStream(input);

        input.close();
        input = null;
      }
      if (connection != null) {
        connection.close();
        connection = null;
      }
    } catch (IOException ignored) {
    } finally {
      input = null;
      connection = null;
      contentLength = 0L;
    } 
  }

  private void openConnection(String link, String accept) {

    int responseCode = 0;

    boolean bail = false;

    PlaybackStats.markStart(System.currentTimeMillis());

    long elapsed = 0L;


    long openStart = System.currentTimeMillis();
    // Retries until a connection and stream are open or 90 seconds have passed; bail stops the
    // loop.
    while ((connection == null) && (input == null) && (!bail))
    {
      try {
        // Sends the buffer size as "in", the read offset as "sn" and the token as "tk".
        String callString = link + "&v=" + "2" + "&in=" + bufferSize + "&sn=" + this.offset;

        // A resumed request sends tk=-1 and the saved token as nt, then drops both: token 57 gives
        // "&tk=-1&nt=57".
        if (resume) {
          int tk = token;
          token = -1;
          resume = false;
          callString = callString + "&tk=" + token + "&nt=" + tk;
        }
        else {
          callString = callString + "&tk=" + token;
        }

        contentLength = 0L;

        System.currentTimeMillis(); 

        connection = HttpConnector.open(callString, accept);

        System.currentTimeMillis();

        long postTime = System.currentTimeMillis();

        responseCode = connection.getResponseCode();

        // Any status other than 200 is thrown so that the catch below retries it.
        if (responseCode != HttpConnection.HTTP_OK) {
          throw new IOException("HTTP ERROR" + responseCode + callString);
        }
        PlaybackStats.reset();
        PlaybackStats.markStart(openStart);
        PlaybackStats.setDuration(System.currentTimeMillis() - postTime);

          contentLength = connection.getLength();

          if (contentLength > 0L) {
            PlaybackStats.setLastEvent(contentLength);
            PlaybackStats.updateRate(System.currentTimeMillis() - postTime, contentLength);
          }
          
          retries = 0;

          input = connection.openDataInputStream();


          PlaybackStats.setBaseTime(System.currentTimeMillis());
        contentLength = connection.getLength();
      } catch (IOException ioex) {
        PlaybackStats.incrementCounter(0);
        PlaybackStats.setBaseTime(System.currentTimeMillis());

        // Spins ten seconds between tries; requests queued meanwhile wait, since this thread is
        // the one spinning.
        long sleep = System.currentTimeMillis();

        while (System.currentTimeMillis() - sleep < 10000L) ;
        contentLength = 0L;

        closeConnection();

          retries += 1;

        elapsed = System.currentTimeMillis() - openStart;

        // The check runs after each pause, so the loop ends on the first failure whose pause
        // finishes past 90 seconds; run then sees contentLength 0 and ends the stream.
        if ((elapsed > 90000L)) {
          bail = true;
          GameCanvas.showNetworkError(AppStrings.streamStopMessage);
        }

        if (GameCanvas.getDiagnosticsLevel() >= 1) GameCanvas.showErrorAlert("IOException", "Open Connection" + ioex.toString());
      }
    }
  }

  public final void run()
  {
    String accept = "application/octet-stream";
    // Read attempts left for the current body; 0 marks a body that could not be used.
    int sentinel = 10;
    Chunk current = null;
    String uri = null;

    long waitUntil = 0L;

    int currentBlock = 0;
    Packet poke;

    while ( true )
    {
      boolean stop = false;
      long now = System.currentTimeMillis();

      processRequest();

      if ( idle == false )
      {
        if ( mode == 0 )
        {
          uri = url;
        }

        if ( mode == 1 )
        {
          uri = infoUrl;
        }
      
        now = System.currentTimeMillis();

        // Mode 0 fetches only when the data queue is empty and any wait from a WAI chunk has
        // passed; mode 1 fetches once delayUntil is reached.
        if ( uri != null && ( ( mode == 0 && dataSink.size() < 1 && waitUntil <= now ) || ( mode == 1 && delayUntil <= now ) ) )
        {
          // A scheduled mode-1 refetch starts a new sequence; the first fetch after a start, with
          // delayUntil 0, keeps the one startRequest set.
          if ( mode == 1 && delayUntil != 0 )
          {
            seqNum++;
          }

          waitUntil = 0;

          current = null;

          try
          {
            sentinel = 10;

            openConnection( uri, accept );

            if ( contentLength > 0 )
            {
              currentBlock = BufferPool.next();

              // A body larger than the pool buffer is not read; sentinel 0 ends the stream after
              // closing.
              if ( contentLength > BufferPool.get( currentBlock ).data.length )
              {
                sentinel = 0;
              }

              // read the whole response into a pool buffer, retrying up to 10 times
              while ( sentinel > 0 )
              {
                // Each attempt fills the block from index 0 in pieces of up to 4000 bytes, so a
                // contentLength of 10000 takes 4000, 4000 and 2000. The local offset here shadows
                // the field, which keeps the stream position.
                try
                {
                  int bytesRead = 0;
                  int offset = 0;
                  int len;

                  while ( offset < contentLength && bytesRead != -1 )
                  {
                    if ( offset + 4000 > contentLength )
                    {
                      len = ( int ) contentLength - offset;
                    }
                    else
                    {
                      len = 4000;
                    }

                    bytesRead = input.read( BufferPool.get( currentBlock ).data, offset, len );

                    // A body cut short of contentLength fails this attempt.
                    if ( bytesRead == -1 )
                    {
                      throw new EOFException();
                    }

                    offset += bytesRead;
                  }

                  break;
                }
                catch ( Exception e )
                {
                  --sentinel;
                }
              }
            }
            else
            {
              // No body, including the case where openConnection gave up, ends the stream: an end
              // chunk is queued and the thread goes idle.
              current = new EotChunk();

              dataSink.enqueue( current );
              GameCanvas.wakePlayer();

              stop = true;
              idle = true;
            }

            closeConnection();

            // A body too large or not read whole ends the stream as above.
            if ( sentinel == 0 )
            {
              current = new EotChunk();

              dataSink.enqueue( current );
              GameCanvas.wakePlayer();

              stop = true;
              idle = true;
            }

            delayUntil = Long.MAX_VALUE;

            // Parses chunks from the block until a range or end chunk arrives, or a request makes
            // the thread idle; an exception from readPacket leaves through the outer catch.
            while ( stop == false && idle == false )
            {
              current = readPacket( currentBlock );
              current.seqNum = seqNum;
              offset += current.bytesRead;

              // Checking requests between chunks lets a stop request end parsing; the chunk just
              // read is then not delivered.
              processRequest();

              if ( idle == true )
              {
                break;
              }

              // Types not listed in this switch are parsed, counted in offset and then dropped.
              switch ( current.type )
              {
                case 2:

                  controlSink.enqueue( current );
                  GameCanvas.repaintCanvas();
                  break;

                case 3:

                  controlSink.enqueue( current );
                  GameCanvas.repaintCanvas();
                  break;

                case 4:
                  dataSink.enqueue( current );
                  GameCanvas.wakePlayer();
                  break;

                case 5:

                  // The range chunk's own length is taken back out because start replaces offset
                  // outright; end becomes the token for the next fetch.
                  offset -= current.bytesRead;
                  offset = ( ( RangeChunk ) current ).start;

                  token = ( ( RangeChunk ) current ).end;

                  if ( offset == 0 )
                  {
                    seqNum++;
                  }

                  // stop ends this pass but leaves idle false, so the next pass fetches again with
                  // the new sn and tk.
                  stop = true;

                  if ( mode == 1 )
                  {
                    poke = new Packet( 5 );
                    poke.flags = seqNum;

                    statusSink.enqueue( poke );
                    GameCanvas.wakePlayer();
                  }

                  break;

                case 6:

                  offset = 0;

                  System.out.println( "Data thread got EOT" );

                  dataSink.enqueue( current );
                  GameCanvas.wakePlayer();

                  stop = true;
                  idle = true;
                  break;

                case 8:

                  // A WAI value of 2000 holds mode-0 fetching for two seconds from now, and after
                  // that until the data queue is empty.
                  IntChunk waitChunk = ( IntChunk ) current;
                  waitUntil = System.currentTimeMillis() + waitChunk.value;
                  break;

                case 10:
                case 11:

                  controlSink.enqueue( current );
                  GameCanvas.repaintCanvas();
                  break;
              }

              failCount = 0;
            }
          }
          catch ( Exception e )
          {
            // lastError lives only for this alert: the finally block clears it after every fetch.
            ++failCount;

            if ( current != null )
            {
              lastError = lastError + current.type;
            }
            else
            {
              lastError = lastError + "null" + e.toString();
            }

            if ( GameCanvas.getDiagnosticsLevel() >= 1 )
              GameCanvas.showErrorAlert( "Exception", "Data Thread \n" + lastError + "\n" + e.toString() );
          }
          catch ( Throwable t )
          {
            if ( GameCanvas.getDiagnosticsLevel() >= 1 )
              GameCanvas.showInfoAlert( "Throwable - BAD!!!!!", "Data: " + t.toString() );
          }
          finally
          {
            lastError = null;
            contentLength = 0;
          }
        }
        else
        {
          failCount = 0;
        }
      }

      // Waits up to one second between passes; wake() cuts the wait short.
      synchronized ( this )
      {
        try
        {
          wait( 1000 );
        }
        catch ( InterruptedException e )
        {
          if ( GameCanvas.getDiagnosticsLevel() >= 1 )
            GameCanvas.showErrorAlert( "InterruptedException", "DataThread.wait()" +  e.toString() );
        }
      }
    }
  }

  private static Chunk readPacket( int currentBlock )
    throws IOException
  {
    // Reads the three-byte tag, then the matching constructor reads the chunk body from the block;
    // adding 3 makes bytesRead cover the tag too. Unknown tags become a PlainBlock.
    byte[] type = new byte[3];

    BufferPool.readBytes( currentBlock, type, 0, 3 );
    
    String typeString = new String( type );
    Chunk current;

    if ( typeString.equals( "ATR" ) )
    {
      current = new PairListBlock( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "IMG" ) )
    {
      current = new DataBlock( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "QCP" ) )
    {
      current = new SampleChunk( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "MSP" ) )
    {
      current = new MspChunk( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "MOR" ) )
    {
      current = new RangeChunk( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "EOT" ) )
    {
      current = new EotChunk( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "WAI" ) )
    {
      current = new IntChunk( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "THB" ) )
    {
      current = new LogoChunk( currentBlock );
      current.bytesRead += 3;
    }
    else if ( typeString.equals( "THX" ) )
    {
      current = new CoverChunk( currentBlock );
      current.bytesRead += 3;
    }
    else
    {
      current = new PlainBlock( currentBlock );
      current.bytesRead += 3;
    }

    return current;
  }
}
