package com.belraria.novacom.internal;

/**
 * An out-of-band packet: a control message that travels beside a command's data. Its type says
 * what it is: a closed file number, a signal, a terminal resize, or the command's return code.
 */
public class OOBPacket {

	public static final int CLOSE_FILENO = 1;
	public static final int RETURN_CODE = 2;
	public static final int SIGNAL = 3;
	public static final int RESIZE = 4;

	final int messageType;
	final int payload;
	final int payload2;

	public OOBPacket(int messageType, int payload, int payload2) {
		this.messageType = messageType;
		this.payload = payload;
		this.payload2 = payload2;
	}

	public static OOBPacket closeFilenoHeader(int fileno) {
		return new OOBPacket(CLOSE_FILENO, fileno, 0);
	}

	public static OOBPacket sendSignal(int signal) {
		return new OOBPacket(SIGNAL, signal, 0);
	}

	public static OOBPacket sendResize(int cols, int rows) {
		return new OOBPacket(RESIZE, cols, rows);
	}

	public int getMessageType() {
		return messageType;
	}

	public int getMessagePayload() {
		return payload;
	}
}
