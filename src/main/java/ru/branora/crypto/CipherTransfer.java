/*
 * Streams input to output as frames while signing it: every chunk read is fed to the session's
 * signature and written as one TAG_A frame. The finished signature then goes out as TAG_B and the
 * named key's certificate as TAG_C. getSignature returns null until transfer has run.
 */
package ru.branora.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Подписывает поток ключом хранилища и пишет его кадрами: данные (TAG_A), подпись (TAG_B)
 * и сертификат ключа (TAG_C).
 */
public final class CipherTransfer {

    private final InputStream input;
    private final OutputStream output;
    private byte[] signature;

    public CipherTransfer(InputStream in, OutputStream out) {
        this.input = in;
        this.output = out;
    }

    public void transfer(Session session, String alias) throws IOException {
        session.setName(alias);
        // A buffer of Frame.MAX_LENGTH bytes keeps every chunk within one frame.
        byte[] buffer = new byte[Frame.MAX_LENGTH];
        int count;
        while ((count = input.read(buffer)) != -1) {
            session.update(buffer, count);
            new Frame(FrameType.TAG_A, buffer, count).write(output);
        }
        signature = session.read();
        new Frame(FrameType.TAG_B, signature, signature.length).write(output);
        byte[] certificate = session.readNamed();
        new Frame(FrameType.TAG_C, certificate, certificate.length).write(output);
    }

    public byte[] getSignature() {
        return signature;
    }
}
