package com.adventnet.crm.reports.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

/**
 * A read-only DataSource over a mail body or attachment held in memory. A String is stored as its
 * UTF-8 bytes. The content type is returned exactly as given, since MailReport compares it with
 * "text/html".
 */
public class ByteArrayDataSource implements DataSource {
    private String name;
    private byte[] data;
    private String type;

    /**
     * The array is kept as given, not copied. A null array makes getInputStream fail rather than
     * return an empty stream.
     */
    public ByteArrayDataSource(String name, byte[] data, String type) {
        this.name = name;
        this.data = data;
        this.type = type;
    }

    public ByteArrayDataSource(String name, String data, String type) {
        this.name = name;
        this.type = type;
        try {
            // A null body gives an empty part.
            this.data = data == null ? new byte[0] : data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            // Reached only for a non-null String, because the null case cannot throw. It falls
            // back to the platform default charset.
            this.data = data.getBytes();
        }
    }

    public InputStream getInputStream() throws IOException {
        if (data == null) {
            throw new IOException("no data");
        }
        return new ByteArrayInputStream(data);
    }

    /**
     * This source is read-only, so nothing can be written to it.
     */
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("cannot do this");
    }

    public String getContentType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
