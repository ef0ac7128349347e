package de.peldatec.pdfviewer.pdf;

import java.security.Provider;

/**
 * Security provider for the BouncyCastle RC4 cipher
 *
 */
public final class Rc4SecurityProvider extends Provider {

    /**
     * Create a new BouncyCastle RC4 security provider
     */
    protected Rc4SecurityProvider() {
        super("RC4Provider", 1.0, "Bouncycastle-based RC4 provider");
        // Registering the class under "Cipher.RC4" lets JCE lookups of the "RC4" cipher reach
        // RC4Cipher.
        put("Cipher.RC4", RC4Cipher.class.getName());
    }
}
