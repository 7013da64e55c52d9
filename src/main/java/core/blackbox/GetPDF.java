/*
 * Serves a document as a PDF URL. doGet takes one of three paths. A POST uploads an XFDF part that
 * handleXFDFMerge saves and merges into the document. A pdfa value other than "false" or "0" makes
 * handlePDFA save that value and run a doc-mod job. Otherwise the document is fetched locally and
 * its public or linearized PDF URL is used. Both helpers block on a WaitingJobSubscriber until a
 * "docmod" result gives the URL, which doGet writes as JSON or redirects to; any exception becomes
 * a 500 response.
 */
package core.blackbox;

import core.shared.BlackBoxServerJobs;
import core.shared.DocReference;
import core.shared.JsonOutStream;
import core.shared.ServerConfig;
import core.shared.ServerJob;
import core.shared.Util;
import core.shared.WaitingJobSubscriber;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPDF extends HttpServlet
{
	private static final Logger sLogger = LogManager.getLogger("GetPDF");
	/**
	 * Copy buffer size, in bytes, used when streaming the uploaded XFDF part to disk.
	 */
	private static final int FILE_BUFSIZE = 65536;

	/**
	 * Returns the "../"-prefixed URL of the doc-mod result. It returns null if the subscriber runs
	 * out of results before a "docmod" one arrives, and rethrows any result carrying an error as
	 * an Exception.
	 */
	String handlePDFA(DocReference docRef, String uri, String pdfa, JsonOutStream jsonStream) throws Exception {
		String returnURI = null;

		sLogger.info("Doing pdfa conversion...");
		WaitingJobSubscriber subscriber = new WaitingJobSubscriber();
		String reqID = Util.createUniqueHash(uri);

		File temp = Util.createInternalTempFile("getpdfa", "pdfa", "AuxUpload");
		OutputStream os = new FileOutputStream(temp);
		byte[] conformanceBytes = pdfa.getBytes(StandardCharsets.UTF_8);
		// The conformance string itself becomes the file contents, and the string returned by the
		// copy names the saved file.
		String hashstring = Util.copyStreamWithHash(new ByteArrayInputStream(conformanceBytes), os, 4096);

		File saveLoc = new File(Util.mapToInternalLocation("AuxUpload/" + hashstring + ".pdfa"));
		// If a file of that name already exists, the new copy is deleted and the existing file is
		// reused. The stream is closed on both branches before the temp file is moved or deleted.
		if (!saveLoc.exists()) {
			saveLoc.getParentFile().mkdirs();
			os.close();
			os = null;
			try {
				FileUtils.moveFile(temp, saveLoc);
			} catch (FileExistsException e) {
				temp.delete();
				sLogger.error("File " + saveLoc + " already exists.");
			}
		} else {
			os.close();
			temp.delete();
		}

		ArrayList<String> mergeElements = new ArrayList<String>();
		// Backslashes are turned into forward slashes so a Windows path is passed in slash form.
		mergeElements.add(saveLoc.toString().replace("\\","/"));
		BlackBoxServerJobs.getDocModSubscribe(docRef, reqID, mergeElements, subscriber);

		sLogger.debug("waiting for first result");
		WaitingJobSubscriber.WaitingResult result = subscriber.waitForSomething();
		// A null result ends the wait. Results of other types are forwarded to jsonStream, when
		// one is given, as they arrive.
		while (result != null) {
			sLogger.debug("got result of type " + result.mType);
			if (result.mError != null) throw new Exception(result.mError.toString());
			if (result.mType.equals("docmod") && result.mResult != null)
			{
				ServerJob.Result dmr = (ServerJob.Result)result.mResult;
				// The job's URL is made relative to the parent of this servlet's path.
				returnURI = "../" + dmr.getURL();
				if (!ServerConfig.shouldStripURLs()) {
					sLogger.info("Return URI: " + returnURI);
				}
				break;
			}
			else if (result.mType != null && result.mResult != null && result.mError == null)
			{
				if (jsonStream != null) {
					jsonStream.sendKeyAndObject(result.mType, result.mResult);
				}
			}
			sLogger.debug("waiting for result in loop");
			result = subscriber.waitForSomething();
		}

		return returnURI;
	}

	/**
	 * Unlike handlePDFA, errors here are caught and logged, the temp file is deleted and null is
	 * returned, which doGet reports as "Unable to get PDF".
	 */
	String handleXFDFMerge(DocReference docRef, String uri, Part data) throws Exception {
		String returnURI = null;

		File temp = Util.createStaticTempFile("aul", "xfdf", "AuxUpload/");
		try (
				OutputStream incomingData = new FileOutputStream(temp);
				InputStream partContent = data.getInputStream()
		)
		{
			// Get file
			String currentTime = Long.toString(System.currentTimeMillis());
			String fileHash = Util.copyStreamWithHash(partContent, incomingData, FILE_BUFSIZE);
			// The current time is mixed in, so the same XFDF uploaded at a different millisecond
			// gets a different name input and is stored separately.
			String hashString = Util.createUniqueHash(currentTime + fileHash);

			// Move to static location
			File saveLoc = new File(Util.mapToStaticLocation("AuxUpload/" + hashString + ".xfdf"));
			// If a file with this name already exists, the move is skipped and the existing file
			// is merged.
			if (!saveLoc.exists()) {
				saveLoc.getParentFile().mkdirs();
				FileUtils.moveFile(temp, saveLoc);
			}

			// Run doc mod job
			String reqID = Util.createUniqueHash(uri);
			ArrayList<String> mergeElements = new ArrayList<String>();
			mergeElements.add(saveLoc.toString().replace("\\","/"));

			WaitingJobSubscriber subscriber = new WaitingJobSubscriber();
			BlackBoxServerJobs.getDocModSubscribe(docRef, reqID, mergeElements, subscriber);

			sLogger.debug("waiting for first result");
			WaitingJobSubscriber.WaitingResult result = subscriber.waitForSomething();
			// Results of other types are ignored here; only an error or a "docmod" result with a
			// value ends the loop early.
			while (result != null) {
				if (result.mError != null) throw new Exception(result.mError.toString());
				if (result.mType.equals("docmod") && result.mResult != null)
				{
					ServerJob.Result dmr = (ServerJob.Result)result.mResult;
					returnURI = "../" + dmr.getURL();
					if (!ServerConfig.shouldStripURLs()) {
						sLogger.info("Return URI: " + returnURI);
					}
					break;
				}

				sLogger.debug("waiting for result in loop");
				result = subscriber.waitForSomething();
			}
		} catch (Exception e) {
			temp.delete();
			sLogger.error(e);
		}

		return returnURI;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			String uri = request.getParameter("uri");
			// avoid doing document access check if this is just a health check request
			if (!ServerConfig.isHealthCheckRequest(uri) &&
					 ServerConfig.shouldPreventRawDocumentAccess()) {
				response.sendError(403, "Your server administrator has disabled pdf document access");
				return;
			}
			String shouldLinearize = request.getParameter("linearize");
			boolean linearize = false;
			String returnURI = null;
			JsonOutStream jsonOut = null;
			// Only the exact value "true" turns on linearization; any other value, or no value,
			// leaves it off.
			if (shouldLinearize != null && shouldLinearize.equals("true")){
				linearize = true;
			}

			DocReference docRef = Util.generateAPIDocRef(request);
			if (ServerConfig.isSessionAuthEnabled()) {
				// When session auth is on, the document reference's extra hash is returned in the
				// TrnAuth header.
				response.addHeader("TrnAuth", docRef.extraHash);
			}

			String pdfa = request.getParameter("pdfa");



			// A POST always takes the XFDF path, whatever pdfa holds. On a GET, pdfa=false or
			// pdfa=0 falls through to the plain fetch.
			if (request.getMethod().equals("POST")) {
				Part xfdfData = request.getPart("xfdf");
				if (xfdfData == null) throw new Exception("Failed to find XFDF part data.");
				returnURI = handleXFDFMerge(docRef, uri, xfdfData);
			} else if (pdfa != null && !pdfa.equals("false") && !pdfa.equals("0")) {
				returnURI = handlePDFA(docRef, uri, pdfa, jsonOut);
			} else {
				// Blocks until the document is available locally, before its URL is built.
				docRef.fetchLocalBlocking(request, linearize);
				if (linearize) {
					returnURI = "../" + docRef.linearizedPDFURL();
				} else {
					returnURI = "../" + docRef.publicPDFURL();
				}
			}


			String fmt = request.getParameter("fmt");
			// With fmt=data, jsonOut stays null and the reply is a redirect to the PDF. Any other
			// fmt, or none, gives a JSON body holding the URL.
			if (fmt != null && fmt.equals("data")){
				response.setContentType("application/pdf");
			}
			else {
				jsonOut = new JsonOutStream(response.getOutputStream());
				response.setContentType("application/json");
			}

			// This check runs after the content type is set, so a failure still reaches the catch
			// below and becomes a 500 with this message.
			if (returnURI == null) throw new Exception("Unable to get PDF");

			if (jsonOut != null) {
				jsonOut.sendURI(returnURI);
				jsonOut.close();
			} else {
				response.sendRedirect(returnURI);
			}

		}
		catch (Exception ex)
		{
			/* no such document, etc should all get caught in here */
			sLogger.error("Failed to GetPDF: ", ex);
			ex.printStackTrace(System.err);
			response.sendError(500, ex.getMessage());
		}
	}
}
