/*
 * Streams an HTTP GET response and keeps going after dropped connections. When a read fails with
 * an ordinary IOException, it closes the connection, reopens it with a Range request from the
 * current offset and retries. offset counts bytes delivered so far, including any start offset
 * from the constructor. totalLength keeps the full resource size from the first open, so a
 * reopened response can be checked against it. Interrupts are checked between blocking steps and
 * end the stream rather than causing a reconnect, and each delivered byte is also written to copy
 * when it is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RobustHttpInputStream extends InputStream {
    private final String     url;
    private       HttpConnection connection;
    private       InputStream stream;
    public      OutputStream copy;
    public int          totalLength;
    public      int          offset;

    /**
     * Refuses to start when isNetworkAvailable is false. If the first open fails, any half-opened
     * connection is closed before the error is rethrown.
     */
    public RobustHttpInputStream(String url, int offset)
            throws Exception {
        Log.out.println("RobustHttpInputStream " + url + " offset="
                + offset);

        if (!isNetworkAvailable()) {
            throw new TaggedIOException(null, PageTemplates.DEFAULT
                    .buildNoNetworkCoverage());
        }

        this.url = url;
        this.offset = offset;

        try {
            open();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void open() throws Exception {
        // Interrupt checks sit between blocking steps, so a cancelled thread stops before its next
        // network wait.
        InterruptibleThread.checkInterrupt();

        connection = (HttpConnection) Connector.open(url,
                Connector.READ);

        InterruptibleThread.checkInterrupt();

        connection.setRequestMethod("GET");

        Device.configureConnection(connection);

        // Asks only for bytes from offset onward, e.g. "bytes=1200-" after 1200 bytes have been
        // read.
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes="
                    + Integer.toString(offset) + "-");
        }

        int responseCode = connection.getResponseCode();

        // A temporary redirect with a Location header is not followed; it becomes a retry page
        // built from that location.
        if (responseCode == HttpConnection.HTTP_MOVED_TEMP
                && connection.getHeaderField("Location") != null) {
            throw new TaggedIOException(null, PageTemplates.DEFAULT
                    .buildUnableToConnectStoreRetry(connection.getHeaderField("Location")));
        }

        InterruptibleThread.checkInterrupt();

        // A ranged request must be answered with 206 and a full one with 200; any other code ends
        // the open with an error page.
        if (offset > 0) {
            if (responseCode != HttpConnection.HTTP_PARTIAL) {
                throw new TaggedIOException(null, PageTemplates.DEFAULT
                        .buildUnableToConnectStore("HTTP responseCode="
                                + responseCode));
            }
        } else {
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new TaggedIOException(null, PageTemplates.DEFAULT
                        .buildUnableToConnectStore("HTTP responseCode="
                                + responseCode));
            }
        }

        stream = connection
                .openInputStream();

        InterruptibleThread.checkInterrupt();

        // -1: the server sent no length
        long length = connection.getLength();
        // Adds the bytes already skipped so the value is the whole resource size. A first open
        // with length 5000 gives 5000, and a reopen at 1200 must then report 3800 to match.
        int fullLength = length < 0 ? -1 : (int) length + offset;

        // Zero means the size is not recorded yet, so the first open stores it and later reopens
        // must agree. An unknown length stays -1 on both sides and still matches.
        if (totalLength == 0) {
            totalLength = fullLength;
        } else if (fullLength != totalLength) {
            throw new IOException(
                    "RobustHttpInputStream.open restart length error: m_length="
                            + totalLength + " len=" + fullLength);
        }
    }

    public final int read() throws IOException {
        while (true) {
            try {
                InterruptibleThread.checkInterrupt();
                int value = stream.read();
                if (value != -1) {
                    ++this.offset;
                    if (copy != null) {
                        copy.write(value);
                    }
                }
                return value;
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.toString());
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                // Reconnects from the current offset and loops to retry the read; there is no
                // retry limit while open keeps succeeding.
                close();
                try {
                    open();
                } catch (Exception e1) {
                    throw new IOException(
                            "RobustHttpInputStream.read() "
                                    + e1.toString());
                }
            }
        }
    }

    public final int read(byte[] data, int index, int count)
            throws IOException {
        while (true) {
            try {
                InterruptibleThread.checkInterrupt();
                int value = stream.read(data, index, count);
                if (value != -1) {
                    offset += value;
                    if (copy != null) {
                        copy.write(data, index, value);
                    }
                }
                return value;
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.toString());
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                close();
                try {
                    open();
                } catch (Exception e1) {
                    throw new IOException(
                            "RobustHttpInputStream.read(...) "
                                    + e1.toString());
                }
            }
        }
    }

    /**
     * Can be called more than once. Errors are ignored, and both fields are cleared so open can
     * start afresh.
     */
    public final void close() throws IOException {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                // ignore
            }
            stream = null;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                // ignore 
            }
            connection = null;
        }
    }

    public final int getProgress() {
        // Returns the percent of the resource delivered, e.g. 1200 of 5000 gives 24; an unknown or
        // zero total gives 0.
        return totalLength > 0 ? offset * 100 / totalLength : 0;
    }

    public static boolean isNetworkAvailable() {
        String networkAvailable;
        // When the application property is present it decides alone: "true" or "t" in any case
        // means available, and any other value means not.
        if ((networkAvailable = JukeBox.m_this
                .getAppProperty("NetworkAvailable")) != null) {
            return networkAvailable.equalsIgnoreCase("true")
                    || networkAvailable.equalsIgnoreCase("t");
        }
        // On network-capable devices, the network counts as unavailable when the device state
        // reads UNKNOWN or ROAMING; other devices are assumed connected.
        if (Device.isNetworkCapable()) {
            String sprintNetworkState = com.zenvario.util.System
                    .getSystemState("sprint.device.network");
            return !"UNKNOWN".equalsIgnoreCase(sprintNetworkState)
                    && !"ROAMING"
                    .equalsIgnoreCase(sprintNetworkState);
        }
        return true;
    }
}
