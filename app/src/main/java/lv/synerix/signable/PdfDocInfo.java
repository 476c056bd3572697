/*
 * Carries one PDF's file name, version, page count and metadata, set through package-private
 * setters. PdfSignableDocument.getInfo builds a new instance on each call, filling every field
 * from the open document. Each metadata getter reads through to the stored properties object.
 */
package lv.synerix.signable;

import java.util.Date;

import lv.eparaksts.pdf.PdfDocumentProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only view of the document's version, file name and metadata. Every metadata getter returns
 * null when no properties were set.
 */
public final class PdfDocInfo extends SignableDocInfo {
	
	private final static Logger logger = LogManager.getLogger(PdfDocInfo.class);
	
	private String fileName;
	private String version;
	/**
	 * Held by reference, so the metadata getters return whatever this object reports when they are
	 * called; setProperties is the one public setter.
	 */
	private PdfDocumentProperties properties;
	/**
	 * Stays 0 until setPageCount runs.
	 */
	private int pageCount;

	/**
	 * Package-private, so only classes in this package create instances, as getInfo does.
	 */
	PdfDocInfo() {
	}

	public String getFileName() {
		return fileName;
	}

	void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVersion() {
		return version;
	}

	void setVersion(String version) {
		this.version = version;
	}

	public int getPageCount() {
		return pageCount;
	}

	void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setProperties(PdfDocumentProperties properties) {
		this.properties = properties;
	}
	
	public String getTitle() {
		return properties != null ? properties.getTitle() : null;
	}

	public String getSubject() {
		return properties != null ? properties.getSubject() : null;
	}

	public String getCreator() {
		return properties != null ? properties.getCreator() : null;
	}

	public String getAuthor() {
		return properties != null ? properties.getAuthor() : null;
	}

	public String getProducer() {
		return properties != null ? properties.getProducer() : null;
	}

	public String getKeywords() {
		return properties != null ? properties.getKeywords() : null;
	}

	public Date getModificationDate() {
		return properties != null ? properties.getModificationDate() : null;
	}

	public Date getCreationDate() {
		return properties != null ? properties.getCreationDate() : null;
	}

}
