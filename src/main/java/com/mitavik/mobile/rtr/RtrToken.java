/*
 * Turns an XML license token into its binding key, validity dates and blocked flag. ParseXmlToken
 * parses the text into a DOM and reads each field with an XPath under the Token root, using
 * helpers that turn any exception into null. It stores the values only when every read succeeds
 * and the blocked flag is a boolean word.
 */
package com.mitavik.mobile.rtr;

import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * License token data parsed from an XML token
 */
class RtrToken
{
    // token fields:
    String BindingKey;
    String ValidFrom;
    String ValidTill;
    /**
     * Stays false until a parse succeeds, then holds the IsAppIDBlocked value.
     */
    boolean IsBlocked = false;

    // parses string to XML document object; returns Document object or null
    @Nullable
    private static Document parseXMLString(String xml)
    {
        // Any failure here, such as malformed XML, is caught and reported as null, so the caller
        // returns false.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))); //$NON-NLS-1$
        } catch (Exception e) {
            // failed to parse string to XML
            return null;
        }
    }
    @Nullable
    private static String readBindingKey(Document doc, XPath xpath)
    {
        try {
            // evaluate returns the element's text as a string; null comes only from the catch,
            // when compiling or evaluating throws.
            return xpath.compile("/Token/BindingKey").evaluate(doc); //$NON-NLS-1$
        } catch (Exception e) {
            return null;
        }
    }
    @Nullable
    private static String readValidFromDate(Document doc, XPath xpath)
    {
        try {
            return xpath.compile("/Token/ValidFrom").evaluate(doc); //$NON-NLS-1$
        } catch (Exception e) {
            return null;
        }
    }
    @Nullable
    private static String readValidTillDate(Document doc, XPath xpath)
    {
        try {
            return xpath.compile("/Token/ValidTill").evaluate(doc); //$NON-NLS-1$
        } catch (Exception e) {
            return null;
        }
    }
    @Nullable
    private static String readIsBlockedString(Document doc, XPath xpath)
    {
        try {
            return xpath.compile("/Token/IsAppIDBlocked").evaluate(doc); //$NON-NLS-1$
        } catch (Exception e) {
            return null;
        }
    }
    private static boolean isValidBooleanString(String str)
    {
        // The check ignores case, so "TRUE" and "False" pass while an empty string or "yes" fail;
        // this rejects a token with no usable IsAppIDBlocked.
        return str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false"); //$NON-NLS-1$
    }
    private static boolean parseBooleanString(String str)
    {
        // Only called after isValidBooleanString, so any value other than true here means false.
        return str.equalsIgnoreCase("true"); //$NON-NLS-1$
    }
    /**
     * Returns true only when all four fields were read; on false the fields keep their earlier
     * values, because nothing is assigned until every check passes.
     */
    public boolean ParseXmlToken(String xmlToken)
    {
        // parse the provided XML token string
        Document doc = parseXMLString(xmlToken);
        if (doc == null)
            return false;

        // One XPath object serves all four reads of the same document.
        XPath xpath = XPathFactory.newInstance().newXPath();
        String bindingKey = readBindingKey(doc, xpath);
        if (bindingKey == null)
            return false;
        String validFrom = readValidFromDate(doc, xpath);
        if (validFrom == null)
            return false;
        String validTill = readValidTillDate(doc, xpath);
        if (validTill == null)
            return false;
        String isBlocked = readIsBlockedString(doc, xpath);
        if (isBlocked == null)
            return false;
        // For example, an IsAppIDBlocked of "1" fails here and the whole token is rejected.
        if (!isValidBooleanString(isBlocked))
            return false;

        // save read data to the object
        BindingKey = bindingKey;
        ValidFrom = validFrom;
        ValidTill = validTill;
        IsBlocked = parseBooleanString(isBlocked);
        return true;
    }
}
