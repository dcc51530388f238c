/*
 * Reads the first MPEG audio frame header after any ID3v2 tag and keeps its bitrate, version,
 * layer and channel mode. parseHeader must run first: the three name getters index fixed arrays
 * with the two-bit codes it stores, and bitrate holds kbit/s.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Mp3Info {
	
	public int bitrate = 0;
	private int version;
	private int layer;	
	private int channelMode = 0; 
	
	public Mp3Info(){	
	}
	
	/** 
	 * Bitrates in bit/s, indexed by [bitrate index][version/layer column].
	 *
	 * Bitrate index: bits 12-15 of the frame header (0000 - 1111).
	 *
	 * Columns:
	 *  0 - MPEG v1 Layer I
	 *  1 - MPEG v1 Layer II
	 *  2 - MPEG v1 Layer III
	 *  3 - MPEG v2/v2.5 Layer I
	 *  4 - MPEG v2/v2.5 Layer II and III
	 */
	private static int[][] bitrateTable =
	    {
	        {
	        0, 0, 0, 0, 0
	        }, // 0000
	        {
	            32000, 32000, 32000, 32000, 8000
	        }, // 0001
	        {
	            64000, 48000, 40000, 48000, 16000
	        }, // 0010
	        {
	            96000, 56000, 48000, 56000, 24000
	        }, // 0011
	        {
	            128000, 64000, 56000, 64000, 32000
	        }, // 0100
	        {
	            160000, 80000, 64000, 80000, 40000
	        }, // 0101
	        {
	            192000, 96000, 80000, 96000, 48000
	        }, // 0110
	        {
	            224000, 112000, 96000, 112000, 56000
	        }, // 0111
	        {
	            256000, 128000, 112000, 128000, 64000
	        }, // 1000
	        {
	            288000, 160000, 128000, 144000, 80000
	        }, // 1001
	        {
	            320000, 192000, 160000, 160000, 96000
	        }, // 1010
	        {
	            352000, 224000, 192000, 176000, 112000
	        }, // 1011
	        {
	            384000, 256000, 224000, 192000, 128000
	        }, // 1100
	        {
	            416000, 320000, 256000, 224000, 144000
	        }, // 1101
	        {
	            448000, 384000, 320000, 256000, 160000
	        }, // 1110
	        {
	            -1, -1, -1, -1, -1
	        }  // 1111
	    };

	// MPEG audio versions	
	private static String[] versionNames =
	    {	        
	        "MPEG v2.5", "Unknown", "MPEG v2", "MPEG v1"        
	    };
	
	// Layer names
	private static String[] layerNames =
	    {
	        "Unknown", "Layer III", "Layer II", "Layer I"
	    };

	// Channel modes
	private static String[] channelModeNames =
	    {
	        "Stereo", "Joint stereo", "Dual channel", "Mono"
	    };
		

	public final void parseHeader(String filePath) {	
		long next = 0;
		boolean hasV2 = false;

		hasV2  = Id3Reader.hasTagV2(filePath);
		if (hasV2) {
			// The frame header is taken to start right after the ID3v2 tag, or at offset 0 without
			// one.
			next = Id3Reader.readTagSize(filePath);
		}
		
		InputStream is = null;
		FileConnection fc = null;
		try {			
			fc = (FileConnection) Connector.open("file://" + filePath, 
					Connector.READ);
			is = fc.openInputStream();
			
			// First four bytes of the frame header
			byte[] buf = new byte[4];
			is.skip(next);
			is.read(buf);
			is.close();
			fc.close();
			System.gc();
			
			int layerCode = (buf[1] >> 1) & 3;
			int column = (buf[1] >> 3) & 3;
			switch (column) {
			case 0:
			case 2:
				switch (layerCode) {
				case 1:
				case 2:
					column = 4;
					break;
				case 3:
					column = 3;
					break;
				}
				break;
			case 3:
				switch (layerCode) {
				case 1:
					column = 2;
					break;
				case 2:
					column = 1;
					break;
				case 3:
					column = 0;
					break;
				}
				break;
			}

			// Example: byte 1 = 0xFB gives version 3, layer code 1 and column 2, and byte 2 = 0x90
			// gives index 9, so bitrate is 128. The masks drop the sign bits that a shifted
			// negative byte brings in.
			int index = (buf[2] >> 4) & 15;
			// Index 15 holds -1, which integer division turns into 0.
			bitrate = bitrateTable[index][column] / 1000;			
			
			version = (buf[1] >> 3) & 3;
			layer = (buf[1] >> 1) & 3;					
			// The top two bits of byte 3: 0 is Stereo, up to 3 for Mono.
			channelMode = (buf[3] >> 6) & 3;
		} catch (Exception e) {
			System.out.println("" + e);
			FileManager.close(new Object[] {is, fc});
		}
	}	
	
	public final String getVersionName(){
		return versionNames[version];
	}
		
	public final String getLayerName(){
		return layerNames[layer];
	}	
	
	public final String getChannelModeName(){
		return channelModeNames[channelMode];
	}
}
