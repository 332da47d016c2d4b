/*
 * Serializes the container with DataOutputStream and reads it back with DataInputStream:
 * ContainerId comes first as a modified UTF-8 string, then each of the four remaining fields as a
 * boolean presence flag followed by its string only when the flag is true. Read and write must
 * keep the same field order, or every later field would be read from the wrong bytes.
 */
package com.mitavik.mobile.rtr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary layout of the rtr.data container; the token fields are optional
 */
class RtrContainerData
{
    String ContainerId;
    String XmlToken;
    String Signature;
    String RequestTime;
    String LicenseSignature;

    public void ReadContainerData(InputStream stream) throws IOException
    {
        DataInputStream input = new DataInputStream(stream);
        ContainerId = input.readUTF();
        XmlToken = readOptional(input);
        Signature = readOptional(input);
        RequestTime = readOptional(input);
        LicenseSignature = readOptional(input);
    }

    public void WriteContainerData(OutputStream stream) throws IOException
    {
        DataOutputStream output = new DataOutputStream(stream);
        // writeUTF throws NullPointerException on a null ContainerId, since only the later fields
        // are optional.
        output.writeUTF(ContainerId);
        writeOptional(output, XmlToken);
        writeOptional(output, Signature);
        writeOptional(output, RequestTime);
        writeOptional(output, LicenseSignature);
        output.flush();
    }

    private static String readOptional(DataInputStream input) throws IOException
    {
        return input.readBoolean() ? input.readUTF() : null;
    }

    private static void writeOptional(DataOutputStream output, String value) throws IOException
    {
        output.writeBoolean(value != null);
        if (value != null)
            output.writeUTF(value);
    }
}
