package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tokens of a device. "/sbin/tokens --list" prints one token a line in the form
 * OFFSET NAME = 'VALUE' (LENGTH), e.g. 0x0000 DMCARRIER = 'ROW' (3); the value is the fourth word,
 * as FlasherThread reads it.
 */
public class TokenReader {
    private static final String TOKENS = "/sbin/tokens";

    private final HashMap<String, String> tokens = new HashMap<String, String>();

    public TokenReader(INovacomDevice device) throws IOException, NovacomException {
        INovacomStream stream = device.runProgram(TOKENS, new String[] {"--list"});
        String line = stream.readLine();
        while (line.length() > 0) {
            String[] fields = StringUtilities.trim(line).replaceAll("['\"]", "").split(" ");
            if (fields.length > 3 && fields[2].equals("=")) {
                tokens.put(fields[1], fields[3]);
            }
            line = stream.readLine();
        }
        stream.close();
    }

    public boolean isTokenPresent(String name) {
        return tokens.containsKey(name);
    }

    /**
     * @return the token's value, or null when the device has no such token
     */
    public String getTokenValue(String name) {
        return tokens.get(name);
    }
}
