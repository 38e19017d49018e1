/*
 * Two steps that callers use in order: getXmlFromUrl downloads a whole response body as one
 * string, then getDomElement parses that string into a DOM. Any network or parse failure reaches
 * the caller as an exception.
 */
package com.talrano.tamil.ringtones;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches an XML document over HTTP and parses it into a DOM.
 */
public class XMLParser {

    public String getXmlFromUrl(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read returns -1. Only the first n bytes of each chunk
            // are written, so a short final chunk adds no leftover bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response headers give.
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading throws. An HTTP error status makes getInputStream throw
            // before any byte is read.
            connection.disconnect();
        }
    }

    public Document getDomElement(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }
}
