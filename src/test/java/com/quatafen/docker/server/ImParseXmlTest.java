/*
 * Checks that ImParseXml, given the path of an XML file, returns for a tag name the text values of
 * that element's children in document order: the server element gives its ip and port, the buddy
 * element gives its one ip.
 */
package com.quatafen.docker.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ImParseXmlTest {
	@Test
	public void readsTheChildValuesOfEachNode() throws Exception {
		File f = File.createTempFile("docker_server", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), ("<Server><server><ip>127.0.0.1</ip><port>8281</port></server>"
				+ "<buddy><ip>127.0.0.2</ip></buddy></Server>").getBytes("UTF-8"));
		ImParseXml xml = new ImParseXml(f.getPath());
		assertEquals(Arrays.asList("127.0.0.1", "8281"), xml.readXml("server"));
		assertEquals(Arrays.asList("127.0.0.2"), xml.readXml("buddy"));
	}
}
