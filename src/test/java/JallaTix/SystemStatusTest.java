/*
 * Exercises the SystemStatus resource against a sample installation laid out once in a temporary
 * folder, with the servlet context and the request mocked. All tests share one static
 * SystemStatus, whose context and request fields are set in layOutInstallation before any test
 * runs. The JSON, plain text, Base64, encrypted and attachment forms are each checked. The encoded
 * forms are decoded and compared with the plain text to show that they carry the same report.
 */
package JallaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;

import sample.SampleInstallation;

public class SystemStatusTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File root;
	private static SystemStatus status = new SystemStatus();

	@BeforeClass
	public static void layOutInstallation() throws Exception {
		root = folder.getRoot();
		SampleInstallation.layOut(root);
		status.context = mock(ServletContext.class);
		// The mocked webapp path lies under root/tomcat/webapps, and the tests expect root to be
		// reported as the m-Power location.
		when(status.context.getRealPath("/")).thenReturn(root + "/tomcat/webapps/preflight/");
		when(status.context.getServerInfo()).thenReturn("Test Container");
		status.request = mock(HttpServletRequest.class);
		when(status.request.getScheme()).thenReturn("http");
		when(status.request.getServerName()).thenReturn("localhost");
		when(status.request.getServerPort()).thenReturn(1);
	}

	/**
	 * Undoes the encrypted responses: Base64-decode, then DESede/ECB/PKCS5Padding with this key
	 * string, then UTF-8. A wrong key or bad padding makes doFinal throw.
	 */
	private static String decrypt(String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede")
				.generateSecret(new DESedeKeySpec("TRIPLE_DES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8))));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	/** The report up to its environment section, which holds nothing that changes between two calls. */
	private static String report(String text) {
		// Starting at the first newline drops the report's first line from the comparison. If
		// either marker is missing, indexOf gives -1 and substring throws.
		return text.substring(text.indexOf('\n'), text.indexOf("Memory Settings"));
	}

	@Test
	public void jsonHoldsRootLicenseAndUsers() throws Exception {
		String json = new ObjectMapper().writeValueAsString(status.getJson("MYLIB"));
		assertTrue(json.startsWith("{\"status\":\"success\""));
		// Serializing the root path with Jackson gives the quoted and escaped form the path takes
		// inside the JSON.
		assertTrue(json.contains(new ObjectMapper().writeValueAsString(root.getPath())));
		assertTrue(json.contains("\"title\":\"Sample Temporary License\""));
		// The test expects the database object to list name immediately followed by filepath.
		assertTrue(json.contains("\"name\":\"mrcdb_derby1\",\"filepath\":"));
		assertTrue(json.contains("\"users\":[\"ADMIN\",\"DEVELOPER\"]"));
	}

	@Test
	public void textHoldsEachSection() {
		String text = (String) status.getText("MYLIB").getEntity();
		assertTrue(text.contains("m-Power is not running\nm-Power location: " + root + "\n"));
		assertTrue(text.contains("License\n=======\nFile: " + root + "/tomcat/webapps/mrcjava/WEB-INF/license.dat\nFound: true\nTitle: Sample Temporary License\n"));
		assertTrue(text.contains("Derby Mode: EMBEDDED\nderby.mode: embedded\n"));
		// mrcdb_derby1 has two users and the DICTLIB schema. mrcdb_derby2 is listed from the
		// license although no database was created for it, so it shows Exists: false.
		assertTrue(text.contains("mrcdb_derby1\nMode: embedded\nExists: true\nUsers: [ADMIN, DEVELOPER]\nData Dictionary Schemas: [DICTLIB]\n"));
		assertTrue(text.contains("mrcdb_derby2\nMode: embedded\nExists: false\n"));
		assertTrue(text.contains("Configuration Files\n===================\nPath: " + root + "/tomcat/webapps/mrcjava/WEB-INF/web.xml\nFound: true\nWell-formed: yes\n"));
		assertTrue(text.contains("mrcwebgui/WEB-INF/applicationContext.xml\nFound: false\n"));
		assertTrue(text.contains("System Properties\n=================\n"));
		assertTrue(text.contains("java.version: " + System.getProperty("java.version") + "\n"));
		assertTrue(text.contains("Environment Variables\n=====================\n"));
		assertTrue(text.contains("Memory Settings\n===============\nMax Memory: "));
	}

	@Test
	public void encodedTextDecodesToTheReport() {
		String encoded = (String) status.getBase64Text("MYLIB").getEntity();
		String text = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
		// Two separate reports are compared, and report() trims the parts that may differ between
		// the calls.
		assertEquals(report((String) status.getText("MYLIB").getEntity()), report(text));
	}

	@Test
	public void encryptedTextDecryptsToTheReport() throws Exception {
		String text = decrypt((String) status.getBase64EncryptedText("MYLIB").getEntity());
		assertEquals(report((String) status.getText("MYLIB").getEntity()), report(text));
	}

	@Test
	public void encryptedTextFileIsAnAttachment() throws Exception {
		Response response = status.getBase64EncryptedTextFile("MYLIB");
		// The file name must start with "status" and end in ".txt", with at least one character
		// between them.
		assertTrue(response.getHeaderString("Content-Disposition").matches("attachment; filename=\"status.+\\.txt\""));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		((StreamingOutput) response.getEntity()).write(file);
		assertTrue(decrypt(file.toString("UTF-8")).contains("m-Power location: " + root + "\n"));
	}
}
