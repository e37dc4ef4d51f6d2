/*
 * Stand-in: a program on the stand-in device (see NovacomStandIn). Not product code.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A device program the stand-in answers with code rather than from the profile.
 */
public interface Program {

	/**
	 * Runs the program: in is what the host sends to its input (it ends when the host closes its
	 * output), out goes back to the host.
	 *
	 * @return the exit code, or NO_RETURN_CODE when the device drops the connection instead
	 */
	int run(NovacomStandIn device, String[] args, InputStream in, OutputStream out) throws IOException;

	int NO_RETURN_CODE = Integer.MIN_VALUE;
}
