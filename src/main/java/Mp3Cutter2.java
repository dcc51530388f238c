import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Mp3Cutter2 implements Runnable {

    public Thread worker;
    public volatile boolean cancelRequested = false;
    private int currentBitrate = 0;	//currentBitrate in b/s
    public byte[] frameBuffer = null;
    public byte[] frameHeader = null;
    public String sourcePath;
    public String outputPath;
    public int startMillis;
    public int endMillis;
    public int chunkSize;
    public String resultPath;
    
    //BitRate Table [bitrate index][version/layer] in b/s
    private static int [] [] bitrateTable = {
        //V1, V1, V1, V2, V2
        //L1, L2, L3, L1, L2&L3 ...
        {  0,  0,  0,  0,  0 },         //0
        { 32000, 32000, 32000, 32000,  8000 },         //1
        { 64000, 48000, 40000, 48000, 16000 },         //2
        { 96000, 56000, 48000, 56000, 24000 },         //3
        { 128000,  64000, 56000, 64000, 32000 },       //4
        { 160000,  80000, 64000, 80000, 40000 },       //5
        { 192000,  96000, 80000, 96000, 48000 },       //6
        { 224000,  112000,  96000, 112000,      56000 }, //7
        { 256000,  128000,  112000,  128000,    64000 }, //8
        { 288000,  160000,  128000,  144000,    80000 }, //9
        { 320000,  192000,  160000,  160000,    96000 }, //10
        { 352000,  224000,  192000,  176000,    112000 }, //11
        { 384000,  256000,  224000,  192000,    128000 }, //12
        { 416000,  320000,  256000,  224000,    144000 }, //13
        { 448000,  384000,  320000,  256000,    160000 }, //14
        { -1, -1, -1, -1,   -1 }          //15
    };

    //global start routine
    public final void startCut(String sourcePathArg, int startMillisArg, int endMillisArg, int chunkSizeArg) {
       
        //set cut parameters
        sourcePath = sourcePathArg;
        startMillis = startMillisArg;
        endMillis = endMillisArg;
        chunkSize = chunkSizeArg;
        
        //start cut thread
        worker = new Thread(this, "Cut");
        worker.start();
    }
    
    
    //stop routine
    public final void cancel() {
        // The cut loop checks this flag and stops at the next frame or chunk.
        cancelRequested = true;
    }
    
    
    public final void run() {
       
        //stream classes
        InputStream is = null; 
        OutputStream os = null;

        //source file class
        FileConnection fc = null;
        
        //target file class
        FileConnection nfc = null;
        
        //construct output file path
        outputPath = sourcePath.substring(0, sourcePath.length() - 4) + "_cut.mp3";
        
        //init variables
        int filesize = 0;
        int lastSync = 0;
        int position = 0;
        int ID3length = 0;
        int totalTime = 0;
        
        boolean hasID3v1 = Id3Reader.hasTagV1(sourcePath);
        boolean hasID3v2 = Id3Reader.hasTagV2(sourcePath);
        
        //check for ID3v2 tag
        if (hasID3v2) {           
            ID3length = Id3Reader.readTagSize(sourcePath);
        }
            
        //open files
        try {

        	fc = (FileConnection) Connector.open("file://" + sourcePath, Connector.READ);
	        filesize = (int) fc.fileSize();
	        // A tag length that is negative or larger than the file cannot be used as a buffer
	        // size or skip offset.
	        if (ID3length < 0 || ID3length > filesize) {
	        	fc.close();
	        	throw new IOException("Invalid ID3v2 tag length");
	        }

        	nfc = (FileConnection) Connector.open("file://" + outputPath, Connector.READ_WRITE);
	        // Any earlier output is deleted so the new file starts empty.
	        if (nfc.exists()) {
	            nfc.delete();
	        }
	        nfc.create();
	        os = nfc.openOutputStream();
        	
        	//copy ID3v2 tag to target
        	if (hasID3v2 && !cancelRequested) {
        		// The whole ID3v2 tag is read into one buffer of its full length.
        		frameBuffer = new byte[ID3length];       	
        		is = fc.openInputStream();
        		FileManager.readFully(is, frameBuffer);
        		os.write(frameBuffer);
        		is.close();
        	}
        	
        	//set fileSize
        	if (hasID3v1) {
        		// An ID3v1 tag is the last 128 bytes of the file, so these bytes are excluded from
        		// the audio scan.
        		filesize -= 128;	//ID3v1 lenght
        	}
            
        	position += ID3length;
        	frameBuffer = new byte[chunkSize];
            frameHeader = new byte[4]; 
        	is = fc.openInputStream();
        	// The first four bytes after the ID3v2 tag are taken as the reference frame header for
        	// all matching.
        	is.skip(position);
        	is.read(frameHeader);
        	is.close();
        	
            boolean inFrame = false;	//set once frames are written
            
            
        //Start of the MP3 cut loop
            
        	// filesize is where the audio ends: the cut stops there at the latest.
        	while (position < filesize) {
        			
        		// The final chunk is shrunk to the bytes left before filesize, so it is not read
        		// past that bound.
        		if (position + chunkSize > filesize) {
        			frameBuffer = new byte[filesize - position];
        		}
        		is = fc.openInputStream();
        		is.skip(position);
        		FileManager.readFully(is, frameBuffer);
        		is.close();
        		
        		
        		//find frame header syncword
        		for (int i = 0; i < frameBuffer.length - 2; i++) {
        			//compare with the first frame header
              		if (frameBuffer[i] == frameHeader[0] &&
	            	    frameBuffer[i + 1] == frameHeader[1] &&
	            	    (frameBuffer[i + 2] & 0x0F) == (frameHeader[2] & 0x0F)
	            	    && ((frameBuffer[i + 2] & 0xFF) >> 4) != 0 && ((frameBuffer[i + 2] & 0xFF) >> 4) != 15) {
	            			
        				// Frames before startMillis are timed but not written.
        				if (totalTime >= startMillis) {           				
			        		os.write(frameBuffer, lastSync, i - lastSync);
			        		inFrame = true;
        				}
        				//calculate time for all copied frames befor this syncword
           				totalTime += frameDuration(i, i - lastSync);
           				//update progress
           				if (inFrame) {
           					MP3Tools.progressScreen.label = "Cutting (VBR support)...";
           				} else {
           					MP3Tools.progressScreen.label = "#unknown_string_h.class#";
           				}
           				MP3Tools.progressScreen.setProgress(totalTime);
	            		// The next write starts from this syncword.
	            		lastSync = i;
	            		if (totalTime >= endMillis || cancelRequested) break;
	            	}
	            	
	            }
        		//Rest of the frame in chunk
	            if (totalTime >= endMillis || cancelRequested) break;
	            // This writes the bytes after the last syncword in the chunk, which belong to a
	            // frame that continues into the next chunk.
	            if (totalTime >= startMillis && totalTime < endMillis) {
	            	
	           		os.write(frameBuffer, lastSync, frameBuffer.length - lastSync);
	            }
        		//calculate time for a chunk
        		System.out.println("totalTime = " + totalTime);
	            totalTime += frameDuration(lastSync, frameBuffer.length - lastSync);
	           	// Reset so the next chunk is scanned and written from its first byte.
	           	lastSync = 0;
	            
	            //Change position to next buffer start
	           	position += chunkSize;
	            if (totalTime > endMillis || cancelRequested) break;
            }
        	
        	//Copy ID3v1 tag to target-file from source-file	
        	if (hasID3v1 && !cancelRequested) {
        		is = fc.openInputStream();
        		long fileSize = fc.fileSize();
				frameBuffer = new byte[128];
				// Skip to the trailing 128-byte ID3v1 tag.
				is.skip(fileSize-128);
				is.read(frameBuffer);
				is.close();
            	os.write(frameBuffer);
        	}

       	is.close();
        	
        //End of Cutting
       	
	        //close writter
	        fc.close();
	        os.close();
	        nfc.close();
	        System.gc();
	        
	    //show main list
	        if (cancelRequested) {
	        	// A cancelled cut leaves no partial output file.
	        	FileManager deleteFile = new FileManager(outputPath);
	        	deleteFile.delete();
	        } else {
	        	MP3Tools.updateMainList(resultPath, 1);
	        }
	        MP3Tools.display.setCurrent(MP3Tools.mainList);
        } catch (IOException exception) {
        		System.out.println("" + exception);
        		// A failed cut ends as a cancelled one: files closed, no output, the list shown.
        		new FileManager(outputPath).discard(new Object[] {is, os, nfc, fc});
        }
    }
        
        
    //Calculate time for a chunk, VBR support
    private int frameDuration(int index, int chunkLength) {
 
        byte b0, b1, b2;

    		    // Index equals frameBuffer.length when a chunk tail is timed, so b0 must not be
    		    // read there.
    		    if (index < 0 || index >= frameBuffer.length) {
    		    	b0 = 0;
    		    } else {
    		    	b0 = frameBuffer[index];
    		    }
    		    int version = -1;
    		    int layer = -1;
    		     
    		    // A header is parsed only when index points at an 0xFF byte with two more bytes
    		    // inside the buffer. Otherwise only currentBitrate from earlier frames is used.
    		    if ((b0 & 0xFF) == 0xFF && index + 2 < frameBuffer.length) {
    		    	b1 = frameBuffer[index+1];
    		    	b2 = frameBuffer[index+2];
					//Layer    		    	
    		    	switch((b1 >> 1) & 0x03){
    		    	case 3: 
    		    		layer = 1; break; //layer 1
    		    	case 2: 
    		    		layer = 2; break; //layer 2
    		    	case 1: 
    		    		layer = 3; break; //layer 3
    		    	case 0: 
    		    		layer = -1; break;
    		    	}
					//Version, other combinations keep the raw version bits as table column
    		    	version = (b1 >> 3) & 0x03;
    		    	switch(version) {
    		    	case 3: 
    		    		switch (layer) {
    		    		case 1:
    	        	   		version = 0; break; //MPEG Version 1 Layer I
    		    		case 2:
    	        	   		version = 1; break; //MPEG Version 1 Layer II
    		    		case 3:
    	        	   		version = 2; break; //MPEG Version 1 Layer III
     		    		}
     		    		break;
    		    	case 2: 
    		    	case 0:
    	        	   switch(layer) {
    		    		case 3:
    		    		case 2:
    	        	   		version = 4; break; //MPEG Version 2  Layer II/III
    		    		case 1:
    	        	   		version = 3; break; //MPEG Version 2  Layer I
 		    		}
    	        	   break;
    		    	}
    		    	int bitIndex = (b2 >> 4) & 0x0F;

    		    	//current frame bitrate
    		    	if (version >= 0 && version < bitrateTable[bitIndex].length
    		    	        && bitrateTable [bitIndex] [version] > 0) {
    		    		// Free-format (0) and reserved (-1) entries are skipped, so the last valid
    		    		// bitrate is kept. Chunk tails with no header at index are timed with the
    		    		// previous frame's rate.
    		    		currentBitrate = bitrateTable [bitIndex] [version];
    		    	}
        	   }
    	       //calculate time (ms) for a chunk (current bitrate on b/s) 
    		   if (currentBitrate < 1000) {
    			   return 0;
    		   }
    		   // Milliseconds follow from bytes * 8 / kbps. For example, 4176 bytes at 128000 b/s
    		   // give 8 * 4176 / 128 = 261 ms.
    		   return 8 * chunkLength / (currentBitrate / 1000);
    }
}
