/*
 * Stand-in for the skin client library's Binary (the maker's library is not served): binary data
 * that a program hands over, read from a file.
 */
package de.evmevel.skin.components.extra;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Binary data, such as an image, read from a file that a program names.
 */
public class Binary {

	private byte[] data;

	public Binary(String fileName) throws IOException {
		data = Files.readAllBytes(Paths.get(fileName));
	}

	public byte[] toByteArray() {
		return data;
	}
}
