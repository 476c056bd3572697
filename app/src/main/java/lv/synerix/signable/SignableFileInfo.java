/*
 * Plain holder for one file entry: the id that lookup methods take, the file name and a title.
 */
package lv.synerix.signable;

public final class SignableFileInfo {

	private String id;

	private String fileName;

	private String title;

	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName( String fileName ) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

}
