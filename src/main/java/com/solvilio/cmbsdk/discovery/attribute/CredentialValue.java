/*
 * Carries a type-2 TLV with a username and a password. Each is passed through
 * RandomizedBase64Codec and written with encodeString, one after the other. setData reverses this
 * by reading two length-prefixed strings and decoding them.
 */
package com.solvilio.cmbsdk.discovery.attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Credential TLV
 */
public class CredentialValue extends TlvValue
{
    /**
     * Plain text username
     */
    private String username = null;

    /**
     * Plain text password
     */
    private String password = null;

    /**
     * Constructor
     */
    public CredentialValue()
    {
        this("admin", "");
    }

    /**
     * Constructor
     * @param username Username
     * @param password Password
     */
    public CredentialValue(String username, String password)
    {
        super();
        this.type = 2;
        this.username = username;
        this.password = password;

        // The codec puts a randomly chosen leading character on each call, so two encodings of the
        // same credentials usually differ byte for byte.
        final byte[] usernameBytes = RandomizedBase64Codec.encode(username);
        final byte[] passwordBytes = RandomizedBase64Codec.encode(password);

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try
        {
            stream.write(encodeString(new String(usernameBytes, "UTF-8")));
            stream.write(encodeString(new String(passwordBytes, "UTF-8")));
            this.data = stream.toByteArray();

        } catch (Exception e)
        {
        }
    }

    @Override
    public void setData(byte[] data)
    {
        super.setData(data);

        final ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try
        {
            // The username must be read before the password to match the write order in the
            // constructor; each string's length comes from readVarint.
            this.username = RandomizedBase64Codec.decode(readString(stream, (int) readVarint(stream)));
            this.password = RandomizedBase64Codec.decode(readString(stream, (int) readVarint(stream)));

        } catch (Exception e)
        {
        }
    }
}
