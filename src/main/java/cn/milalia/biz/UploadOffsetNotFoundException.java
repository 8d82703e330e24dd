package cn.milalia.biz;

/**
 * The upload server gave no "Offset" header for a resumable upload.
 */
public class UploadOffsetNotFoundException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public UploadOffsetNotFoundException() {
		super("Upload offset not found");
	}

}
