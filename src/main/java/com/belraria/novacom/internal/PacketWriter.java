package com.belraria.novacom.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Frames what is written into packets. Each packet is a header of two big-endian ints, its kind
 * (DATA or OUT_OF_BAND) and its payload length, then the payload. An out-of-band payload is three
 * ints: the message type and its two values.
 */
public class PacketWriter {

	public static final int DATA = 0;
	public static final int OUT_OF_BAND = 1;
	static final int HEADER_SIZE = 8;

	private final OutputStream outputStream;

	public PacketWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b });
	}

	public void write(byte[] b) throws IOException {
		ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + b.length);
		packet.putInt(DATA).putInt(b.length).put(b);
		send(packet);
	}

	public void writeOutOfBand(OOBPacket oob) throws IOException {
		ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + 12);
		packet.putInt(OUT_OF_BAND).putInt(12);
		packet.putInt(oob.messageType).putInt(oob.payload).putInt(oob.payload2);
		send(packet);
	}

	private synchronized void send(ByteBuffer packet) throws IOException {
		outputStream.write(packet.array());
		outputStream.flush();
	}
}
