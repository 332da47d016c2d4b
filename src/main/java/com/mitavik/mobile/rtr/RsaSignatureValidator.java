package com.mitavik.mobile.rtr;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Class for verification of signature, using RSA public key from internal source
 */
class RsaSignatureValidator
{
    // contains encoded Modulus and Exponent of RSA public key in XML format
    private static final String RsaXmlPublicKey = "<RSAKeyValue><Modulus>zEhxavJUWpzhdm88m2Te7nYUHDDifsszR+M58VkgdT0UyhnmhrPAXkf/MZp02NdBZerNHfsBzcCLTzcnk5A7yqQCtdHblM6NNvVzPd2VpSINWmX8JAAr+SB9Ti1wdZDmMTOT6W8IoWUJrPIR2tY32NBSOGDl1oVpH+JcSo1dG6/dXUYok4mKXMmA9bEGY9z0IXCzyQbSRAcpOV3PWmcr6WNKPcDWpNVmFUzBAyq338CFf49gLaxQT2vqDFznJp+6185J5S02L0Qm7FDMpCc5qfLsndiHiFwJWl3lm1Iv6hHopucMRxXA4zes3ZuSMsAQw7R+melr+6C5WMqiT/ktcw==</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>"; //$NON-NLS-1$
    private PublicKey publicKey;

    /**
     * The public key is parsed from the embedded XML on every construction, and Protection builds
     * a new validator for each check.
     */
    RsaSignatureValidator() throws ParserConfigurationException, NoSuchAlgorithmException, IOException, XPathExpressionException, SAXException, InvalidKeySpecException
    {
         publicKey = loadPublicKey();
    }

    /**
     * Tests if signature is valid for xmlToken
     * @throws NoSuchAlgorithmException if such algorithm is not available
     * @throws InvalidKeyException if the key is invalid
     * @throws UnsupportedEncodingException if UTF-8 is not supported
     * @throws SignatureException if signature failed
     */
    public boolean IsValidSignature(String xmlToken, String signature) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, SignatureException {
        // Verification covers the exact UTF-8 bytes of the token string, so any change to the
        // token text, even whitespace, makes the signature fail.
        Signature sig = Signature.getInstance("SHA256withRSA"); //$NON-NLS-1$
        sig.initVerify(publicKey);
        byte[] buffer = xmlToken.getBytes("UTF-8"); //$NON-NLS-1$
        sig.update(buffer, 0, buffer.length);
        // The signature arrives as Base64 text. Malformed Base64 makes decode throw, and the
        // caller treats that as invalid.
        byte[] signatureBuffer = Base64.decode(signature, Base64.DEFAULT);
        return sig.verify(signatureBuffer);
    }

    /**
     * Creates an instance of the PublicKey
     * @return an instance of the PublicKey or null if modulus or exponent is missing.
     */
    private static PublicKey loadPublicKey() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, NoSuchAlgorithmException, InvalidKeySpecException {
        final PublicKey pubKey;

        // The key is kept as XML with Base64 Modulus and Exponent elements, and each is read as a
        // big-endian byte sequence.
        Document doc = parseXMLString(RsaXmlPublicKey);
        XPath xpath = XPathFactory.newInstance().newXPath();
        BigInteger modulus = readKeyModulus(doc, xpath);
        BigInteger exponent = readKeyExponent(doc, xpath);

        if (modulus == null || exponent == null) {
            pubKey = null;
        } else {
            RSAPublicKeySpec rsaPublicSpec = new RSAPublicKeySpec(modulus, exponent);
            pubKey = KeyFactory.getInstance("RSA").generatePublic(rsaPublicSpec); //$NON-NLS-1$
        }

        return pubKey;
    }

    private static Document parseXMLString(String xml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))); //$NON-NLS-1$
    }

    @Nullable
    private static BigInteger readKeyModulus(Document doc, XPath xpath) throws XPathExpressionException {
        String modulusString = xpath.compile("/RSAKeyValue/Modulus").evaluate(doc); //$NON-NLS-1$
        if (modulusString == null)
            return null;

        final byte[] modulusData = Base64.decode(modulusString, Base64.DEFAULT);
        // Signum 1 keeps a leading byte of 0x80 or higher from being read as negative. For
        // example, the single byte 0x80 gives 128, not -128.
        return new BigInteger(1, modulusData);
    }

    @Nullable
    private static BigInteger readKeyExponent(Document doc, XPath xpath) throws XPathExpressionException {
        String exponentString = xpath.compile("/RSAKeyValue/Exponent").evaluate(doc); //$NON-NLS-1$
        if (exponentString == null)
            return null;

        final byte[] exponentData = Base64.decode(exponentString, Base64.DEFAULT);

        // Treat exponentData bytes as a positive, big-endian integer
        return new BigInteger(1, exponentData);
    }
}
