/*
 * Marks a path as an encrypted file so that decryption can take a typed argument; it adds no state
 * or behaviour beyond File.
 */
package com.bralelix.sse;

import java.io.File;

/**
 * An encrypted file handed to {@link Encryptor#unzipAndDecryptFile}. It is a plain {@link File},
 * so the windows can list, rename and show it like any other.
 */
public class CryptFile extends File {

	private static final long serialVersionUID = 1L;

	/** @param absolutePath path of the .enc file */
	public CryptFile(String absolutePath) {
		super(absolutePath);
	}
}
