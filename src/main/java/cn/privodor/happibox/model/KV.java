package cn.privodor.happibox.model;

import java.io.Serializable;

/**
 * One row of the kv table: a key and its value, which may be null.
 */
public class KV implements Serializable {
	/**
	 * The value is fixed so serialized rows stay readable across builds; change it only if the
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = 8394280605457699649L;
	private String mKey;
	private String mValue;

	public KV(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
