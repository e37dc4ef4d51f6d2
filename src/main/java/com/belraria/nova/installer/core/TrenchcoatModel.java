package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * What trenchcoat on the device is told to do: the volumes and files of the base build's
 * installer.xml, with the length of each file, and the tokens and settings the flasher adds. The
 * device reads it as one line of XML, then exactly the bytes of each file in the order listed.
 */
public class TrenchcoatModel {
    public static final String MODEL_FILE = "installer.xml";
    private static final String VOLUME = "volume";
    private static final String FILE = "file";
    private static final String TOKEN = "token";
    private static final String ROOT_VOLUME = "root";
    private static final String MEDIA_VOLUME = "media";

    private final InstallerModel installerModel;
    private final Document document;
    private final Element trenchcoat;
    private boolean rfsOverLimit = false;

    /**
     * Reads installer.xml from the base build. The root volume grows by resizeRootFS bytes; the
     * files bound for it, with the customization's ipks, are over the limit when they do not fit.
     *
     * @param customization the customization build, or null
     */
    public TrenchcoatModel(InstallerModel base, TarredInstallerModel customization, int resizeRootFS)
            throws IOException {
        this.installerModel = base;
        Document source;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            InputStream xml = base.getInputStream(MODEL_FILE);
            source = factory.newDocumentBuilder().parse(xml);
            xml.close();
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException("Unable to read " + MODEL_FILE + ": " + e.getMessage());
        } catch (SAXException e) {
            throw new IOException("Unable to read " + MODEL_FILE + ": " + e.getMessage());
        }
        // Only the elements are taken over, so the XML stays on one line.
        trenchcoat = (Element) document.importNode(source.getDocumentElement(), false);
        document.appendChild(trenchcoat);

        long rootVolumeSize = 0;
        NodeList volumes = source.getDocumentElement().getElementsByTagName(VOLUME);
        for (int i = 0; i < volumes.getLength(); i++) {
            Element volume = (Element) document.importNode(volumes.item(i), false);
            if (ROOT_VOLUME.equals(volume.getAttribute("name"))) {
                rootVolumeSize = Long.parseLong(volume.getAttribute("size")) + resizeRootFS;
                volume.setAttribute("size", Long.toString(rootVolumeSize));
            }
            trenchcoat.appendChild(volume);
        }

        long rootFilesSize = 0;
        NodeList files = source.getDocumentElement().getElementsByTagName(FILE);
        for (int i = 0; i < files.getLength(); i++) {
            Element file = addFile((Element) document.importNode(files.item(i), false));
            if (ROOT_VOLUME.equals(file.getAttribute(VOLUME))) {
                rootFilesSize += Long.parseLong(file.getAttribute("size"));
            }
        }

        // The customization's ipks are installed into the root file system after trenchcoat.
        if (null != customization) {
            TarInputStream tis = new TarInputStream(customization.getInputStreamForTar());
            TarEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                if (entry.getName().endsWith("ipk")) {
                    rootFilesSize += entry.getSize();
                }
            }
            tis.close();
        }
        rfsOverLimit = rootFilesSize > rootVolumeSize;
    }

    /**
     * Lists the file with its length, read from the build.
     */
    private Element addFile(Element file) throws IOException {
        file.setAttribute("size", Long.toString(installerModel.getFileSize(file.getAttribute("name"))));
        trenchcoat.appendChild(file);
        return file;
    }

    private void setToken(String name, String value) {
        Element token = document.createElement(TOKEN);
        token.setAttribute("name", name);
        token.setAttribute("value", value);
        trenchcoat.appendChild(token);
    }

    /**
     * The DMSets token trenchcoat writes on the device names the DM sets of the two builds.
     */
    public void initDmSetsToken(String dmSetOne, String dmSetTwo) {
        setToken("DMSETS", dmSetOne + "," + dmSetTwo);
    }

    /**
     * Has the device check its battery when it first boots the new build.
     */
    public void initBatteryCheckToken() {
        setToken("BATTERYCHECK", "1");
    }

    public boolean getRFSOverLimitStatus() {
        return rfsOverLimit;
    }

    /**
     * The named file of the base build goes onto the media volume, in place of what is there.
     */
    public void addMassStorageData(String filename) throws IOException {
        Element file = document.createElement(FILE);
        file.setAttribute("name", filename);
        file.setAttribute(VOLUME, MEDIA_VOLUME);
        addFile(file);
    }

    /**
     * Whether trenchcoat keeps what the media volume holds.
     */
    public void doPreserveMsmContents(boolean preserve) {
        trenchcoat.setAttribute("preserveMedia", Boolean.toString(preserve));
    }

    /**
     * @return the model as one line of XML, without a declaration
     */
    public String toXMLString() throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * @return the names of the files trenchcoat reads after the XML, in the order it reads them
     */
    public String[] getFilesInOrder() {
        NodeList files = trenchcoat.getElementsByTagName(FILE);
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < files.getLength(); i++) {
            names.add(((Element) files.item(i)).getAttribute("name"));
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return the build the listed files are read from
     */
    public InstallerModel getInstallerModel() {
        return installerModel;
    }
}
