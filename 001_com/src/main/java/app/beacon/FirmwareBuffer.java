package app.beacon;

import java.io.ByteArrayOutputStream;

/**
 * Bytes gathered for a firmware update; the command clears it when it fails or stops.
 */
public class FirmwareBuffer extends ByteArrayOutputStream {

    public void clear() {
        // Drops the bytes but keeps the allocated array for reuse.
        reset();
    }
}
