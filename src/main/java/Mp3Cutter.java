/*
 * Plays an audio file through an MMAPI Player on a Canvas, with a progress bar, a play or pause
 * icon and a movable start mark. playFile builds the player from urlHead and the path, starts
 * playback and starts a thread. That thread repaints every 50 ms and updates currentTime, either
 * from the player or by stepping while a seek key is held. The key handlers and the thread share
 * currentTime, progress, mark, fastForward, rewind and extraStep. release stops the loop and
 * closes the player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Mp3Cutter extends Canvas implements Runnable {
	public boolean fastForward = false;
	public boolean rewind = false;
	public boolean paused = false;
	      public volatile boolean running = true;
	      public int width = getWidth();
	      public int height = getHeight();
	      public long currentTime = 0, bookmarkTime = 0;
	      public long lenghtOfSong = 0;
	      /**
	       * Grows by 100 on each tick while a seek key is held, so the steps are 1000, 1100, 1200
	       * and so on; key release resets it to 0.
	       */
	      public int extraStep = 0;
	      /**
	       * progress is the x of the position marker, and mark is the x where the red fill starts;
	       * 10 is the bar's left edge.
	       */
	      public int progress = 10, mark = 10;
          public Player player;
          public String title = "";
          private Image play,pause;
          public int seekFactor = 1000;
          public String urlHead = "file:/";
	   	  //constructor
   public Mp3Cutter(byte format, String file)
    {
    	title = file;
		switch(format)
		{
		// seekFactor divides the player's microsecond values. With 1000 the times are in
		// milliseconds, and with 1 they stay in microseconds. Format 0 also uses a single-slash
		// file URL.
		case 0:
			seekFactor = 1000;
			urlHead = "file:/"; 
			break;
		case 2:
			seekFactor = 1000;
			urlHead = "file://"; 
			break;
		case 1:
			seekFactor = 1;
			urlHead= "file://";
			break;
		case 3:
			seekFactor = 1000;
			urlHead= "file://";
		}  
		try
		{
			play = Image.createImage("player/play.png");
		  	pause = Image.createImage("player/pause&stop.png");
		}
		catch(Exception E){}  	
   }

   public final void playFile(String toPlay) {
	      try { 		
	    	  // Any failure here is swallowed, so player may stay null and lenghtOfSong stay 0.
	    	  player = Manager.createPlayer(urlHead+toPlay);
	    	  resume();    /* start it */
	    	  // The duration is read after resume has realized the player. An unknown duration
	    	  // divides to a value under 1000, so run leaves the marker alone.
	    	  lenghtOfSong = player.getDuration() / seekFactor;
	      } catch (Exception e) {}
		  // The thread starts even if the player could not be created.
		  Thread th = new Thread(this,"AudioPlayer");
		  th.start();
      } 
   
   public final void run()
   {
       for(;running;)
       {
      	 repaint();
      	 try{Thread.sleep(50);
      	 }catch(Exception e){}
      	 
      	// This maps currentTime onto the bar from x = 10 to x = width - 10. For example, with
      	// width 240, 30 s of a 120 s song gives 220 * 30 / 120 + 10 = 65. A song shorter than one
      	// second, or of unknown length, leaves the marker where it is.
      	if (lenghtOfSong >= 1000)
      		progress = (width - 20) * (int)(currentTime / 1000) / (int)(lenghtOfSong / 1000) + 10;
      	 
          if (fastForward)
          {
        	  // Seeking stops playback; the player is only moved when the key is released.
        	  pause();
        	  if (currentTime < lenghtOfSong ) 
        	  {        		  
        		  // Three ticks of a held key add 1000 + 1100 + 1200 = 3300 units, each unit being
        		  // player microseconds divided by seekFactor.
        		  currentTime += 1000 + extraStep;
        		  extraStep = extraStep + 100;        		  
        	  }   	   
        	  else {
        		  // The time is clamped at the song length, and the tick skips the player query
        		  // below.
        		  currentTime = lenghtOfSong; 
        		  //finish
        		  continue;
        	  }
          }
          else if (rewind)
          {
              pause();
        	  if (currentTime > 0) 
        	  {   
        		  // Steps back by the same growing amounts; a negative result is set to 0 on the
        		  // next tick.
        		  currentTime -= 1000 + extraStep;
        		  extraStep = extraStep + 100;        		  
        	  }   	   
        	  else {
        		  currentTime = 0; 
        		  //finish
        		  continue;
        	  }
          }    
          else//update the progressbar
          {
          // Runs only while no seek key is held, so stepped times are not overwritten by the
          // paused player's position.
          try{if(player.getMediaTime() != Player.TIME_UNKNOWN)//skip unknown media time
        	      currentTime = player.getMediaTime() / seekFactor;        	  
	       }catch(Exception e){}
          }
       }
   }
   
   public final void release() {
      running = false;
      // Resources are freed only in these three states; an unrealized or closed player is left as
      // is.
      if ((player != null) && ((player.getState() == Player.STARTED) || (player.getState() == Player.PREFETCHED) || (player.getState() == Player.REALIZED)))
      {
    	  player.deallocate();
    	  player.close();
      }
   }

   /**
    * Unlike the rewind field, this jumps to the start, shows the pause icon and stops a started
    * player.
    */
   private void rewind() {
       try
   {
     player.setMediaTime(0);
     paused = true;
   }
catch(Exception e){}
       if ((player != null) && (player.getState() == Player.STARTED))
       {
         try
         {
         player.stop();
         }
         catch(MediaException e){}
       }
   }

   private void resume() {
	   paused = false;
       if (player != null) 
       {
       // Each branch moves the player through the states it still lacks (realize, then prefetch)
       // before start.
       if (player.getState() == Player.PREFETCHED)
       {
    	   try
    	   {
	             player.start(); 
    	   }
    	   catch (MediaException e){}
       }
       else if (player.getState() == Player.REALIZED)
       {
    	   try
    	   {
	             player.prefetch(); 
	             player.start();  
    	   }
    	   catch (MediaException e){}
       }
       else if (player.getState() == Player.UNREALIZED)
       {
    	   try
    	   {
	    	   player.realize();
	           player.prefetch(); 
	           player.start(); 
    	   }
    	   catch (MediaException e){}
       }
     }
   }
   
   public final void pause() {
      if ((player != null) && (player.getState() == Player.STARTED))
      {
        try
        {
        paused = true;
        player.stop();
        }
        catch(MediaException e){}
      }
    }

   public final void paint(Graphics g) {
	  // Keeps the marker inside the bar between x = 10 and x = width - 10.
	  if (progress > width - 10)
	  {
		  progress = width - 10;
	  }
	  if (progress < 10)
	  {
		  progress = 10;
	  }

	  g.setColor(255, 255, 255);
      g.fillRect(0, 0, width, height);      
      g.setColor(0, 0, 0);
      g.drawLine(progress, height - 19, progress, height - 11);
      g.drawString(currentTime/1000 + " seconds", 10, height - 40, Graphics.TOP|Graphics.LEFT);
      g.drawString(title,10,height - 60,Graphics.TOP|Graphics.LEFT);
      g.setColor(225, 0, 0);
      // The red fill runs from the start mark to the current position.
      g.fillRect(mark,height - 19,progress - mark,9);
      g.setColor(0, 0, 0);
      g.drawRect(10, height - 20, width - 20, 10);
	  if (paused)
	  {
        g.drawImage(pause, 10, (height - 80), Graphics.TOP|Graphics.LEFT);
	  }
	  else
	  {
		  g.drawImage(play, 10, (height-80), Graphics.TOP|Graphics.LEFT);
	  }
	  System.gc();
	 
   }
   public final void keyPressed(int keyCode) {
		//checks if a key was pressed
          int pressed=getGameAction(keyCode);
          if (pressed == Canvas.RIGHT) 
          {
        	  fastForward = true;
          }
          if (pressed == Canvas.LEFT) 
          {
              rewind = true;
          }
          if(pressed==Canvas.DOWN) 
          {
              rewind();
          }
          if (pressed == Canvas.UP)
          {
        	  if (paused)
        	  {
        		  resume();
        	  }
        	  else
        	  {
        		  pause();
        	  }
          }
          if (pressed == Canvas.FIRE)
          {
        	  // Records the current time and the marker's x as the start mark.
        	  bookmarkTime = currentTime;
        	  mark = progress;
          }
   }

   
   public final void keyReleased(int keyCode)
   {
	   int pressed = getGameAction(keyCode);
	   if (pressed == Canvas.RIGHT)
	   {
		   fastForward = false;
		   extraStep = 0;
			  // Before playback resumes, the stepped time is converted back to microseconds so the
			  // player jumps to it.
			  try {
				// currentTime is in the player's microseconds divided by seekFactor.
				player.setMediaTime(currentTime*seekFactor);
			} catch (Exception e) {}
			  resume();
	   }
       if (pressed == Canvas.LEFT)
	   {
		   rewind = false;
		   extraStep = 0;
			  try {
				player.setMediaTime(currentTime*seekFactor);
			} catch (Exception e) {}
			  resume();
	   }
	 }
}
