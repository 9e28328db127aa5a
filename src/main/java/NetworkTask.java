/*
 * Sends a text query to a fixed HTTP endpoint on a background thread and hands the reply to the
 * main canvas as a message. The constructor swaps spaces for underscores in the query and records
 * the text length for the Content-Length header. run calls fetch, which POSTs the query as
 * writeUTF bytes, reads the whole body into a string, and returns "error" if any exception occurs.
 * run then turns underscores back into spaces, trims the reply and passes it to
 * MainCanvas.instance.setMessage. The connection and both streams are public fields that fetch
 * clears and refills on each call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkTask extends Thread {
    private String query;
    private String contentLength;
    public HttpConnection connection;
    public InputStream input;
    public OutputStream output;

    public NetworkTask(String text) {
        // Each space becomes one underscore, so "hi there" is sent as "hi_there"; run undoes this
        // on the reply.
        this.query = text.replace(' ', '_');
        // Counts characters of the text, not encoded bytes; the one-for-one replacement above does
        // not change the count.
        this.contentLength = Integer.toString(text.length());
    }

    // writeUTF output without its two-byte length prefix
    private static byte[] toUtf8Bytes(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(text);
            out.flush();
            bytes.flush();
        } catch (IOException e) {
        }
        // For "ab" writeUTF produces four bytes, a length of 2 followed by 'a' and 'b', and the
        // copy below keeps only the last two.
        byte[] raw = bytes.toByteArray();
        byte[] result = new byte[raw.length - 2];
        System.arraycopy(raw, 2, result, 0, raw.length - 2);
        return result;
    }

    private String fetch() {
        // Cleared first so the cleanup code closes only what this call opened.
        this.connection = null;
        this.input = null;
        this.output = null;
        String result;
        try {
            // true asks for timeout exceptions.
            this.connection = (HttpConnection) Connector.open("http://games.example:8080/gamma/req?", Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Language", "en-US");
            this.connection.setRequestProperty("Content-Length", this.contentLength);
            this.output = this.connection.openOutputStream();
            byte[] payload = toUtf8Bytes(this.query);
            this.output.write(payload);
            // Closing the output stream ends the request body before the reply is read.
            this.output.close();
            this.input = this.connection.openInputStream();
            // A status other than 200 becomes an IOException carrying the server's message, which
            // the handler below turns into "error".
            if (this.connection.getResponseCode() != 200) {
                throw new IOException(this.connection.getResponseMessage());
            }
            DataInputStream reader = new DataInputStream(this.input);
            StringBuffer buffer = new StringBuffer();
            while (true) {
                int read = reader.read();
                if (read == -1) {
                    break;
                }
                // Each byte becomes one char, so the reply is read byte for byte rather than
                // decoded as multi-byte text.
                buffer.append((char) read);
            }
            result = buffer.toString();
        } catch (Exception e) {
            String failure = null;
            try {
                // Set before the closes so that a failing close still returns "error".
                failure = "error";
                if (this.input != null) {
                    this.input.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException e2) {
            }
            return failure;
        } catch (Throwable t) {
            try {
                if (this.input != null) {
                    this.input.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException e2) {
            }
            throw t;
        }
        // Success path: the output stream was already closed above, so only the input and
        // connection remain open.
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
        }
        return result;
    }

    public final void run() {
        // fetch returns either the reply body or "error", never null, so the replace and trim
        // below run on a string.
        String response = fetch();
        MainCanvas.instance.setMessage(response.replace('_', ' ').trim());
    }
}
