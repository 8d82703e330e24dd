package cn.milalia.biz;

/**
 * The upload server gave no "Offset" header for a resumable upload.
 */
public class UploadOffsetNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UploadOffsetNotFoundException() {
		super("Upload offset not found");
	}

}
