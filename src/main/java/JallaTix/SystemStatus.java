/*
 * Exposes a JAX-RS resource that gathers a status snapshot of the installation and returns it as
 * JSON, plain text, Base64 text, Triple DES encrypted text or a downloadable encrypted file. Each
 * request finds the installation root by climbing three levels above the web app's real path. It
 * then builds a Service on that root to probe whether the host URL answers and to read the
 * license, tool properties, Derby databases and four XML configuration files. The JSON endpoint
 * returns these objects as an ordered list, while every text endpoint calls generateStatusText and
 * then encodes or encrypts its result.
 */
package JallaTix;

import com.jaldelor.http.ResponseJson;
import com.jaldelor.systemstatus.DerbyDatabase;
import com.jaldelor.systemstatus.License;
import com.jaldelor.systemstatus.PlainTextRenderer;
import com.jaldelor.systemstatus.Service;
import com.jaldelor.systemstatus.ToolProperties;
import com.jaldelor.systemstatus.TripleDESUtils;
import com.jaldelor.systemstatus.XmlFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("/{mrclib}/systemStatus")
public class SystemStatus {
	private static final long serialVersionUID = 1L;

    /**
     * Injected per request; the scheme, server name and port of this request form the host URL
     * that is probed.
     */
    @Context
    HttpServletRequest request;
    @Context
    HttpServletResponse response;
    /**
     * Supplies the deployed web app's real filesystem path and the container's server info string.
     */
    @Context
    ServletContext context;
	
    /**
     * The list is positional: root path, license, server info, tool properties, Derby map, running
     * flag, four XML files, then the server-mode config. A client that reads entries by index
     * breaks if items are added or reordered.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public ResponseJson getJson(@PathParam("mrclib") String mrclib) {
    	String realPath = context.getRealPath("/");
    	String serverInfo = context.getServerInfo();
    	
    	// Comes back empty when the real path has too few ancestors, and Service is still built on
    	// that value.
    	String mpowerRootPath = getMPowerRootPathFromRealPath(realPath);
    	String hostURL = String.format("%s://%s:%d", request.getScheme(), request.getServerName(), request.getServerPort());
    	System.out.printf("The hostURL is %s.%n", hostURL);
    	
    	Service service = new Service(mpowerRootPath);
    	
    	boolean isMpowerRunning = service.isMpowerUp(hostURL);
    	License license = service.getLicense();
    	ToolProperties toolProperties = service.getToolProperties();
    	// The Derby mode decides whether each DerbyDatabase uses the embedded driver or the client
    	// driver with serverModeConfig.
    	boolean isEmbedded = toolProperties.getDerbyMode() == ToolProperties.DerbyMode.EMBEDDED;
    	DerbyDatabase.ServerModeConnectionConfig serverModeConfig = service.getDerbyServerModeConnectionConfig();
    	// The license must be read first because its entries name the databases to look up.
    	Map<String, DerbyDatabase> derbyDatabases = service.getDerbyDatabases(license.getEntries(), isEmbedded, serverModeConfig);
    	XmlFile mrcjavaWebXml = service.getMrcJavaWebXmlFile();
    	XmlFile mrcwebguiWebXml = service.getMrcWebGuiWebXmlFile();
    	XmlFile mrcjavaSpringContextXml = service.getMrcJavaSpringContextXmlFile();
    	XmlFile mrcwebguiSpringContextXml = service.getMrcWebGuiSpringContextXmlFile();
    	

        List<Object> data = new ArrayList<Object>();
        data.add(mpowerRootPath);
        data.add(license);
        data.add(serverInfo);
        data.add(toolProperties);
        data.add(derbyDatabases);
        data.add(isMpowerRunning);
        data.add(mrcjavaWebXml);
        data.add(mrcwebguiWebXml);
        data.add(mrcjavaSpringContextXml);
        data.add(mrcwebguiSpringContextXml);
        data.add(serverModeConfig);
        return new ResponseJson("success", "System Status Placeholder", data);
    }


    /**
     * This method determines and returns the mpower location based on where the preflight app is located,
     * by going three directory levels up from the current app directory.
     *
     * @param realPath - The current app's directory
     * @return mPower's root path, or an empty string if there are not enough parent directories
     */
    private String getMPowerRootPathFromRealPath(String realPath) {
    	System.out.printf("%nThe real path of the preflight app is %s.%n", realPath);
    	File f = new File(realPath);
    	
    	// Example: /opt/app/tomcat/webapps/preflight/ gives parent webapps, grandparent tomcat and
    	// a result of /opt/app. If the grandparent is the filesystem root, getParent returns null
    	// rather than an empty string.
    	File parent = f.getParentFile();
    	if (parent != null) {
        	File grandParent = parent.getParentFile();
    		if (grandParent != null) {
        		return grandParent.getParent();
    		}
    	}
    	
    	return "";
	}

	@GET
    @Path("/text")
    @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
    public Response getText(@PathParam("mrclib") String mrclib) {
        // The report is rebuilt on every call, so each request probes the host again and rereads
        // the license and databases.
        return Response.ok(generateStatusText()).build();
    }

	@GET
    @Path("/encodedText")
    @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
    public Response getBase64Text(@PathParam("mrclib") String mrclib) {
		// Encodes the report's UTF-8 bytes, so the client must decode them as UTF-8 to recover
		// non-ASCII characters.
		String encodedText = Base64.getEncoder().encodeToString(generateStatusText().getBytes(StandardCharsets.UTF_8));
        return Response.ok(encodedText).build();
    }


