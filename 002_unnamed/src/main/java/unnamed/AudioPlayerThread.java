/*
 * Runs a player thread that turns queued requests into media players and reports their progress
 * back through message queues. In run, each pass handles at most one Packet from eventQueue in
 * processMessages, then takes a new Chunk from requestQueue while no player is active, then waits
 * on this object's monitor for waitMs. playerUpdate runs on the player's callback thread, queues
 * Packets for that loop and calls wakeUp so they are handled at once. For local media it also
 * queues TimedMessages on playerQueue for the WorkerThread, which shares eventQueue. Replies to
 * the caller go on replyQueue as IntValue 1 (status changed), 2 or 3 (player could not be
 * created).
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayerThread extends Thread implements PlayerListener {
	
    // Buffering related members
    public boolean buffering = false;
    /**
     * Set once createPlayer has started a player and cleared by the CLOSED packet or when run
     * exits; while true, run takes no new request.
     */
    public boolean playerActive = false;
    /**
     * Last status given to setStatus; starting at -1 makes any other first status count as a
     * change.
     */
    public int lastState = -1;
    public long requestTime = 0;
    /**
     * Sum of milliseconds spent between BUFFERING_STARTED and BUFFERING_STOPPED packets; reset to
     * 0 by packet code 3.
     */
    public long bufferingTotal = 0;
    private long bufferingStart = 0;
    private long bufferingEnd = 0;

    /**
     * Set by packet code 3 and consumed by the next STARTED packet (code 8), which then recomputes
     * resumeOffset.
     */
    private boolean pendingPosition = false;
    
    private MessageQueue requestQueue, eventQueue, replyQueue;
    private MessageQueue playerQueue;
    
    public static String encodingTag = "AE";
    
    public boolean playing = false;
    public boolean localMedia = true;
    
    public long pauseTime = 0;
    public long resumeOffset = 0;
    /**
     * Byte count of the last local sample; STARTED uses it to estimate play time when the player
     * reports no duration.
     */
    public long mediaLength;
    /**
     * Player duration in microseconds, read after prefetch and refreshed on DURATION_UPDATED.
     */
    private long duration;
    
    /**
     * 1 for a URL stream, 2 for bytes played from memory; createPlayer sets it before building the
     * player.
     */
    public int mediaType = 2;
    /**
     * Volume read before a stream is muted in createPlayer; BUFFERING_STOPPED restores it.
     */
    private int savedVolume = 0;
    
    /**
     * Wait per run loop pass: 1000 ms after each new request, 10 ms after a local player closes so
     * the next request is picked up quickly.
     */
    private long waitMs = 1000;

    public boolean startedFlag =  false;
    
    public WorkerThread worker;
    
    public boolean visible = false;
	
    private Player player = null;
    public VideoControl videoControl = null;

    public AudioPlayerThread(MessageQueue eventQueue, MessageQueue requestQueue,
                                MessageQueue replyQueue) {
        requestTime = 0;
        
        this.requestQueue = requestQueue;
        this.eventQueue = eventQueue;
        this.replyQueue = replyQueue;
        
        
        // Private to this class and its worker; only TimedMessages travel on it.
        playerQueue = new MessageQueue();
        
        // note that the worker will be created only once
        worker = new WorkerThread(this, playerQueue, this.eventQueue);
        worker.start();
    }
    
    /**
     * Cuts short the wait in run or the back-key delay in createPlayer, both of which wait on this
     * monitor.
     */
    public final void wakeUp() {
    	synchronized (this) {
    		notify();
    	}
    }
    
    /**
     * Only translates events into Packet codes and worker messages; the run thread does the work,
     * so player state is changed on one thread.
     */
    public final synchronized void playerUpdate(Player p, String event, Object eventData) {


        if (event.equals(PlayerListener.END_OF_MEDIA)) {
        	// On end, close and stop of local media the worker gets TimedMessage(2), alongside the
        	// Packet for the run loop.
        	playerQueue.enqueue(new TimedMessage(2));
	        // dont wait for worker
        	notifyWorker();
            eventQueue.enqueue(new Packet(1));
        } else if (event.equals(PlayerListener.STARTED)) {
        	eventQueue.enqueue(new Packet(8));

        	// Only local media has a known length, so only it gets a timed message (code 1)
        	// carrying the expected end delay; 50 ms are taken off the estimate.
        	if (localMedia) {
        		long total;
        		long divisor;
        		// getDuration is in microseconds, so dividing by 1000 gives ms: 30,000,000 us
        		// gives 30000 - 50 = 29950. Without a duration the time is estimated from the byte
        		// count: 80000 bytes with streamBitRate 64000 gives 80,000,000 / 8000 - 50 = 9950.
        		// streamBitRate must be at least 8, or the divisor is zero.
        		if (this.duration > 0) {
        			total = this.duration;
        			divisor = 1000;
        		} else {
        			total = 1000 * mediaLength;
        			divisor = AppStrings.streamBitRate / 8;
        		}
                long endDelay = total / divisor - 50;
                
                startedFlag = true;
                playerQueue.enqueue(
                        new TimedMessage(1, endDelay));
                notifyWorker();
        	}
        	
        } else if (event.equals(PlayerListener.CLOSED)) {
        	
        	if (localMedia) {
                playerQueue.enqueue(new TimedMessage(2));
                notifyWorker();
                // After a close the loop polls every 10 ms, so packet 12 and the next request are
                // handled soon.
                waitMs = 10;
        	}
        	
            eventQueue.enqueue(new Packet(12));

        } else if (event.equals(PlayerListener.STOPPED)) {
            if (localMedia) {
                playerQueue.enqueue(new TimedMessage(2));
                notifyWorker();
	        }
            eventQueue.enqueue(new Packet(4));

        } else if (event.equals(PlayerListener.BUFFERING_STARTED)) {

        	eventQueue.enqueue(new Packet(13));
        } else if (event.equals(PlayerListener.BUFFERING_STOPPED)) {
        	
            VolumeControl volumeControl;
            // Only streams were muted in createPlayer, so only they get savedVolume back.
            if (mediaType == 1 && (volumeControl = (VolumeControl)(
                    p.getControl("VolumeControl"))) != null) {
            	volumeControl.setLevel(savedVolume);
            }
            
        	eventQueue.enqueue(new Packet(14));

        } else if (event.equals(PlayerListener.ERROR)) {
        	eventQueue.enqueue(new Packet(9));
	        
        } else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
        	eventQueue.enqueue(new Packet(10));
        } else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
        	eventQueue.enqueue(new Packet(11));    
	        
        } else if (event.equals(PlayerListener.DURATION_UPDATED)) {
        	duration = p.getDuration();
        }
        
		// Without this the run loop would handle the queued Packet only after its current wait
		// ends.
		wakeUp();
    }
    
    // Is this status different from the one stored?
    private boolean setStatus(int newStatus) {

        // Each change triggers a repaint; the boolean lets callers send IntValue(1) only on a real
        // change.
        if (lastState != newStatus) {
            lastState = newStatus;
        	GameCanvas.repaintCanvas();
            return true;
        }

        return false;
    }
    
    /**
     * Wakes a worker blocked on its own monitor; any exception from notify is ignored.
     */
    private void notifyWorker() {
    	try {
        	synchronized (worker) {
				worker.notify();
			}
    	} catch (Exception e) {
    	}

    }
    
    public final void show() {
    	visible = true;
		if (videoControl!= null) {
			videoControl.setVisible(visible);
		}
    }
    
    public final void hide() {
    	visible = false;
		if (videoControl!= null) {
			videoControl.setVisible(visible);
		}
    }
    
    /**
     * Stops a running player before closing it; the resulting CLOSED event becomes packet 12,
     * which drops the player reference.
     */
    private void releasePlayer() {
        
        if (player != null) {
            
            // 	stop recording or playback
            try {
            	if (player.getState() == Player.STARTED) {
            		player.stop();
            		player.close();
            	}
            } catch (Exception e) {
            }
            	
            // ... and close the player
            player.close();
        }
    	
    }
    
    /**
     * Handles one Packet per call, so a burst of events is worked off one per loop pass; return
     * and break both end the call.
     */
    private void processMessages() {
    	Packet event;
        if ((event =(Packet)eventQueue.dequeue()) != null) {
            switch(event.code) {
                case 1: {
                    // End of media: local playback keeps playing set and only releases the player,
                    // while a stream is also marked not playing.
                    releasePlayer();
                    if (!localMedia) {
                        playing = false;
                    	return;
                    }
                    break;
                }
                case 2: {
                    // Discard pending requests
    			    requestQueue.clear();
				    GameCanvas.wakeDataThread();

                    releasePlayer();
                    playing = false;
                    return;
                }
                case 3: {
                	// Code 3 resets buffering and resume offset; the next STARTED recomputes
                	// resumeOffset.
                	bufferingTotal = 0;
                	resumeOffset = 0;
                	pendingPosition = true;
                	playing = false;
                	
                	return;
                }
                case 4:
                case 7:
                case 11:
                case 15: {
                	return;
                }
                case 5: {
					// Code 5 is a pure status update; IntValue(1) is sent only if the status
					// changed.
					if (setStatus(event.flags)) {
                        // notify the parent
                        replyQueue.enqueue(new IntValue(1));
                        return;
					}
                    break;
                }
                case 8: {
                	playing = true;
                	if (pendingPosition) {
                		// Only a stream with a recorded pauseTime gets an offset, e.g. paused at
                		// 10000 ms and started again at 12500 ms gives 2500.
                		resumeOffset = !localMedia && (pauseTime > 0) ? (System.currentTimeMillis() - pauseTime) : 0;
                		pendingPosition = false;
                	}
                	
                	if (TrackScreen.isSkipAllowed()) {
                		TrackScreen.enableSkipCommand();
                	}
                	GameCanvas.repaintCanvas();
                	return;
                }
                case 9:
                case 10: {
                	// Codes 9 and 10 close the player; the CLOSED event then arrives as packet 12.
                	player.close();
                	return;
                }
                case 12: {
                	// Clearing playerActive lets run take the next request; only a stream reports
                	// the close to the caller with IntValue(2).
                	playerActive = false;
                	player = null;
                	if (!localMedia) {
                        replyQueue.enqueue(new IntValue(2));
                		GameCanvas.repaintCanvas();
                	}
                    wakeUp();
                    return;
                }
                case 13: {
                    buffering = true;
                    bufferingStart = System.currentTimeMillis();
                    GameCanvas.repaintCanvas();
                    return;
                }
                case 14: {
                    // A stop without a prior start is ignored, e.g. start at 1000 and stop at 1800
                    // adds 800 ms.
                    if (buffering) {
                        bufferingEnd = System.currentTimeMillis();
                        bufferingTotal += bufferingEnd - bufferingStart;

                        // mark as inactive
                        bufferingStart = 0;
                        bufferingEnd = 0;

                        buffering = false;
                    }
                    GameCanvas.repaintCanvas();
                    return;
                }
                case 16: {
					if (setStatus(event.flags)) {
                        // notify the parent
                        replyQueue.enqueue(new IntValue(1));
					}
                    
                    // Code 16 carries the stream URL in extra; a failed creation is answered with
                    // IntValue(3).
                    if (!createPlayer(event.extra, null, null)) {
                        replyQueue.enqueue(new IntValue(3));
                    }
                    GameCanvas.repaintCanvas();
                    return;
                }
                default: {
                    // Unknown codes are shown only at diagnostics level 1 or more.
                    if (GameCanvas.getDiagnosticsLevel() >= 1) {
                        GameCanvas.showErrorAlert("Unknown AudioMessage", "AThread" + event.code);                     
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Makes up to five attempts; a failed attempt closes any partly built player and retries. A
     * URL stream first waits until 3000 ms have passed since lastBackTime. On success a video
     * control is attached only when the current page key is "v" in any case. Returns false only
     * after all tries fail.
     */
    private boolean createPlayer(String url, String type,
    							ByteArrayInputStream is) {
    	int tries = 5;
    	long currentTime;
    	
    	while (tries>0) {    	
	    	if ((url != null) 
	    			&& ((currentTime = 3000 - (System.currentTimeMillis() - GameCanvas.lastBackTime))) > 0) {
				try {
					synchronized (this) {
						wait(currentTime);
					}
				} catch (Exception ne) {}
	    	}
        	tries--;
	        try {
    			if (url != null) {
    				// Set before the player exists because callbacks read localMedia and
    				// mediaType.
    				localMedia = false;
    				mediaType = 1;
    				player = Manager.createPlayer(url + "?foo.mp4");
    				
    			} else {
    				mediaType = 2;
    				localMedia = true;
                    System.currentTimeMillis();
    				// A failed try has read the stream; each try starts from its beginning.
    				is.reset();
    				player = Manager.createPlayer(is, type);
    			}
    			
        		// The listener is added before realize so every state change reaches playerUpdate.
        		player.addPlayerListener(this);
        		player.realize();
        		player.prefetch();
        		
        		// If the player cannot tell the length this is negative, and STARTED falls back to
        		// the byte-count estimate.
        		duration = player.getDuration();
            	
            	VolumeControl volumeControl = (VolumeControl)(
            			player.getControl("javax.microedition.media.control.VolumeControl"));
            	if (volumeControl != null) {
            		savedVolume = volumeControl.getLevel();

                    // A stream starts muted until its first BUFFERING_STOPPED restores
                    // savedVolume.
                    if (mediaType == 1) {
            			volumeControl.setLevel(0);
                    }
            	}
        		player.start();
                playerActive = true;

    		} catch (MediaException me) {
    			me.printStackTrace();
                if (player != null) {
        			player.removePlayerListener(this);
    				player.close();
                }
    			continue;
    		} catch (IllegalArgumentException ile) {
    			ile.printStackTrace();
                if (player != null) {
        			player.removePlayerListener(this);
    				player.close();
                }
    			continue;
	        } catch (Exception e) {
	            e.printStackTrace();
                if (player != null) {
	        		player.removePlayerListener(this);
	            	player.close();
                }
	            continue;
	        }

	        String pageKey = GameCanvas.getCurrentPageKey();
	        if (pageKey.toLowerCase().equals("v")
	        		&& (videoControl = (VideoControl)(
	        				player.getControl("VideoControl"))) != null) {
    			GameCanvas.initVideoDisplay(videoControl);
    			videoControl.setVisible(visible);
	        } else {
	        	videoControl = null;
	        }
		    
	    	return true;
    	}
    	
    	return false;
    }
    
    /**
     * Loops until any exception escapes, which ends the thread with playerActive cleared.
     */
    public final void run() {
    	long sleepTime = 0;

    	try {
    		while(true) {
				processMessages();
				
		        if (!playerActive) {
	                // ... new request
	                Chunk request;
	                if ((request = (Chunk)requestQueue.dequeue()) != null) {
	                	// Each accepted request restores the normal 1000 ms polling interval.
	                	waitMs = 1000;
                        
	                	// Type 6 is answered at once with IntValue(2). Type 4 carries media bytes,
	                	// and its seqNum is used as the status.
	                	if (request.type == 6) {
	                		replyQueue.enqueue(new IntValue(2));
	                	} else if (request.type == 4) {
	                		SampleChunk sample = (SampleChunk) request;
                            // requestTime records when the status of a type 4 request first
                            // changed.
                            if (setStatus(request.seqNum)) {
                                requestTime = System.currentTimeMillis();
                                replyQueue.enqueue(new IntValue(1));
                            }
	                		if (sample.data != null) {            	
		                        ByteArrayInputStream is = new ByteArrayInputStream(sample.data);
		                        mediaLength = sample.data.length;
		                        
		                        sample.clear();
                                
		                        // A failed player is reported as IntValue(3); run then keeps
		                        // taking requests because playerActive stays false.
		                        if (!createPlayer(null, AppStrings.videoMime, is)) {
		                    		replyQueue.enqueue(new IntValue(3));
		                        }
	                		}
	                		
                            sample.clear();
	                	}
                        
				    	GameCanvas.repaintCanvas();
				    	GameCanvas.wakeDataThread();
	                } 
	            } else if (startedFlag && sleepTime > 900) {
					waitMs = 1000;
					sleepTime = 0;
	            }
				
				synchronized (this) {
	                try {              
	                    wait(waitMs);
	                } catch (InterruptedException e) {
	                }
				}
				
				sleepTime += waitMs;
    		}
    	} catch (Exception e) {
    		playerActive = false;
    		return;
    	}
    }
}
