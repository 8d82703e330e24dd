package cn.milalia.framework.network;

/**
 * The body of a raw POST sent by {@link HttpClient#postBytes}.
 */
public class HttpRequest {

	/**
	 * postBytes sends a null body as zero bytes.
	 */
	private byte[] body;

	public HttpRequest() {
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}

}
