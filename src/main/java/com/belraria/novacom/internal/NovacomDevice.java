/*
 * Represents one device reached through a novacom host. Every command opens a new socket to the
 * device's port, writes one text line of verb, scheme and arguments, and reads a one-line reply.
 * On "ok" the socket is handed to the caller as a NovacomSocketStream. Login, logout and token
 * commands go instead to the control port, and only when the device info carries a session id.
 * Their credential is hashNPS, derived from hashNP, and both are kept on the object.
 * waitForDeviceToAppear swaps in new device info when the device reconnects on another port and
 * recomputes hashNPS for the new session.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NovacomDevice implements INovacomDevice
{

    private static final String ENCODING = "US-ASCII";
    private final String host;
    /**
     * Lowercase hex SHA-1 of the lowercased UID followed by the password; set only by a full-cycle
     * calcHash and kept across reconnects.
     */
    private String hashNP;
    /**
     * Lowercase hex SHA-1 of hashNP followed by the current session id; this is the value sent
     * with login, add and remove.
     */
    private String hashNPS;
    private enum hashCalcType { HASHCALC_FULLCYCLE, HASHCALC_REUSENP };

    /**
     * Replaced by waitForDeviceToAppear when the device shows up again under a new port.
     */
    NovaDeviceInfo devInfo;

    NovacomDevice(String host, NovaDeviceInfo devInfo)
    {
        this.host = host;
        this.devInfo = devInfo;
    }

    public void close()
    {
        // Nothing to release here.
    }

    public String getHost()
    {
        return this.host;
    }

    public int getPort()
    {
        return devInfo.getPort();
    }

    public NovaDeviceInfo getDeviceInfo()
    {
        return devInfo;
    }

    /**
     * Reads one byte at a time until a newline, which is kept in the result, or until 256 bytes
     * have been read. End of stream before either throws error -2. The bytes are decoded with the
     * platform default charset.
     */
    private String socketReadLine(Socket socket) throws IOException, NovacomException
    {
        InputStream input = socket.getInputStream();
        byte[] reply = new byte[256];
        int c, length = 0;
        while (length < reply.length)
        {
            c = input.read();
            if (c == -1)
            {
                throw new NovacomException(-2, "No data to read from socket");
            }
            reply[length] = (byte) c;
            length++;
            if (c == '\n')
            {
                break;
            }
        }
        return new String(reply, 0, length);
    }

    /**
     * An "ok" reply gives true and "err" gives false. "req:auth" throws -13 and any other reply
     * throws -71; only the start of the line is compared.
     */
    private boolean handleReply(Socket socket) throws IOException, NovacomException
    {
        String strReply = socketReadLine(socket);
        if (strReply.startsWith("ok"))
        {
            return true;
        }
        else if (strReply.startsWith("err"))
        {
            return false;
        }
        else if (strReply.startsWith("req:auth"))
        {
            throw new NovacomException(-13, "Access denied");
        }
        throw new NovacomException(-71, "Unsupported reply: " + strReply);
    }

    private String prepareCommand(String verb, String scheme, String[] args)
    {
        StringBuilder cmd = new StringBuilder(verb);
        cmd.append(" ");
        cmd.append(scheme);
        for (int i = 0; args != null && i < args.length; i++)
        {
            cmd.append(" ");
            cmd.append(args[i]);
        }
        cmd.append("\n");

        return cmd.toString();
    }

    /**
     * If opening or writing fails, the socket is closed. The error becomes -107 when the
     * controller no longer lists this device on this port; otherwise the original IOException is
     * rethrown. The isConnected check can itself throw.
     */
    private Socket sendCommand(int port, String cmd) throws NovacomException, IOException
    {
        Socket socket = null;

        try
        {
            socket = new Socket(host, port);
            OutputStream output = socket.getOutputStream();
            output.write(cmd.getBytes(ENCODING));
        }
        catch (IOException e)
        {
            if (socket != null)
            {
                socket.close();
                socket = null;
            }

            if (!this.isConnected())
            {
                NovacomException wrapped = new NovacomException(-107,
                        "Device has been disconnected. Command: " + cmd.replaceAll("\n", ""));

                wrapped.setStackTrace(e.getStackTrace());
                throw wrapped;
            }

            throw e;
        }

        return socket;
    }

    /**
     * The returned stream takes over the socket, and the caller must close it. An "err" reply
     * becomes -74; every reply error is rethrown with the command text added and the original code
     * kept, after the socket is closed.
     */
    INovacomStream issueCommand(String verb, String scheme, String[] args) throws NovacomException, IOException
    {
        String cmd = prepareCommand(verb, scheme, args);
        Socket socket = sendCommand(devInfo.getPort(), cmd);

        try
        {
            if (!handleReply(socket))
            {
                throw new NovacomException(-74, "Command processing error...");
            }
        }
        catch (NovacomException e)
        {
            socket.close();

            NovacomException wrapped = new NovacomException(e.getErrorCode(), "Command: "
                    + cmd.replaceAll("\n", "") + ". Reply:"
                    + e.getMessage().replaceAll("\n", ""));

            wrapped.setStackTrace(e.getStackTrace());
            throw wrapped;
        }
        return new NovacomSocketStream(socket, scheme);
    }

    /**
     * Returns false without opening a socket when the device has no session id. Otherwise the
     * socket is closed after the reply, and the reply's true or false is returned.
     */
    private boolean issueCtrlCommand(String verb, String scheme, String[] args) throws NovacomException, IOException
    {

        if( null == devInfo.getSessionId() ) {
            return false;
        }

        String cmd = prepareCommand(verb, scheme, args);
        Socket socket = sendCommand(devInfo.getCtrlPort(), cmd);

        try
        {
            boolean result = handleReply(socket);
            socket.close();
            return result;
        }
        catch (NovacomException e)
        {
            socket.close();

            NovacomException wrapped = new NovacomException(e.getErrorCode(), "Command: "
                    + cmd.replaceAll("\n", "") + ". Reply:"
                    + e.getMessage().replaceAll("\n", ""));

            wrapped.setStackTrace(e.getStackTrace());
            throw wrapped;
        }
    }

    public INovacomStream getFile(String path) throws NovacomException, IOException
    {
        return issueCommand("get", "file://" + path, null);
    }

    public INovacomStream putFile(String path) throws NovacomException, IOException
    {
        return issueCommand("put", "file://" + path, null);
    }

    /**
     * Any failure to open the file counts as absent; on success the stream is closed right away
     * without reading.
     */
    public boolean checkFile(String path)
    {
        try
        {
            getFile(path).close();
        }
        catch (NovacomException e)
        {
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    public INovacomStream openTerminal(int tty) throws NovacomException, IOException
    {
        return issueCommand("open", "tty://" + tty, null);
    }

    public INovacomStream runProgram(String path, String[] args) throws NovacomException, IOException
    {
        return this.issueCommand("run", "file://" + path, args);
    }

    public void runProgramAndWait(String path, String[] args) throws NovacomException, IOException
    {
        INovacomStream stream = this.runProgram(path, args);
        stream.waitForReturnCode();
        stream.close();
    }

    public INovacomStream runScript(String script, String path) throws NovacomException, IOException
    {
        INovacomStream stream = putFile(path);
        stream.write(script.getBytes(ENCODING));
        stream.closeInput();
        stream.closeOutput();
        stream.waitForReturnCode();
        stream.close();

        return runProgram("/bin/sh", new String[] { "-c " + path });
    }

    public INovacomStream putInMemory(long address, boolean boot) throws NovacomException, IOException
    {
        // The address is sent as lowercase hex without a prefix; for example, 4096 becomes "1000".
        return this.putInMemory(Long.toString(address, 16), boot);
    }

    public INovacomStream putInMemory(String address, boolean boot) throws NovacomException, IOException
    {
        String cmd = "put";
        if (boot)
        {
            cmd = "boot";
        }
        return issueCommand(cmd, "mem://" + address, null);
    }

    public INovacomStream connectDevicePort(int port) throws NovacomException, IOException
    {
        return issueCommand("connect", "tcp-port://" + port, null);
    }

    /**
     * Reads /proc/mounts and closes it, then reads the first line of /proc/cmdline. "ram0" found
     * after position zero means INSTALLER, otherwise OS. A -13 error gives UNKNOWN and any other
     * NovacomException gives BOOTLOADER; an IOException propagates.
     */
    public Novacom.DeviceState getState() throws IOException
    {
        INovacomStream stream = null;
        try
        {
            stream = this.getFile("/proc/mounts");
            try { stream.close(); } catch (Exception exc) { }
            stream = this.getFile("/proc/cmdline");

            String cmdline = stream.readLine();
            if (cmdline.indexOf("ram0") > 0)
            {
                return Novacom.DeviceState.INSTALLER;
            }
            return Novacom.DeviceState.OS;
        }
        catch (NovacomException e)
        {
            if (-13 == e.getErrorCode())
            {
                return Novacom.DeviceState.UNKNOWN;
            }
            else
            {
                return Novacom.DeviceState.BOOTLOADER;
            }
        }
        finally
        {
            if (stream != null)
            {
                try { stream.close(); } catch (Exception exc) { }
            }
        }
    }

    public void killConnection() throws IOException, NovacomException
    {
        Novacom.DeviceState deviceState = getState();

        // Allowed only when getState reports OS or INSTALLER; BOOTLOADER and UNKNOWN throw -1.
        if (deviceState != Novacom.DeviceState.OS && deviceState != Novacom.DeviceState.INSTALLER)
        {
            throw new NovacomException(-1, "Cannot kill connection in anything but OS mode.");
        }

        try
        {
            String[] args = { "-15", "novacomd" };
            // Sends signal 15 to novacomd through killall; error -2 is tolerated because the
            // connection may already be gone.
            this.runProgram("/usr/bin/killall", args).close();
        }
        catch (NovacomException e)
        {
            if (e.getErrorCode() != -2) // No problem if there is no connection
                throw e;
        }
    }

    public void waitForDeviceToAppear() throws IOException, NovacomException
    {
        waitForDeviceToAppear(180000);
    }

    /**
     * Polls the controller's device list, sleeping 250 ms between rounds, until an entry with the
     * same UID appears. An interrupt during the sleep is ignored and polling continues.
     */
    public void waitForDeviceToAppear(long timeout) throws IOException, NovacomException
    {
        INovacomDevice newdev = null;
        INovacomController controller = Novacom.getController(host, Novacom.DEFAULT_PORT);
        long timeToTimeoutOn = System.currentTimeMillis() + timeout;
        do
        {
            NovaDeviceInfo[] devices = controller.getDeviceList();
            for (int i = 0; i < devices.length; i++)
            {
                if (devices[i].getUIDString().compareTo(devInfo.getUIDString()) == 0
                        && devices[i].getPort() != devInfo.getPort())
                {
                    newdev = controller.connectToDevice(devices[i]);
                    break;
                }
            }

            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
            }

            // The deadline is checked after the sleep, and only while no match has been found.
            if (newdev == null && timeToTimeoutOn < System.currentTimeMillis())
            {
                throw new NovacomException(-1, "Timeout waiting for device to appear");
            }
        } while (newdev == null);

        devInfo = newdev.getDeviceInfo();

        // With a session active and a password hash already known, hashNPS is recomputed for the
        // new session id without needing the password again.
        if ( null != devInfo.getSessionId() && null != hashNP )
        {
            calcHash(null, hashCalcType.HASHCALC_REUSENP);
        }
    }

    /**
     * True only when the controller lists an entry with both the same UID and the same port as the
     * current device info.
     */
    public boolean isConnected() throws IOException, NovacomException
    {
        boolean devConnected = false;
        INovacomController controller = Novacom.getController(host, Novacom.DEFAULT_PORT);

        NovaDeviceInfo[] devices = controller.getDeviceList();
        for (int i = 0; i < devices.length; i++)
        {
            if (devices[i].getUIDString().compareTo(devInfo.getUIDString()) == 0)
            {
                //Same udid, with same port
                if (devices[i].getPort() == devInfo.getPort())
                {
                    devConnected = true;
                    break;
                }
            }
        }

        return devConnected;
    }

    /**
     * Copies the device stream into the host file through a 1 MiB buffer, stopping at a read of -1
     * or 0. The file is closed at the end; the device stream is left open.
     */
    void streamToFile(String hostFileName, INovacomStream deviceStream) throws IOException, NovacomException
    {
        FileOutputStream fileStream = new FileOutputStream(hostFileName);

        int count = 0;
        byte[] buffer = new byte[1024 * 1024];

        // Copy until end of stream, however short a read is
        do
        {
            count = deviceStream.read(buffer);
            if (count == -1)
            {
                break;
            }
            fileStream.write(buffer, 0, count);
        } while (count > 0);
        fileStream.close();
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; for example, 0x3f gives "3f"
     * and the byte -1 gives "ff".
     */
    private String bytesToHexStr(byte[] hash)
    {
        StringBuilder hex = new StringBuilder();
        char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7',
                            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        for( int i = 0; i < hash.length; ++i )
        {
            hex.append( hexChars[ (hash[i] & 0xFF) / 16 ] );
            hex.append( hexChars[ (hash[i] & 0xFF) % 16 ] );
        }

        return hex.toString();
    }


    /**
     * A full cycle needs a non-null password and recomputes hashNP; reuse needs an existing
     * hashNP. Either way a session id is required, and hashNPS is recomputed and returned. String
     * bytes use the platform default charset.
     */
    private String calcHash(String devicePass, hashCalcType calcType) throws NovacomException
    {
        if( hashCalcType.HASHCALC_FULLCYCLE == calcType )
        {
            if(null == devicePass) {
                throw new NovacomException(-22, "Empty password string...");
            }
        } else {
            if( null == hashNP )
            {
                throw new NovacomException(-22, "Invalid call...");
            }
        }

        if(null == devInfo.getSessionId()) {
            throw new NovacomException(-56, "Restricted access mode is not active...");
        }

        MessageDigest sha;
        try
        {
            sha = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new NovacomException(-125, "Unable to get instance of SHA1 message digest...");
        }

        // (hashNP) Hash_N_P = SHA1(lowercase(UDID), devicePass)
        if( hashCalcType.HASHCALC_FULLCYCLE == calcType )
        {
            String str = devInfo.getUIDString().toLowerCase();
            str += devicePass;
            sha.update(str.getBytes());
            byte[] hash = sha.digest();
            hashNP = bytesToHexStr(hash);
        }

        String str = hashNP;
        str += devInfo.getSessionId();
        sha.update(str.getBytes());
        byte[] hash = sha.digest();
        hashNPS = bytesToHexStr(hash);

        return hashNPS;
    }


    /**
     * Only computes and stores both hashes; nothing is sent to the device.
     */
    public void devPass(String devicePass) throws NovacomException
    {
        calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);

        return;
    }

    /**
     * A given password recomputes the hashes first; with null, the stored hashNPS is reused. False
     * is returned without contacting the device when neither is available. Otherwise the result is
     * the control port's ok or err reply.
     */
    public boolean devLogin(String devicePass) throws IOException, NovacomException
    {
        if( null == devicePass && null == hashNPS ) {
            return false;
        }

        if( null != devicePass ) {
            calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);
        }

        return issueCtrlCommand("login", "dev://" + devInfo.getUIDString(), new String[] { hashNPS });
    }

    public boolean devLogout() throws IOException, NovacomException
    {
        return issueCtrlCommand("logout", "dev://" + devInfo.getUIDString(), null);
    }

    public boolean devAddToken(String devicePass) throws IOException, NovacomException
    {
        if( null == devicePass && null == hashNPS ) {
            return false;
        }

        if( null != devicePass ) {
            calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);
        }

        return issueCtrlCommand("add", "dev://" + devInfo.getUIDString(), new String[] { hashNPS });
    }

    public boolean devRmToken(String devicePass) throws IOException, NovacomException
    {
        if( null == devicePass && null == hashNPS ) {
            return false;
        }

        if( null != devicePass ) {
            calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);
        }

        return issueCtrlCommand("remove", "dev://" + devInfo.getUIDString(), new String[] { hashNPS });
    }
}