    @GET
    @Path("/encryptedText")
    @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
    public Response getBase64EncryptedText(@PathParam("mrclib") String mrclib) {
    	String encryptedText = null;
    	
    	// Any failure here, including one while building the report, answers HTTP 500 with the
    	// exception message as the body.
    	try {
    		TripleDESUtils tdes = new TripleDESUtils("TRIPLE_DES_KEY_PLACEHOLDER");
    		encryptedText =  tdes.encrypt(generateStatusText());
    	} catch (Exception error) {
    		encryptedText = error.getMessage();
    		error.printStackTrace();
    		return Response.serverError().entity(encryptedText).build();
    	}
    	
        return Response.ok(encryptedText).build();
    }

    @GET
    @Path("/encryptedTextFile")
    @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
    public Response getBase64EncryptedTextFile(@PathParam("mrclib") String mrclib) {
    	File temp = null;
    	String encryptedText = null;
    	try {
    		// The file is created first so the catch block can delete it if encryption or writing
    		// fails; temp stays null only when creation itself throws.
    		temp = File.createTempFile("status-", ".txt");
    		
    		TripleDESUtils tdes = new TripleDESUtils("TRIPLE_DES_KEY_PLACEHOLDER");
    		encryptedText =  tdes.encrypt(generateStatusText());
    		// Closing the writer flushes the ciphertext to disk before the file is streamed back.
    		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8))) {
    			out.write(encryptedText);
    		}
    	} catch (Exception error) {
    		encryptedText = error.getMessage();
    		error.printStackTrace();
    		if (temp != null) temp.delete();
    		return Response.serverError().entity(encryptedText).build();
    	}
    	
    	// Serve the temp file as an attachment with a random file name, and delete it once served.
    	final File served = temp;
    	// The body is written only when the container streams the response, and the finally
    	// deletes the file even if the copy throws.
    	Response.ResponseBuilder rb = Response.ok((StreamingOutput) out -> {
    		try {
    			Files.copy(served.toPath(), out);
    		} finally {
    			served.delete();
    		}
    	});
    	// A random UUID in the download name keeps successive downloads from sharing one file name
    	// on the client.
    	rb.header("Content-Disposition", "attachment; filename=\"status" + UUID.randomUUID() + ".txt\"");
    	
        return rb.build();
    }

	/**
     * Builds the plain text system status report.
     */
    private String generateStatusText() {
    	// Collects the same inputs, in the same order, as getJson, so the text and JSON views
    	// report the same sources.
    	String realPath = context.getRealPath("/");
    	String serverInfo = context.getServerInfo();
    	String mpowerRootPath = getMPowerRootPathFromRealPath(realPath);
    	String hostURL = String.format("%s://%s:%d", request.getScheme(), request.getServerName(), request.getServerPort());
    	System.out.printf("The hostURL is %s.%n", hostURL);
    	
    	Service service = new Service(mpowerRootPath);
    	
    	boolean isMpowerRunning = service.isMpowerUp(hostURL);
    	License license = service.getLicense();
    	ToolProperties toolProperties = service.getToolProperties();
    	boolean isEmbedded = toolProperties.getDerbyMode() == ToolProperties.DerbyMode.EMBEDDED;
    	DerbyDatabase.ServerModeConnectionConfig serverModeConfig = service.getDerbyServerModeConnectionConfig();
    	Map<String, DerbyDatabase> derbyDatabases = service.getDerbyDatabases(license.getEntries(), isEmbedded, serverModeConfig);
    	XmlFile mrcjavaWebXml = service.getMrcJavaWebXmlFile();
    	XmlFile mrcwebguiWebXml = service.getMrcWebGuiWebXmlFile();
    	XmlFile mrcjavaSpringContextXml = service.getMrcJavaSpringContextXmlFile();
    	XmlFile mrcwebguiSpringContextXml = service.getMrcWebGuiSpringContextXmlFile();
    	

    	StringBuilder sb = new StringBuilder();
    	// Date.toString prints the current time in the JVM's default time zone.
    	sb.append(new Date());
    	sb.append("\n\nm-Power System Status Check\n");
    	sb.append("===========================\n");
    	// Server info is shown only when the host probe succeeds.
    	if (isMpowerRunning)
    		sb.append("m-Power is up and running in ").append(serverInfo).append("\n");
    	else
    		sb.append("m-Power is not running\n");
    	
    	sb.append("m-Power location: ").append(mpowerRootPath).append("\n\n");
    	
    	// Sections follow a fixed order. License, tool properties, Derby databases and the four
    	// configuration files each get a trailing newline. System properties, environment
    	// variables and memory settings are appended exactly as the renderer returns them.
    	PlainTextRenderer r = new PlainTextRenderer();
/* LICENSE */
    	sb.append(r.renderLicense(license)).append("\n");
/* Tool Properties */    	
    	sb.append(r.renderToolProperties(toolProperties)).append("\n");
/* Derby Databases */    	
    	sb.append(r.renderDerbyDatabases(derbyDatabases)).append("\n");
/* Configuration Files */    	    	
    	sb.append("Configuration Files\n")
    		.append("===================\n");
    	sb.append(r.renderConfigFile(mrcjavaWebXml)).append("\n");
    	sb.append(r.renderConfigFile(mrcwebguiWebXml)).append("\n");
    	sb.append(r.renderConfigFile(mrcjavaSpringContextXml)).append("\n");
    	sb.append(r.renderConfigFile(mrcwebguiSpringContextXml)).append("\n");
/* System Properties */    	
    	sb.append(r.renderSystemProperties());
/* Environment Variables */    	
    	sb.append(r.renderEnvironmentVariables());
/* Memory Settings */
    	sb.append(r.renderMemorySettings());

		return sb.toString();
	}

}
