package com.belraria.novacom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One command's stream to the device: what is written goes to the command's input, what is read
 * is its output. The command's return code follows once both sides are closed.
 */
public interface INovacomStream {

	void write(byte[] b) throws IOException;

	void write(byte[] b, int off, int len) throws IOException;

	void write(int b) throws IOException;

	long write(InputStream stream) throws IOException;

	long write(File file) throws IOException;

	int read() throws IOException;

	int read(byte[] b) throws IOException;

	int read(byte[] b, int minBytesToRead) throws IOException;

	String readLine() throws IOException;

	void flush() throws IOException;

	void closeOutput() throws IOException;

	void closeInput() throws IOException;

	void close() throws IOException;

	int waitForReturnCode() throws IOException;

	void sendSignal(int signal) throws IOException;

	void sendResize(int cols, int rows) throws IOException;
}
