package ch.dunes.plugin.jcn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.net.pop3.POP3Client;

/**
 * Headers are read once at construction. getBody goes back to the server on every call.
 */
public final class JPOP3Message {

    private final Properties properties = new Properties();
    private final POP3Client pop3Client;
    private final int messageId;
    
    JPOP3Message(int mid, POP3Client client) throws IOException {
        messageId = mid;
        pop3Client = client;
        readHeader();
    }
    
    private void readHeader() throws IOException {
        // TOP with one body line fetches the header block. Lines are parsed up to the empty line
        // that ends the headers; closing the reader skips the rest. A refused TOP leaves no headers.
        Reader reader = pop3Client.retrieveMessageTop(messageId, 1);
        if (reader == null) {
            return;
        }
        BufferedReader sReader = new BufferedReader(reader);
        try {
        	
        	String line = sReader.readLine();
        	while (line != null && line.length() > 0) {
                parseHeaderLine(line);
                line = sReader.readLine();
            }
		} finally {
			sReader.close();
		}
    }
    
    private void parseHeaderLine(String line) {
        int index = line.indexOf(':');
        // Lines without a colon, or with nothing after it, are skipped, which includes folded
        // continuation lines.
        if (index == -1 || line.length() <= index + 1) {
            return;
        }
        String key = line.substring(0, index);
        // Skips the colon and the blanks around the value. "Subject: Hi" gives key "Subject" and
        // value "Hi".
        String val = line.substring(index + 1).trim();
        // A repeated header keeps only its last value. Keys are case-sensitive.
        properties.put(key, val);
    }
    
    /**
     * Mark message as deleted on server.
     * 
     * @throws IOException
     */
    public void deleteFromServer() throws IOException {
        pop3Client.deleteMessage(messageId);
    }
    
    /**
     * Return value of an header.
     * @param key Header type or key.
     * @return Header content.
     */
    public String getHeader(String key) {
        return properties.getProperty(key);
    }
    
    /**
     * Return the ID of the mail.
     * @return ID.
     */
    public Number getId() {
        return messageId;
    }
    
    /**
     * From-Header.
     * @return From-Header.
     */
    public String getFrom() {
        return getHeader("From");
    }
    
    /**
     * To-Header.
     * @return To-Header.
     */
    public String getTo() {
        return getHeader("To");
    }
    /**
     * Subject from mail.
     * @return subject.
     */
    public String getSubject() {
        return getHeader("Subject");
    }
    
    /**
     * Get body of mail as string. Returns the body of mail as one
     * string.
     * @return Body of mail, or null when the server refuses the message.
     * @throws IOException
     */
    public String getBody() throws IOException{

        // RETR returns the whole message, headers included, not only the body.
        Reader reader = pop3Client.retrieveMessage(messageId);
        if (reader == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        
        try {
            int c = reader.read();
            while (c != -1) {
                writer.write(c);
                c = reader.read();
            }
        } finally {
            reader.close();
        }

        writer.flush();
        writer.close();

        return writer.getBuffer().toString();
    }
}
