package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Asks the modem of a device what it is. PmModemInfo prints lines like "$MODEM MODEL=CDMA"; the
 * model is the modem type the builds name their firmware by.
 */
public class ModemUtilities {
    private static final String MODEM_INFO = "/usr/bin/PmModemInfo";
    private static final String MODEM_MODEL = "$MODEM MODEL=";

    private final INovacomDevice device;
    private String modemType = null;

    public ModemUtilities(INovacomDevice device) throws IOException, NovacomException {
        this.device = device;
        readModemType();
    }

    private void readModemType() throws IOException, NovacomException {
        INovacomStream stream = device.runProgram(MODEM_INFO, new String[] {"-e"});
        String line = stream.readLine();
        while (line.length() > 0) {
            if (line.startsWith(MODEM_MODEL)) {
                modemType = StringUtilities.trim(line.substring(MODEM_MODEL.length()));
            }
            line = stream.readLine();
        }
        stream.close();
        LoggerUtils.getInstance().getLogger("ModemUtilities").info("modem type is " + modemType);
    }

    /**
     * @return the modem type, e.g. "CDMA" or "UMTS"; null when the modem did not say
     */
    public String getModemType() {
        return modemType;
    }
}
