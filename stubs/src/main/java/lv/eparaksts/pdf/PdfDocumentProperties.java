// Stand-in for the eparaksts PDF signing library, written for this project from its callers: the document information dictionary (title, author, dates...) as read from the file.
package lv.eparaksts.pdf;

import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;

public class PdfDocumentProperties {

    private final String title;
    private final String subject;
    private final String creator;
    private final String author;
    private final String producer;
    private final String keywords;
    private final Date creationDate;
    private final Date modificationDate;

    PdfDocumentProperties(PDDocumentInformation info) {
        title = info.getTitle();
        subject = info.getSubject();
        creator = info.getCreator();
        author = info.getAuthor();
        producer = info.getProducer();
        keywords = info.getKeywords();
        creationDate = toDate(info.getCreationDate());
        modificationDate = toDate(info.getModificationDate());
    }

    private static Date toDate(Calendar calendar) {
        return calendar != null ? calendar.getTime() : null;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public String getCreator() {
        return creator;
    }

    public String getAuthor() {
        return author;
    }

    public String getProducer() {
        return producer;
    }

    public String getKeywords() {
        return keywords;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }
}
