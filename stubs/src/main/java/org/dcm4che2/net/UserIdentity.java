/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.UserIdentity), written from the project's callers
 * and DICOM PS3.7 D.3.3.7 (User Identity Negotiation); not the library's code.
 */
package org.dcm4che2.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The user identity proposed in the A-ASSOCIATE-RQ (sub-item 58H): a username, or a username
 * with a passcode. {@code null} where one is expected means "no user identity".
 */
public class UserIdentity {

    public static final int USERNAME = 1;
    public static final int USERNAME_PASSCODE = 2;

    private final int type;
    private final String username;
    private final char[] passcode;

    public UserIdentity(String username) {
        this(USERNAME, username, null);
    }

    public UserIdentity(String username, char[] passcode) {
        this(USERNAME_PASSCODE, username, passcode);
    }

    private UserIdentity(int type, String username, char[] passcode) {
        if (username == null)
            throw new NullPointerException("username");
        this.type = type;
        this.username = username;
        this.passcode = passcode == null ? null : passcode.clone();
    }

    /** The value of the user identity sub-item (without its type/length header). */
    byte[] encodeValue() {
        byte[] primary = username.getBytes(StandardCharsets.UTF_8);
        byte[] secondary = passcode == null ? new byte[0]
                : new String(passcode).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0); // no positive response requested
        out.write(primary.length >> 8);
        out.write(primary.length);
        out.write(primary, 0, primary.length);
        out.write(secondary.length >> 8);
        out.write(secondary.length);
        out.write(secondary, 0, secondary.length);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "UserIdentity[type=" + type + ", username=" + username + "]";
    }
}
