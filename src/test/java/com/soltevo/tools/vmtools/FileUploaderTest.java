/*
 * Uploads a file through the uploadfile action and reads it back over HTTPS from the datastore's
 * /folder URL to compare byte for byte. Also checks exit code 1 and the stderr messages for a
 * missing local file and an unknown datastore.
 */
package com.soltevo.tools.vmtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.ws.TrustAllSSL;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.utils.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUploaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void uploadFile() throws Exception {
		// Timestamped name keeps runs from colliding on the datastore.
		File file = folder.newFile("upload-" + System.currentTimeMillis() + ".iso");
		// Three full chunks plus 7 bytes make the last read a partial one; bytes counting up from
		// i expose any reordered or dropped chunk.
		byte[] content = new byte[3 * VmwareService.CHUNCK_LEN + 7];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) i;
		Files.write(file.toPath(), content);

		assertEquals(0, Cli.action("uploadfile", file.getPath(), "LocalDS_0", "uploads").exitCode);

		// GET on the datastore folder URL, with datacenter DC0 and the "uploads" folder given to
		// the action.
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + Cli.HOST + "/folder/uploads/"
				+ file.getName() + "?dcPath=DC0&dsName=LocalDS_0").openConnection();
		connection.setSSLSocketFactory(TrustAllSSL.getTrustContext().getSocketFactory());
		InputStream in = connection.getInputStream();
		assertArrayEquals(content, IOUtils.toByteArray(in));
		in.close();
	}

	@Test
	public void uploadMistakes() throws Exception {
		Cli missingFile = Cli.action("uploadfile", "/no/such/file.iso", "LocalDS_0", "iso");
		assertEquals(1, missingFile.exitCode);
		assertTrue(missingFile.err.contains("File not found: /no/such/file.iso"));

		// The local file exists but is empty, so only the datastore lookup fails.
		Cli unknownDatastore = Cli.action("uploadfile", folder.newFile().getPath(), "NoSuchDS", "iso");
		assertEquals(1, unknownDatastore.exitCode);
		assertTrue(unknownDatastore.err.contains("Datastore not found: NoSuchDS"));
	}
}
