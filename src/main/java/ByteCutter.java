import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Copies a byte range of an MP3 file into a new "_cut.mp3" file on a background thread, keeping
 * any ID3v2 tag at the front and any ID3v1 tag at the end.
 */
public final class ByteCutter implements Runnable {
	public Thread th;
	public volatile boolean killSig = false;
	 public String filePath;
     public String resultPath;
     public int bookmark = 0;
     public int cutLength = 0;
     public int packetSize = 0; 
     
     public byte format = 0;
     public String savePath; 
     
   public final void startCut(String file, int offset,int length,int packetsize, byte format) {
      filePath = file;
      bookmark = offset;
      cutLength = length;
      packetSize = packetsize;
      this.format = format;
      th = new Thread(this,"Cut"); 
      th.start(); 
   } 
   
   public final void cancel() {
	   
	      killSig = true;   
   } 

   public final void run() {
	   // The last four characters of the path are dropped, so "song.mp3" becomes "song_cut.mp3".
	   savePath = filePath.substring(0,filePath.length() - 4) + "_cut.mp3";
	   long id3v2size = 0,id3v1pos = 0, total= 0;
	   boolean hasid3v1tag = Id3Reader.hasTagV1(filePath);
	   boolean hasid3v2tag = Id3Reader.hasTagV2(filePath);
	   if(hasid3v2tag)
		   id3v2size = Id3Reader.readTagSize(filePath);
	    
	   //skip past the ID3v2 tag
	   bookmark += id3v2size;
	   FileConnection fconn = null, fconn2 = null;
	   OutputStream output = null;
	   
	   try { 
	      fconn  =
               (FileConnection)Connector.open("file://" + filePath,
                        Connector.READ); 
          fconn2  =
              (FileConnection)Connector.open("file://" + savePath,
                       Connector.READ_WRITE);
			// Any earlier cut output is deleted first so the new bytes start from an empty file.
			if (fconn2.exists()) fconn2.delete() ; 
			
			 fconn2.create();
			 output = fconn2.openOutputStream(); 
			if(hasid3v2tag){
	            if(!killSig) {//if not cancelled 
	                   InputStream input = fconn.openInputStream(); 
	                        // The ID3v2 tag is read from the start of a fresh stream, so its
	                        // length in bytes is also the number of bytes copied.
	                        byte[] data = new byte[(int)id3v2size];
	                        FileManager.readFully(input, data);
	                        output.write(data);  //copy the ID3v2 tag
	                        input.close();
	            }
			}
	         //Copy the first four bytes unless the format is 3
	       if (format != 3)
	       {
	    	   // The first frame header: the four bytes after the ID3v2 tag.
	    	   InputStream mp3input = fconn.openInputStream() ;
	    	   mp3input.skip(id3v2size);
	    	   byte[] mpegheader = new byte[4];
	    	   mp3input.read(mpegheader) ;
	    	   output.write(mpegheader);  //echo the header
	    	   mp3input.close();
	    	   bookmark += 4;	    	   
	       }
	       
	     //Remove ID3v1 Tag if applicable
	       if (hasid3v1tag) {
	           // The 128-byte ID3v1 trailer is kept out of the copied range and appended on its
	           // own after the loop.
	           cutLength-=128;
	       }
	       // The cut ends where the audio ends at the latest.
	       cutLength = (int) Math.min(cutLength, fconn.fileSize() - (hasid3v1tag ? 128 : 0) - bookmark);

          int read = bookmark ;
          byte[] temparray = new byte[packetSize];
          InputStream input;           
          do {   
             //read into byte array                     
             if ((read + packetSize) > (bookmark + cutLength)) {
            	// The last packet is shrunk to the bytes left before bookmark + cutLength. For
            	// example, with bookmark 100, cutLength 1000, read 1000 and packetSize 256, it holds
            	// 100 bytes.
            	temparray = new byte[Math.max(0, ((bookmark + cutLength) - read))];
             }
             
             input = fconn.openInputStream() ;
             // Each packet reopens the input and skips to its offset, so the loop works without
             // seeking on the stream.
             input.skip(read);
             FileManager.readFully(input, temparray); 
             // append byte array to stream                                            
               output.write(temparray);
               total += temparray.length;
               System.out.println("Total = " + Long.toString(total));
               read += packetSize ;  
               input.close();
              // updates progress screen
                MP3Tools.progressScreen.label = "Cutting...";
                MP3Tools.progressScreen.setProgress((int)total);//update graphics

          }while ((total < cutLength) && ( !killSig ));
          //Write ID3v1 tag back in if it existed
          if(hasid3v1tag)
	       {
	    	      if(!killSig) {//if not cancelled 
	    	    	   input = fconn.openInputStream() ; 
                       // The ID3v1 tag is always the last 128 bytes of the source file.
                       id3v1pos = fconn.fileSize()-128;
	    	    	   byte[] id3v1tag = new byte[128];
	    	    	   input.skip(id3v1pos);
	    	    	   input.read(id3v1tag) ; 	    	    	   
	    	    	   input.close();
	    	    	   output.write(id3v1tag);  //append the ID3v1 tag
	                }
	        }
	     input.close();
	     fconn.close();
	     output.close(); 
	     fconn2.close();
	     System.gc();
	     // After a cancel the partial output stays on disk and the file browser is opened on it.
	     // Otherwise the new file is added to the main list.
	     if(killSig)
	     {
	    	    FileManager browser = new FileManager(savePath);
	  	        browser.show();
	    	    
	     }
	     else
	     {
	    	  MP3Tools.updateMainList(resultPath,1);	//updates main list, new item added
	     }
	     MP3Tools.display.setCurrent(MP3Tools.mainList);	         
   		} 
	    catch (IOException e) { 
	      System.out.println(""+e);
	      // A failed cut leaves no half-written output, and the list is shown again.
	      new FileManager(savePath).discard(new Object[] {output, fconn2, fconn});
	    } 
   } 
}
