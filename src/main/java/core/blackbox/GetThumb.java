/*
 * Renders one page of a document as an image and returns its URL, either as JSON or as a redirect.
 * Request parameters choose the page, the size and whether annotations are drawn. A render job is
 * submitted to BlackBoxServerJobs, and the servlet blocks on a WaitingJobSubscriber until an
 * "image" result arrives. Any failure, including a bad page number, becomes a 500 response.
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

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetThumb extends HttpServlet
{
	private static final Logger sLogger = LogManager.getLogger("GetThumb");

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			String fmt = request.getParameter("fmt");
			String size = request.getParameter("size");
			String page = request.getParameter("page");

			boolean renderAnnots = false;
			String renderAnnotsStr = request.getParameter("renderAnnots");
			if (renderAnnotsStr != null && renderAnnotsStr.equals("true")){
				renderAnnots = true;
			}

			// Pixel size of the thumbnail: "small" gives 320, "medium" gives 640, and any other
			// value or none keeps 1280.
			int thumbSize = 1280;
			int pageNum = 0;
			if (size != null && !size.isEmpty()) {
				if (size.equals("small")) {
					thumbSize = 320;
				} else if (size.equals("medium")) {
					thumbSize = 640;
				}
			}

			if (page != null && !page.isEmpty()) {
				// A non-numeric page throws NumberFormatException, which the catch below turns
				// into a 500. Without a page parameter, page 0 is rendered.
				pageNum = Integer.parseInt(page);
			}

			DocReference docRef = Util.generateAPIDocRef(request);
			if (renderAnnots) {
				docRef.setRenderImageAnnots(true);
			}
			if (ServerConfig.isSessionAuthEnabled()) {
				response.addHeader("TrnAuth", docRef.extraHash);
			}

			JsonOutStream jsonOut = null;
			String returnURI = null;
			if (fmt != null && fmt.equals("data")){
				response.setContentType("application/pdf");
			}
			else {
				jsonOut = new JsonOutStream(response.getOutputStream());
				response.setContentType("application/json");
			}

			WaitingJobSubscriber subscriber = new WaitingJobSubscriber();
			BlackBoxServerJobs.getRenderSubscribe(docRef, pageNum, thumbSize, subscriber);

			WaitingJobSubscriber.WaitingResult result = subscriber.waitForSomething();
			// Results of other types are skipped. A null result ends the wait with returnURI still
			// null, which leads to the "Unable to get thumbnail" error.
			while (result != null) {
				sLogger.debug("got result of type " + result.mType);
				if (result.mError != null) throw new Exception(result.mError.toString());
				if (result.mType.equals("image") && result.mResult != null && result.mError == null)
				{
					ServerJob.Result imageResult = (ServerJob.Result)result.mResult;
						returnURI = "../" + imageResult.getURL();
						if (!ServerConfig.shouldStripURLs()) {
							sLogger.info("Return URI: " + returnURI);
						}
					break;
				}
				result = subscriber.waitForSomething();
			}
			if (returnURI == null) throw new Exception("Unable to get thumbnail");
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
			sLogger.error("Failed to GetThumb", ex);
			ex.printStackTrace(System.err);
			response.sendError(500, ex.getMessage());
		}
	}
}
