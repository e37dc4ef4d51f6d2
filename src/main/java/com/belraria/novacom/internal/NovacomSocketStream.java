/*
 * Wraps one socket as a novacom stream in one of two modes. In packet mode, the default, reads and
 * writes go through PacketReader and PacketWriter, and closes, signals and resizes are sent as
 * out-of-band packets. In raw mode the socket's own streams are used; the close calls then do
 * nothing and signal and resize throw. Each read and write primitive rethrows a broken-pipe
 * SocketException with the command label. waitForReturnCode drains packets and takes the return
 * code from the collected out-of-band ones.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NovacomSocketStream extends NovacomBaseStream implements
		INovacomStream {

	
	private final Socket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final PacketReader packetReader;
	private final PacketWriter packetWriter;
	private boolean packetMode;
	private boolean outputClosed;
	private boolean inputClosed;
	/**
	 * Label used only in log lines and exception messages: the scheme from issueCommand, or a
	 * fixed name for the device list.
	 */
	private final String cmdUsedForStream;
	private final Logger logger = Logger.getLogger("com.belraria.novacom");
	
	NovacomSocketStream(Socket socket, String cmdUsedForStream)
										throws java.io.IOException{
		this.socket = socket;
		inputStream = this.socket.getInputStream();
		outputStream = this.socket.getOutputStream();

		packetReader = new PacketReader(inputStream);

		packetWriter = new PacketWriter(outputStream);
		
		// Packet mode is on by default; the device-list query switches it off before reading.
		packetMode = true;
		outputClosed = false;
		inputClosed = false;
		this.cmdUsedForStream = cmdUsedForStream;
	}
	
	public void closeOutput() throws IOException {
		// Sends a close for descriptor 0 at most once, and only in packet mode. A failed write is
		// logged, and the stream still counts as closed.
		if ((packetMode == true) && (outputClosed == false)) {
			try {
				packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(0));
			} catch (IOException e){
				logger.warning("Handled Exception Cmd: " + cmdUsedForStream + "\n" +e);
			}
			outputClosed = true;
		}
	}
	
	public void closeInput() throws IOException {
		if ((packetMode == true) && (inputClosed == false)) {
			try {
				// Closes descriptors 1 and 2 together, under the same once-only rule as
				// closeOutput.
				packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(1));
				packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(2));
			} catch (IOException e){
				logger.warning("Handled Exception Cmd: " + cmdUsedForStream + "\n" +e);
			}
			inputClosed = true;
		}
		
	}
	
	public void close() throws IOException {
		socket.close();
		
	}
	
	public int waitForReturnCode() throws IOException {
		
		
		// Reads packets until the reader returns a negative kind or throws, so out-of-band packets
		// up to the end of the stream are collected first.
		while(true) {
			int kind;
			try {
				kind = packetReader.readPacket();
			} catch (Exception e){
				logger.warning("Handled Exception Cmd: " + cmdUsedForStream + "\n" +e);
				kind = -1;
			}
			
			if (kind < 0) {
				break;
			}
		}
		
		Vector<OOBPacket> oobPackets = packetReader.getOOBPackets();
		
		// Look for the return code message among the out of band packets
		Iterator<OOBPacket> itr = oobPackets.iterator();
		// The first RETURN_CODE packet wins; with none, an IOException is logged and thrown.
		while(itr.hasNext()) {
			OOBPacket oob = itr.next();
			if (oob.getMessageType() == OOBPacket.RETURN_CODE) {
					return oob.getMessagePayload();
			}
		}
		
		IOException e = new IOException("No return code found in stream from " + cmdUsedForStream);
		logger.warning("Throwing Exception Cmd: " + cmdUsedForStream + "\n" +e);
		throw e;
	}
	public void flush() throws IOException {
		outputStream.flush();
	}
	
	public int read() throws IOException {
		try {
			if (isPacketMode() == true) {
				return packetReader.read();
			} else {
				return inputStream.read();
			}
		} catch(SocketException e) {
			logger.warning("SocketException Cmd: " + cmdUsedForStream + ", Msg: " + e.getMessage());
			// Only a broken-pipe error is rewrapped, with the command label and the original stack
			// trace; other SocketExceptions pass through unchanged.
			if (e.getMessage().startsWith("Broken pipe")) {
				SocketException e2 = new SocketException("Broken pipe from " + cmdUsedForStream);
				e2.setStackTrace(e.getStackTrace());
				throw e2;				
			}
			throw e;
		}
	}
	
	public int read(byte[] b,int minBytesToRead) throws IOException {
		int i;
		
		// Returns -1 for a null array, but 0 when the stream ends before the first byte.
		if (b==null) return -1;
		
		for(i=0;i<b.length;i++) {
			// Once minBytesToRead bytes are in, reading stops where the next read might block.
			// With min 2 in raw mode, exactly 2 bytes are read. In packet mode, reading goes on
			// until the reader is back at a packet start or the array is full.
			if ((i >= minBytesToRead) && (readMightBlock())) break;
			int val = read();
			if (val == -1) break;
			b[i] = (byte) val;
		}
		return i;
	}
	
	public int read(byte[] b) throws java.io.IOException {

		try {
			if (isPacketMode() == true) {
				return packetReader.read(b);
			} else {
				return inputStream.read(b);
			}
		} catch(SocketException e) {
			logger.warning("SocketException Cmd: " + cmdUsedForStream);
			if (e.getMessage().startsWith("Broken pipe")) {
				SocketException e2 = new SocketException("Broken pipe from " + cmdUsedForStream);
				e2.setStackTrace(e.getStackTrace());
				throw e2;				
			}
			throw e;
		}
	}	

	public void write(int b) throws IOException {

		try {
			if (packetMode == true) {
				packetWriter.write(b);
			} else {
				outputStream.write(b);
			}
		} catch(SocketException e) {
			logger.warning("SocketException Cmd: " + cmdUsedForStream);
			if (e.getMessage().startsWith("Broken pipe")) {
				SocketException e2 = new SocketException("Broken pipe from " + cmdUsedForStream);
				e2.setStackTrace(e.getStackTrace());
				throw e2;				
			}
			throw e;			
		}		
	}
	
	public void write(byte[] b) throws IOException {
		
		try {
			if (packetMode == true) {
				packetWriter.write(b);
			} else {
				outputStream.write(b);
			}
		} catch(SocketException e) {
			logger.warning("SocketException Cmd: " + cmdUsedForStream);
			if (e.getMessage().startsWith("Broken pipe")) {
				SocketException e2 = new SocketException("Broken pipe from " + cmdUsedForStream);
				e2.setStackTrace(e.getStackTrace());
				throw e2;				
			}
			throw e;
		}		
		
	}

	public void setPacketMode(boolean enabled) {
		packetMode = enabled;
	}

	public boolean isPacketMode() {
		return packetMode;
	}
	
	/**
	 * In raw mode any read might block. In packet mode, only a read that would begin a new packet
	 * counts as blocking.
	 */
	public boolean readMightBlock() {
		return (packetMode == false) || (packetReader.atPacketStart());
	}
	
	public void sendSignal(int signal) throws IOException {
		// Signals need out-of-band packets, so raw mode throws an IOException with no message.
		if (packetMode == false) {
			throw new IOException();
		}
	
		try {
			packetWriter.writeOutOfBand(OOBPacket.sendSignal(signal));
		} catch (java.net.SocketException e) {
			// A SocketException from the write is logged and dropped, so the caller sees no error.
			logger.log(Level.WARNING, "Exception Returned from Out of Band Write.  Could be pipe closed too quickly", e);
		}

	}

	public void sendResize(int cols, int rows) throws IOException {
		if (packetMode == false) {
			// Same mode rule and error handling as sendSignal.
			throw new IOException();
		}
		try {
			packetWriter.writeOutOfBand(OOBPacket.sendResize(cols, rows));
		} catch (java.net.SocketException e) {
			logger.log(Level.WARNING, "Exception Returned from Out of Band Write.  Could be pipe closed too quickly", e);
		}
	}
}
