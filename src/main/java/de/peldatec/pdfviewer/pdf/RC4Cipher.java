/*
 * Adapts the Bouncy Castle RC4 stream engine to the JCE CipherSpi interface so it can be driven
 * through a javax.crypto Cipher. An init call keys the engine from the key's encoded bytes, and
 * each later update or final call runs its bytes through that same engine, so the keystream
 * position carries over between calls. Output is as long as input, and mode, padding, IV and
 * parameters are ignored.
 */
package de.peldatec.pdfviewer.pdf;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Implements RC4 encryption
 */
public class RC4Cipher extends CipherSpi {

    /**
     * Holds the keystream state for all update and final calls, so engineInit must key it before
     * data is processed.
     */
    private final RC4Engine engine = new RC4Engine();

    public RC4Cipher() {
    }

    @Override
    protected void engineSetMode(final String mode) {
    }

    @Override
    protected void engineSetPadding(final String padding) {
    }

    @Override
    protected int engineGetBlockSize() {
        // it is a stream cipher, thus no block size
        return 0;
    }

    @Override
    protected int engineGetOutputSize(final int inputLen) {
        // Each input byte yields one output byte, so 16 bytes in give 16 bytes out.
        return inputLen;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) {
        // RC4 applies the same XOR keystream either way, so the mode flag only sets the engine's
        // direction.
        engine.init(opmode == Cipher.ENCRYPT_MODE, new KeyParameter(key.getEncoded()));
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) {
        // The parameter spec is ignored because RC4 needs only the key.
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random) {
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen) {
        final byte[] result = new byte[engineGetOutputSize(inputLen)];

        engine.processBytes(input, inputOffset, inputLen, result, 0);

        return result;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        engine.processBytes(input, inputOffset, inputLen, output, outputOffset);

        return engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        // Final does not reset the engine, so a later call continues the current keystream until
        // init runs again.
        return engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }
}
