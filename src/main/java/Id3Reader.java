/*
 * Reads and rewrites the title, artist and album in an MP3 file's ID3v1 and ID3v2 tags. The static
 * checks hasTagV1, hasTagV2 and readTagSize each open the file and close it again on their own.
 * readTagV1 and readTagV2 use these checks to fill the six public text fields, mapping single
 * bytes to Cyrillic chars. After the caller edits those fields, start runs run on a worker thread.
 * run writes a fresh ID3v2 tag, copies the audio between the old tags in blocks into a file named
 * after the source plus "x", appends an ID3v1 tag and then puts that file in place of the source.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Id3Reader implements Runnable {

	/**
	 * Created anew by each start call to run run.
	 */
	public Thread worker;
	public String filePath;
	/**
	 * Bytes copied per read in run; the last block is cut down to what is left.
	 */
	public int blockSize;
	/**
	 * Volatile so the worker sees a stop set from another thread; run checks it after each block,
	 * before writing the ID3v1 tag and before replacing the source file.
	 */
	public volatile boolean isStopRequested = false;

	/**
	 * Filled by readTagV1 and written out by run, which replaces each with its encodeText form, so
	 * after run they hold encoded text.
	 */
	public String v1Artist = "";
	public String v1Album = "";
	public String v1Title = "";

	/**
	 * Filled by readTagV2 from the TIT2, TPE1 and TALB frames; when the tag has a header but lacks
	 * one of these frames, that field keeps its old value.
	 */
	public String v2Artist = "";
	public String v2Album = "";
	public String v2Title = "";

	public Id3Reader() {
	}

	/**
	 * The six tag fields must already hold the wanted text, since run reads them on the worker
	 * thread.
	 */
	public final void start(String path, final int size) {
		filePath = path;
		blockSize = size;
		worker = new Thread(this, "tags");
		worker.start();
	}

	public final void stop() {
		isStopRequested = true;
	}

	/**
	 * Takes the last 128 bytes of the file and, when they begin with TAG, cuts title, artist and
	 * album from the 30-byte fields at offsets 3, 33 and 63. Each field is decoded on its own, so
	 * a failure empties just that field. Without a tag all three become empty, and a read error
	 * leaves them unchanged.
	 */
	public final void readTagV1(String fileName) {
		int span = 128;
		boolean hasV1 = hasTagV1(fileName);
		
		InputStream is = null;
		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open("file://" + fileName, 
					Connector.READ);
			is = fc.openInputStream();
			long startPos = fc.fileSize() - span;
			byte buf[] = new byte[span];
			// For a 5000-byte file startPos is 4872, so the buffer gets the final 128 bytes.
			is.skip(startPos);
			is.read(buf);
			is.close();
			fc.close();
			System.gc();

			if (hasV1) {
				try {
					v1Title = decodeText(new String(buf, 3, 30)).trim();
				} catch (Exception e) {
					v1Title = "";
				}
				try {
					v1Artist = decodeText(new String(buf, 33, 30)).trim();
				} catch (Exception e) {
					v1Artist = "";
				}
				try {
					v1Album = decodeText(new String(buf, 63, 30)).trim();
				} catch (Exception e) {
					v1Album = "";
				}
			} else {
				v1Artist = "";
				v1Album = "";
				v1Title = "";
			}

		} catch (Exception e) {
			System.out.println("" + e);
			FileManager.close(new Object[] {is, fc});
		}
	}

	/**
	 * Loads the whole ID3v2 tag, header included, and walks its frames from offset 10. Each frame
	 * has a 10-byte header with its size in bytes 4-7, then an encoding byte, so the text starts
	 * 11 bytes in and runs len - 1 bytes. The walk stops when a frame header no longer fits in the
	 * buffer or a frame has size zero.
	 */
	public final void readTagV2(String fileName) {
		boolean hasV2 = hasTagV2(fileName);
		int lenTagV2 = hasV2 ? readTagSize(fileName) : 0;

		InputStream is = null;
		FileConnection fc = null;

		try {
			int len, next;
			fc = (FileConnection) Connector.open("file://" + fileName, 
					Connector.READ);
			is = fc.openInputStream();
			byte[] buf = new byte[lenTagV2];
			FileManager.readFully(is, buf);
			is.close();
			fc.close();
			System.gc();

			if (hasV2) {
				next = 10;
				do {
					if (next + 10 > buf.length) {
						break;
					}
					// The frame size: bytes 4-7, big-endian.
					len = (buf[next + 4] & 0xFF) << 24 | (buf[next + 5] & 0xFF) << 16
							| (buf[next + 6] & 0xFF) << 8 | (buf[next + 7] & 0xFF);
					if ((new String(buf, next, 4)).equals("TIT2")) {
						try {
							v2Title = decodeText(new String(buf, next + 11,
									len - 1)).trim();
						} catch (Exception e) {
							v2Title = "";
						}
					}
					if ((new String(buf, next, 4)).equals("TPE1")) {
						try {
							v2Artist = decodeText(new String(buf, next + 11,
									len - 1)).trim();
						} catch (Exception e) {
							v2Artist = "";
						}
					}
					if ((new String(buf, next, 4)).equals("TALB")) {
						try {
							v2Album = decodeText(new String(buf, next + 11,
									len - 1)).trim();
						} catch (Exception e) {
							v2Album = "";
						}
					}
					// Example: a TIT2 frame at 10 with size 6 has its text at 21 to 25, and the
					// next frame starts at 26.
					next = next + 10 + len;
				} while (len != 0);
			} else {
				v2Artist = "";
				v2Album = "";
				v2Title = "";
			}

		} catch (Exception e) {
			System.out.println("" + e);
			FileManager.close(new Object[] {is, fc});
		}
	}

	/**
	 * Joins the low seven bits of header bytes 6 to 9 into the tag body size and adds 10 for the
	 * header itself; bytes 00 00 02 01 give 2*128 + 1 + 10 = 267. It does not check for ID3, so
	 * callers use it only after hasTagV2. The result is capped at the file size and is 0 when the
	 * file can't be opened or read.
	 */
	public static int readTagSize(String fileName) {
		int size = 0;
		InputStream is = null;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file://" + fileName, 
					Connector.READ);
			is = fc.openInputStream();
			byte buf[] = new byte[10];
			is.read(buf);
			
			// Fill integer size
			size = (buf[6] & 0x7F) * 0x200000 + (buf[7] & 0x7F) * 0x4000
					+ (buf[8] & 0x7F) * 0x80 + (buf[9] & 0x7F) + 10;
			long fileSize = fc.fileSize();
			if (size > fileSize) {
				size = (int) fileSize;
			}
			System.out.println("lenTags = " + size);

			is.close();
			fc.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("" + e);
			FileManager.close(new Object[] {is, fc});
		}
		return size;
	}

	/**
	 * True when the three bytes found 128 from the end read TAG.
	 */
	public static boolean hasTagV1(String fileName) {
		InputStream is = null;
		FileConnection fc = null;
		byte[] b = null;
		try {
			fc = (FileConnection) Connector.open("file://" + fileName, 
					Connector.READ);
			is = fc.openInputStream();
			long fSize = fc.fileSize();
			b = new byte[3];
			is.skip(fSize - 128);
			is.read(b);
			is.close();
			fc.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("" + e);
			FileManager.close(new Object[] {is, fc});
		}

		if ((new String(b)).equals("TAG")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the file starts with the three bytes ID3.
	 */
	public static boolean hasTagV2(String fileName) {
		InputStream is = null;
		FileConnection fc = null;
		byte[] b = null;
		try {
			fc = (FileConnection) Connector.open("file://" + fileName, 
					Connector.READ);
			is = fc.openInputStream();
			b = new byte[3];
			is.read(b);
			is.close();
			fc.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("" + e);
			FileManager.close(new Object[] {is, fc});
		}

		if ((new String(b)).equals("ID3")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the new file in this order: ID3v2 header, up to three text frames, a zero byte, the
	 * audio, then a 128-byte ID3v1 tag. When the source has an ID3v1 tag its bytes after the album
	 * field carry over; title, artist and album are cleared and refilled.
	 */
	public final void run() {
		boolean hasTagV2 = hasTagV2(filePath);
		boolean hasTagV1 = hasTagV1(filePath);
		int lenTags = readTagSize(filePath);

		InputStream is = null;
		OutputStream os = null;
		FileConnection dest = null;
		FileConnection source = null;

		String tempFilePath = filePath + "x";
		
		try {
			source = (FileConnection) Connector.open("file://" + filePath, 
					Connector.READ);
			
			dest = (FileConnection) Connector.open("file://" + tempFilePath, 
					Connector.READ_WRITE);
			// A temp file left from an earlier run is deleted so the copy starts empty.
			if (dest.exists()) {
				dest.delete();
			}
			dest.create();
			os = dest.openOutputStream();

			int fSize = (int) source.fileSize();

			// Audio data starts after the old ID3v2 tag
			int begin = 0;
			if (hasTagV2) {
				begin = lenTags;
			}

			// New ID3v2 tag
			v2Title = encodeText(v2Title);
			// Frame and tag sizes below come from these byte arrays, not from string lengths.
			byte[] titleV2Buf = v2Title.getBytes();
			v2Artist = encodeText(v2Artist);
			byte[] artistV2Buf = v2Artist.getBytes();
			v2Album = encodeText(v2Album);
			byte[] albumV2Buf = v2Album.getBytes();

			byte[] header = new byte[10];
			header[0] = 'I';
			header[1] = 'D';
			header[2] = '3';
			header[3] = 3;

			// Each present frame adds 11 bytes plus its text, and one closing zero byte follows.
			// Example: a 5-byte title alone gives 12 + 5 = 17.
			int tagSize = 1;
			if (titleV2Buf.length != 0) {
				tagSize = 12 + titleV2Buf.length;
			}
			if (artistV2Buf.length != 0) {
				tagSize = tagSize + 11 + artistV2Buf.length;
			}
			if (albumV2Buf.length != 0) {
				tagSize = tagSize + 11 + albumV2Buf.length;
			}
			// Tag size as a synchsafe integer (7 bits per byte)
			header[8] = (byte) (tagSize / 128);
			header[9] = (byte) (tagSize % 128);
			os.write(header);

			// Frame header (id, size, flags) followed by the text encoding byte
			byte[] frameHeader = new byte[11];
			// Bytes 4-5 and 8-10 of frameHeader are never set, so they stay zero, and so does the
			// encoding byte.
			if (titleV2Buf.length != 0) {
				for (int i = 0; i < "TIT2".getBytes().length; i++) {
					frameHeader[i] = "TIT2".getBytes()[i];
				}
				// Counts the encoding byte too; only the id and the size change between frames.
				frameHeader[6] = (byte) ((titleV2Buf.length + 1) >> 8);
				// A 5-byte title gives size 6, written as byte 6 = 0 and byte 7 = 6.
				frameHeader[7] = (byte) (titleV2Buf.length + 1);
				os.write(frameHeader);
				os.write(titleV2Buf);
			}
			if (artistV2Buf.length != 0) {
				for (int i = 0; i < "TPE1".getBytes().length; i++) {
					frameHeader[i] = "TPE1".getBytes()[i];
				}
				frameHeader[6] = (byte) ((artistV2Buf.length + 1) >> 8);
				frameHeader[7] = (byte) (artistV2Buf.length + 1);
				os.write(frameHeader);
				os.write(artistV2Buf);
			}
			if (albumV2Buf.length != 0) {
				for (int i = 0; i < "TALB".getBytes().length; i++) {
					frameHeader[i] = "TALB".getBytes()[i];
				}
				frameHeader[6] = (byte) ((albumV2Buf.length + 1) >> 8);
				frameHeader[7] = (byte) (albumV2Buf.length + 1);
				os.write(frameHeader);
				os.write(albumV2Buf);
			}
			// The closing zero byte that the tagSize start value of 1 counts.
			os.write(0);

			int totalBytes = 0;
			int next = begin;
			
			// data from source file -> temp file
			byte[] buf = new byte[blockSize];
			
			// ID3v1 tag from source file
			byte[] tagV1Buf = new byte[128];
			
			// After the two subtractions below, size is the audio length: file size, less 128 for
			// an ID3v1 tag, less the old ID3v2 tag.
			int size = fSize; 
			if(hasTagV1) {
				size = fSize - 128;
				
				is = source.openInputStream();
				// The old ID3v1 tag is kept in tagV1Buf so its bytes past the album field are
				// written back.
				is.skip(size);
				is.read(tagV1Buf);
				is.close();
			}
			// Only the audio data between the tags is copied
			size -= begin;
			do {

				// The last block shrinks to what remains. With begin 100, size 10000 and blockSize
				// 4096, reads start at 100, 4196 and 8292, and the last one takes 1808 bytes.
				// totalBytes then reaches 10000, which ends the loop.
				if (next + blockSize > begin + size) {
					buf = new byte[Math.abs(begin + size - next)];
				}

				is = source.openInputStream();
				// The stream is reopened for each block and skipped to next, so none stays open
				// between blocks.
				is.skip(next);
				FileManager.readFully(is, buf);
				os.write(buf);
				
				totalBytes += buf.length;

				System.out.println("Total " + Integer.toString(totalBytes));
				next = next + blockSize;
				is.close();
				MP3Tools.progressScreen.label = "Asignando...";
				MP3Tools.progressScreen.setProgress(totalBytes);
			} while (totalBytes != size && !isStopRequested);

			// Write tag
			v1Title = encodeText(v1Title);
			byte[] titleBuf = v1Title.getBytes();
			v1Artist = encodeText(v1Artist);
			byte[] artistBuf = v1Artist.getBytes();
			v1Album = encodeText(v1Album);
			byte[] albumBuf = v1Album.getBytes();

			for (int i = 0; i < "TAG".getBytes().length; i++) {
				tagV1Buf[i] = "TAG".getBytes()[i];
			}

			// Clear the old title, artist and album fields
			for (int i = 3; i < 93; i++) {
				tagV1Buf[i] = 0;
			}

			// Each field holds at most 30 bytes.
			for (int i = 0; i < titleBuf.length && i < 30; i++) {
				tagV1Buf[i + 3] = titleBuf[i];
			}

			for (int i = 0; i < artistBuf.length && i < 30; i++) {
				tagV1Buf[i + 33] = artistBuf[i];
			}

			for (int i = 0; i < albumBuf.length && i < 30; i++) {
				tagV1Buf[i + 63] = albumBuf[i];
			}
			
			// A stopped copy gets no tag, and its temp file is deleted below.
			if(!isStopRequested) {
				os.write(tagV1Buf);
			}

			is.close();
			source.close();
			os.close();
			dest.close();
			System.gc();
			
			// Delete source and rename new file to source name
			if(!isStopRequested){
				FileManager fileManager = new FileManager(filePath);
				fileManager.delete();
				fileManager = new FileManager(tempFilePath);
				fileManager.rename(filePath);
			} else {
				FileManager fileManager = new FileManager(tempFilePath);
				fileManager.delete();
			}
			MP3Tools.display.setCurrent(MP3Tools.mainList);

		} catch (Exception e) {
			System.out.println("" + e);
			// A failed rewrite leaves the file as it was: the temp copy goes, the list is shown.
			new FileManager(tempFilePath).discard(new Object[] {is, source, os, dest});
		}
	}

	/**
	 * Negative bytes are shifted into 0-255. Tab, CR and LF are kept and other control bytes
	 * become a space. ASCII stays as it is, and eight listed codes map to single letters.
	 * 0xC0-0xFF map by offset onto U+0410-U+044F, and the rest of 0x80-0xBF becomes a space.
	 * Example: byte -64 is 0xC0, which gives U+0410.
	 */
	private static char decodeCp1251(int oldc) {
		char c;

		if (oldc < 0) {
			oldc += 256;
		}

		c = (char) (oldc);

		if (c == '\n')
			return c;
		if (c == '\r')
			return c;
		if (c == '\t')
			return c;
		if (c < 0x20)
			return 0x20;
		if (c < 0x80)
			return c;

		if (oldc == 0xA8)
			return '\u0401';
		if (oldc == 0xB8)
			return '\u0451';
		if (oldc == 0xB3)
			return '\u0456';
		if (oldc == 0xB2)
			return '\u0406';
		if (oldc == 0xBF)
			return '\u0457';
		if (oldc == 0xAF)
			return '\u0407';
		if (oldc == 0xBA)
			return '\u0454';
		if (oldc == 0xAA)
			return '\u0404';

		if (oldc < 0xC0) {
			return 0x20;
		}
		if (oldc > 0xFF) {
			return 0x20;
		}

		oldc = oldc + (0x0410 - 0xC0);
		return (char) oldc;
	}

	/**
	 * Reverses decodeCp1251 for the same chars; any other char above 0x7F gives 0x20. Example:
	 * U+0410 minus 0x350 gives 0xC0.
	 */
	private static int encodeCp1251(char oldc) {
		if (oldc == '\n')
			return oldc;
		if (oldc == '\r')
			return oldc;
		if (oldc == '\t')
			return oldc;
		if (oldc < 0x20)
			return 0x20;
		if (oldc < 0x80)
			return oldc;

		if (oldc == '\u0401')
			return 0xA8;
		if (oldc == '\u0451')
			return 0xB8;
		if (oldc == '\u0456')
			return 0xB3;
		if (oldc == '\u0406')
			return 0xB2;
		if (oldc == '\u0457')
			return 0xBF;
		if (oldc == '\u0407')
			return 0xAF;
		if (oldc == '\u0454')
			return 0xBA;
		if (oldc == '\u0404')
			return 0xAA;

		if (oldc < 0x0410) {
			return 0x20;
		}
		if (oldc > 0x044F) {
			return 0x20;
		}

		oldc = (char) (oldc - (0x0410 - 0xC0));
		return oldc;
	}

	/**
	 * getBytes uses the platform default encoding, and each resulting byte goes through
	 * decodeCp1251; any failure yields an empty string.
	 */
	private static String decodeText(String str) {
		String s = "";
		try {
			byte b[] = str.getBytes();
			for (int i = 0; i < b.length; i++) {
				s = s + String.valueOf(decodeCp1251(b[i]));
			}

		} catch (Exception e) {
			s = "";
		}
		return s;
	} 	

	/**
	 * Each char goes through encodeCp1251 and is stored back as a char of value 0-255.
	 */
	private static String encodeText(String str) {
		String s = "";
		try {
			char[] b = str.toCharArray();
			for (int i = 0; i < b.length; i++) {
				s = s + String.valueOf((char) encodeCp1251(b[i]));
			}
		} catch (Exception e) {
			s = "";
		}
		return s;
	}	

}
