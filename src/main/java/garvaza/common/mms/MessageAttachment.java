/*
 * Wraps one MMS attachment as a JavaBeans Activation DataHandler, together with a suggested file
 * name, a content id and a content location. An attachment is built either from a File or from any
 * DataSource. For a File, the content type is looked up by file name in one MIME type map shared
 * by the whole process. Reads of content and content type go straight through to the handler.
 */
package garvaza.common.mms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Random;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MimetypesFileTypeMap;

public class MessageAttachment implements Serializable {

    private static final long serialVersionUID = -2349010123480L;
    
    
    /**
     * Never null. Each constructor has a fallback when its first choice is missing: a random name,
     * or the content id in place of the content location.
     */
    private String            suggestedFileName;
    private DataHandler       data;
    
    private String            contentLocation;
    private String            contentId;
    
    
    /**
     * One map shared by every file-based attachment. getMimeTypesFileTypeMap decides when it is
     * created.
     */
    private static MimetypesFileTypeMap   mimeTypesFileTypeMap;
    
    /**
     * The content id and location both default to the file name. For example, a file photo.jpg
     * gives the id and location photo.jpg.
     */
    public MessageAttachment(File file) {
        suggestedFileName = file.getName();
        contentId = suggestedFileName;
        contentLocation = suggestedFileName;
        data = new DataHandler(getFileDataSource(file));

    }

    /**
     * The caller's id and location are stored as given. Unlike the DataSource variant, this
     * constructor does not strip angle brackets.
     */
    public MessageAttachment(File file, String contentLocation, String contentId) {
        this.suggestedFileName = file.getName();
        this.data = new DataHandler(getFileDataSource(file));
        this.contentLocation = contentLocation;
        this.contentId = contentId;
    }

    public MessageAttachment(DataSource ds) {
        this.suggestedFileName = ds.getName();
        if (suggestedFileName==null) {
            // no name from the source: use a random one
            suggestedFileName = Math.abs(new Random().nextInt())+".dat";
        }
        this.contentId = suggestedFileName;
        this.contentLocation = suggestedFileName;
        data = new DataHandler(ds);
    }

    /**
     * contentId must not be null, because its first use calls startsWith on it. A value such as
     * <img1> is stored as img1. The suggested name prefers contentLocation and falls back to the
     * stripped id; the data source's own name is ignored here.
     */
    public MessageAttachment(DataSource ds, String contentLocation, String contentId) {
        // strip enclosing angle brackets from the content id
        if (contentId.startsWith("<") && contentId.endsWith(">")) {
            contentId = contentId.substring(1, contentId.length()-1);
        }
        this.contentLocation = contentLocation;
        this.contentId = contentId;
        if (contentLocation!=null) {
            this.suggestedFileName = contentLocation;
        } else {
            this.suggestedFileName = contentId;
        }
    	data = new DataHandler(ds);
    }

    /**
     * @return the suggestedFileName
     */
    public String getSuggestedFileName() {
        return suggestedFileName;
    }

    /**
     * getInputStream
     * 
     * @return
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        return data.getInputStream();
    }

    /**
     * getContentType
     * 
     * @return
     */
    public String getContentType() {
        // The data source reports the content type. For a file attachment, that is the shared
        // map's lookup on the file name.
        return data.getContentType();
    }

    public DataHandler getDataHandler() {
        return data;
    }

    
    /**
     * 
     * @param mimeTypesMap
     */
    public static void setMimeTypesFileTypeMap(MimetypesFileTypeMap mimeTypesMap) {
        mimeTypesFileTypeMap = mimeTypesMap;
    }

    /**
     * A default map is created on first use if none was set. A map set later through
     * setMimeTypesFileTypeMap affects only file sources built after that call, because each
     * FileDataSource keeps the map it was given.
     */
    private static MimetypesFileTypeMap getMimeTypesFileTypeMap() {
        
        if (mimeTypesFileTypeMap == null) {
            mimeTypesFileTypeMap = new MimetypesFileTypeMap();
        }
        return mimeTypesFileTypeMap;
    }

    private DataSource getFileDataSource(File file) {
        
        FileDataSource ds = new FileDataSource(file);
        ds.setFileTypeMap(getMimeTypesFileTypeMap());        
        return ds;
    }


    /**
     * @return the contentId
     */
    public String getContentId() {
        return contentId;
    }


    /**
     * @return the contentLocation
     */
    public String getContentLocation() {
        return contentLocation;
    }
    
    

}
