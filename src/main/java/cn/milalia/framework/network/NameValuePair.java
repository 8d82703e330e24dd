package cn.milalia.framework.network;

/**
 * A name with a value: a request header, a form field or a file field (name, local path).
 */
public class NameValuePair<T> {

	public String name;
	/**
	 * May be null: a header then sends "", and a form field sends the text "null".
	 */
	public T value;

	public NameValuePair(String name, T value) {
		this.name = name;
		this.value = value;
	}

}
