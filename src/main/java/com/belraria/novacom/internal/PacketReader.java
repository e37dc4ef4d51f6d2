package com.belraria.novacom.internal;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the packets that PacketWriter frames. The data of the data packets is read as one byte
 * stream; the out-of-band packets met on the way are kept.
 */
public class PacketReader {

	private final DataInputStream inputStream;
	private final Vector<OOBPacket> oobPackets = new Vector<OOBPacket>();
	/** Data bytes of the current packet not read yet. */
	private int remaining = 0;
	private boolean ended = false;

	public PacketReader(InputStream inputStream) {
		this.inputStream = new DataInputStream(inputStream);
	}

	/**
	 * Skips what is left of the current packet and reads the next one's header (and an
	 * out-of-band packet whole). Returns the packet's kind, or -1 once the stream has ended.
	 */
	public int readPacket() throws IOException {
		if (ended) {
			return -1;
		}
		try {
			inputStream.skipBytes(remaining);
			remaining = 0;
			int kind = inputStream.readInt();
			int length = inputStream.readInt();
			if (kind == PacketWriter.OUT_OF_BAND) {
				int type = inputStream.readInt();
				int payload = inputStream.readInt();
				int payload2 = inputStream.readInt();
				inputStream.skipBytes(length - 12);
				oobPackets.add(new OOBPacket(type, payload, payload2));
			} else {
				remaining = length;
			}
			return kind;
		} catch (EOFException e) {
			ended = true;
			remaining = 0;
			return -1;
		}
	}

	public int read() throws IOException {
		while (remaining == 0) {
			if (readPacket() < 0) {
				return -1;
			}
		}
		int c = inputStream.read();
		if (c == -1) {
			ended = true;
			remaining = 0;
			return -1;
		}
		remaining--;
		return c;
	}

	/**
	 * Fills b unless the stream ends first; returns the count, or -1 when it had ended already.
	 */
	public int read(byte[] b) throws IOException {
		int count = 0;
		while (count < b.length) {
			if (remaining == 0) {
				if (readPacket() < 0) {
					break;
				}
				continue;
			}
			int n = inputStream.read(b, count, Math.min(remaining, b.length - count));
			if (n == -1) {
				ended = true;
				remaining = 0;
				break;
			}
			remaining -= n;
			count += n;
		}
		if (count == 0 && b.length > 0) {
			return -1;
		}
		return count;
	}

	public boolean atPacketStart() {
		return remaining == 0;
	}

	public Vector<OOBPacket> getOOBPackets() {
		return oobPackets;
	}
}
