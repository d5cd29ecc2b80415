package com.dalderio.gatekeeper;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Generates the SSH connect key pair that the Gatekeeper registers with the server. */
public class SshKeyGeneratorWrapper {

    public static class SshKeyParts {
        public final String publicKey;
        public final String fingerprint;
        public final String privateKey;
        public final String type;

        SshKeyParts(String publicKey, String fingerprint, String privateKey, String type) {
            this.publicKey = publicKey;
            this.fingerprint = fingerprint;
            this.privateKey = privateKey;
            this.type = type;
        }
    }

    public static SshKeyParts generate(boolean supportsEcKeys) {
        try {
            KeyPair keyPair = supportsEcKeys
                    ? KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256)
                    : KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 3072);
            ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
            ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
            keyPair.writePublicKey(publicKey, "gatekeeper");
            keyPair.writePrivateKey(privateKey);
            return new SshKeyParts(publicKey.toString(StandardCharsets.UTF_8).trim(), keyPair.getFingerPrint(),
                    privateKey.toString(StandardCharsets.UTF_8), supportsEcKeys ? "ECDSA" : "RSA");
        } catch (JSchException e) {
            throw new IllegalStateException(e);
        }
    }
}
