package standin;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.Novacom;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a fresh stand-in (daemon and device, on 127.0.0.1:6968) with an empty device folder for
 * each test, and stops it after.
 */
public abstract class StandInTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected NovacomStandIn standIn;

	/** Starts the stand-in with the options of its command line (see NovacomStandIn.fromOptions). */
	protected NovacomStandIn startStandIn(String... options) throws IOException {
		standIn = NovacomStandIn.fromOptions(new File(folder.getRoot(), "device"), options);
		standIn.start();
		return standIn;
	}

	protected INovacomDevice connect() throws Exception {
		return Novacom.getController().connectDefaultDevice();
	}

	/** The device folder's file at a device path. */
	protected File deviceFile(String path) {
		return standIn.file(path);
	}

	protected void unplugDevice() {
		standIn.unplug();
	}

	@After
	public void stopStandIn() {
		if (standIn != null) {
			standIn.stop();
		}
	}
}
