/*
 * Concatenates the audio of several MP3 files into one output file on a worker thread. start
 * copies the source paths and launches run, which recreates the output. For each source, run uses
 * Id3Reader's static checks to drop the ID3v2 head and 128-byte ID3v1 tail, then copies what lies
 * between in blocks. stop ends the current copy and the file loop, and a stopped join deletes the
 * output. A finished join adds an entry to the main list, and either way the main list is shown
 * again.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Joiner implements Runnable {

	public Thread worker;
	public volatile boolean isStopRequested = false;

	public int blockSize;
	public String outputPath;
	
	public String[] sourcePaths = null;

	public Joiner() {
	}	

	public final void start(String dest, String[] src, int size) {		
		outputPath = dest;
		blockSize = size;		
		// A new array, so later changes to the caller's array don't reach run.
		sourcePaths = new String[src.length];		
		for (int i = 0; i < src.length; i++) {
			sourcePaths[i] = src[i];
		}			
		worker = new Thread(this, "Glue");
		worker.start();
	}
	
	public final void stop() {
		isStopRequested = true;
	}

	public final void run() {		
		FileConnection dest = null;
		FileConnection source = null;
		InputStream is = null;
		OutputStream os = null;
		
		try {
			dest = (FileConnection) Connector.open("file://" + outputPath, 
					Connector.READ_WRITE);
			if (dest.exists()) {
				dest.delete();
			}
			dest.create();
			os = dest.openOutputStream();
			
			for (int i = 0; i < sourcePaths.length; i++){
				MP3Tools.progressScreen.label = 
					"Joining '" + (i + 1) + "'...";
				
				String src = sourcePaths[i] ; 
						
				// Reset for each source, so progress counts per file.
				int begin = 0;
				int size = 0;
				int totalBytes = 0;
				int lenTagV1 = 0;
				boolean hasV1 = false;			
				int lenTagV2 = 0;
				boolean hasV2 = false;				

				
				// tag v1
				hasV1 = Id3Reader.hasTagV1(src);
				if (hasV1) {
					lenTagV1 = 128;
				}
	
				// tag v2				
				hasV2 = Id3Reader.hasTagV2(src);
				if (hasV2) {
					lenTagV2 = Id3Reader.readTagSize(src);
				}				
	
				source = (FileConnection) Connector.open("file://" + src, 
						Connector.READ);
	
				// Files filesize calculate
				size = (int) source.fileSize();
				begin = 0;
	
				// Skip header, only the audio data is copied
				if (hasV2) {
					begin += lenTagV2;
					size -= lenTagV2;
				}
				if (hasV1) {
					size = size - lenTagV1;
				}
	
				int next = begin; 
	
				// Copy data
				byte[] buf = new byte[blockSize];
				do {
					if (next + blockSize > begin + size) {
						buf = new byte[Math.abs(begin + size - next)];						
					}					
					
					is = source.openInputStream();
					is.skip(next);
					FileManager.readFully(is, buf);
					os.write(buf);
					totalBytes += buf.length;

					System.out.println("Total = " + Long.toString(totalBytes));
					next += blockSize;
					
					is.close();
					// max becomes the current file's audio length, so the bar refills for each
					// file.
					MP3Tools.progressScreen.max = size;
					MP3Tools.progressScreen.setProgress(totalBytes);
				} while (totalBytes != size && !isStopRequested);
				source.close();
				
				// Leaving here skips the remaining sources.
				if(isStopRequested) {
					break;
				}
			}		
			
			is.close();
			source.close();
			os.close();
			dest.close();
			System.gc();
			
			if(isStopRequested) {
				FileManager fileManager = new FileManager(outputPath);
				fileManager.delete();
			} else {
				MP3Tools.updateMainList("glue.mp3", 1);
			}
			
			MP3Tools.display.setCurrent(MP3Tools.mainList);
		} catch (Exception e) {
			System.out.println("" + e);
			// A file that can't be read ends the join as a stop does: no output, the list shown.
			new FileManager(outputPath).discard(new Object[] {is, source, os, dest});
		}
	}	
}
