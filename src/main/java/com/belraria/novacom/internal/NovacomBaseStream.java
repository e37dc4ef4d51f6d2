/*
 * Abstract stream base. It builds line reading, offset writes and copying from an InputStream or
 * File on top of the single-byte and array read and write methods a subclass supplies.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class NovacomBaseStream implements INovacomStream {

	public abstract void write(byte[] b) throws IOException;

	public void write(byte[] b, int off, int len) throws IOException {
		// Only a slice needs a copy: with off 2 and len 3, bytes 2 to 4 go into a new 3-byte array
		// before write.
		if (off==0 && len==b.length) {
			write(b);
		}else {			
			byte shortb[] = new byte[len];
			System.arraycopy(b,off,shortb,0,len);
			write(shortb);
		}
	}

	public abstract void write(int b) throws IOException;

	public abstract int read(byte[] b) throws IOException;


	public abstract int read(byte[] b, int minBytesToRead) throws IOException;

	public abstract int read() throws IOException;

	public String readLine() throws IOException {
		StringBuffer buffer = new StringBuffer();
		int c;
		
		// Reads until a newline byte or end of stream. The newline is kept, so an empty result
		// means the stream ended before any byte.
		while(((c = read())!=0x0a) && (c!=-1))
		{
			buffer.append((char)c);
		}
		if (c!=-1) {
			buffer.append((char)c);
		}
		return buffer.toString();
	}

	public long write(InputStream stream) throws IOException {
		// Reads in 16 KiB chunks from a 1 MiB buffered wrapper until the end of the stream, however
		// short a read is, and returns the number of bytes written.
		BufferedInputStream buffstream = new BufferedInputStream(stream,1024 * 1024);
		int count;
		long total=0;

		
		byte[] buffer = new byte[16*1024];

		do {
			count = buffstream.read(buffer);
			// End of stream reached
            if (count == -1) {
                return total;
            }
			write(buffer,0,count);
			total += count;
		} while (count > 0);
		return total;
	}
	
	public long write(File file) throws IOException {
		// Opens and closes the file around the copy and returns the byte count.
		FileInputStream stream = new FileInputStream(file);
		long total = write(stream);
		stream.close();
		return total;
	}
	
}
