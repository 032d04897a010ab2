/*
 * Checks how MessageAttachment derives its content id, content location, suggested file name and
 * content type, once from a file and once from a data source with a content id.
 */
package garvaza.common.mms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.activation.DataSource;
import com.sun.istack.ByteArrayDataSource;

import org.junit.Test;

public class MessageAttachmentTest {

    @Test
    public void fileFormNamesEverythingAfterTheFile() throws Exception {
        // A temp file gets a name chosen by the system, so the assertions compare against
        // file.getName() rather than a fixed text.
        File file = File.createTempFile("photo", ".txt");
        Files.write(file.toPath(), "hello".getBytes());
        MessageAttachment attachment = new MessageAttachment(file);
        assertEquals(file.getName(), attachment.getContentId());
        assertEquals(file.getName(), attachment.getContentLocation());
        assertEquals("hello", new String(attachment.getInputStream().readAllBytes()));
        file.delete();
    }

    @Test
    public void dataSourceFormStripsBracketsAndPrefersTheLocation() throws Exception {
        DataSource ds = new ByteArrayDataSource("x".getBytes(), "text/plain");
        // The id loses its angle brackets, and with no location it also serves as the suggested
        // file name; given a location, as in the next attachment, the location wins.
        MessageAttachment noLocation = new MessageAttachment(ds, null, "<img1>");
        assertEquals("img1", noLocation.getContentId());
        assertEquals("img1", noLocation.getSuggestedFileName());
        MessageAttachment located = new MessageAttachment(ds, "a.txt", "<img1>");
        assertEquals("a.txt", located.getSuggestedFileName());
        assertEquals("text/plain", located.getContentType());
    }

}
