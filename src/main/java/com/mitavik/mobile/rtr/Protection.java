package com.mitavik.mobile.rtr;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Protected storage based on a file container
 */
class Protection
{
    // rtr.data container file name (without path)
    private static final String containerFileName = "rtr.data";

    // full path to the local files directory assigned to the app
    private static String localFilesDir;
    /**
     * Retries up to five times because getFilesDir can return null, and throws only after all five
     * attempts fail. This must run before any container access, since every container path is
     * built from localFilesDir.
     */
    public static void SetFilesDir(Context context) throws Engine.LicenseException
    {
        for(int i = 0; i < 5; i++)
        {
            File dir = context.getFilesDir();
            if( dir != null )
            {
                localFilesDir = dir.getAbsolutePath();
                return;
            }
          }
        throw new Engine.LicenseException("Application files directory not accessible");
    }
    // checks that the container holds a signed token that is not blocked
    public static void CheckLicense() throws Engine.LicenseException
    {
        // If no container exists, an empty one is created first. Creating it never supplies a
        // token, so the read and token checks below still decide the outcome.
        if (!hasContainer() && createContainer() == null)
            throw new Engine.LicenseException("License container can't be created");
        RtrContainer container = readContainer();
        if (container == null)
            throw new Engine.LicenseException("License container is not valid");
        // The token is parsed only after readContainer has checked the signature over this same
        // XmlToken string. A missing or unparsable token counts as no license.
        RtrToken token = container.XmlToken != null ? parseXmlToken(container.XmlToken) : null;
        if (token == null || token.IsBlocked)
            throw new Engine.LicenseException("No valid license token");
    }
    private static String getContainerFilePath()
    {
        return localFilesDir + "/" + containerFileName;
    }
    // tests if there is rtr.data container in the local files directory
    private static boolean hasContainer()
    {
        String containerPath = getContainerFilePath();
        File containerFile = new File(containerPath);
        if (containerFile.exists()) {
            return true; // container file exists locally
        } else {
            return false; // there is no container
        }
    }
    // creates a container in local files, if possible; returns ContainerId or null
    @Nullable
    private static String createContainer()
    {
        RtrContainerData containerData = new RtrContainerData();
        // For example, a 36-character UUID string becomes 32 characters once its four hyphens are
        // removed.
        containerData.ContainerId = UUID.randomUUID().toString().replaceAll("-", "");
        containerData.XmlToken = null;
        containerData.Signature = null;
        containerData.RequestTime = null;
        if (writeContainer(containerData)) {
            return containerData.ContainerId;
        } else {
            return null; // write container failed
        }
    }
    // reads a container structure from local files; returns Container or null
    @Nullable
    private static RtrContainer readContainer()
    {
        try {
            String containerPath = getContainerFilePath();
            FileInputStream fis = new FileInputStream(containerPath);

            // read binary data from the file
            RtrContainerData containerData = new RtrContainerData();
            containerData.ReadContainerData(fis);
            // The signature is verified only when a token is present. A container without a token
            // skips verification and goes straight to parsing.
            if (containerData.XmlToken != null) { // optional field was read
                // check if signature is valid
                if (!isValidSignature(containerData.XmlToken, containerData.Signature)) {
                    return null; // signature validation failed
                }
            }

            // parse container data to RtrContainer
            RtrContainer container = new RtrContainer();
            if (container.ParseContainerData(containerData)) {
                return container; // use the resulting container object
            } else {
                return null; // parsing failed
            }
        } catch (Exception e) {
            // Every failure, including a missing file, a bad signature setup or a parse error,
            // becomes null, so callers cannot tell the causes apart.
            return null; // reading container failed
        }
    }
    // tries to write container data to rtr.data; returns true if succeeded
    private static boolean writeContainer(RtrContainerData data)
    {
        try {
            String containerPath = getContainerFilePath();
            // Opening the stream this way replaces any existing rtr.data with the new contents.
            FileOutputStream fos = new FileOutputStream(containerPath);

            // write binary data to the file
            data.WriteContainerData(fos);
            fos.flush();
            fos.close();

            return true;
        } catch (Exception e) {
            return false; // something went wrong
        }
    }
    // tries to write container data to rtr.data; returns true if succeeded
    private static boolean writeContainer(String xmlToken, String signature,
                                          String requestTime, String licenseSignature)
    {
        // read existing rtr.data
        RtrContainer container = readContainer();
        // This overload only updates an existing container. It writes nothing when the current one
        // cannot be read or fails its signature check.
        if (container == null) {
            return false; // read the container failed
        }

        // write all data to the container structure
        RtrContainerData data = new RtrContainerData();
        // Keeping the ContainerId lets the container identity survive token updates.
        data.ContainerId = container.ContainerId; // keep the container ID
        data.XmlToken = xmlToken;
        data.Signature = signature;
        data.RequestTime = requestTime;
        data.LicenseSignature = licenseSignature;

        try {
            String containerPath = getContainerFilePath();
            FileOutputStream fos = new FileOutputStream(containerPath);

            // write binary data to the file
            data.WriteContainerData(fos);
            fos.flush();
            fos.close();

            return true;
        } catch (Exception e) {
            return false; // something went wrong
        }
    }
    /**
     * Any exception, whether from loading the key, decoding the signature or verifying, is
     * reported as an invalid signature.
     */
    private static boolean isValidSignature(String xmlToken, String signature)
    {
        try {
            return new RsaSignatureValidator().IsValidSignature(xmlToken, signature);
        } catch (Exception e) {
            return false;
        }
    }
    // parses string XML token to binary data; returns RtrToken or null
    @Nullable
    private static RtrToken parseXmlToken(String xmlToken)
    {
        RtrToken token = new RtrToken();
        if (token.ParseXmlToken(xmlToken)) {
            return token; // successfully parsed
        } else {
            return null; // parsing failed
        }
    }
}
