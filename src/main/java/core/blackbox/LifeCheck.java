/*
 * Answers a liveness probe with an empty body: the default status when BlackBoxServerJobs reports
 * alive, and 500 when it does not.
 */
package core.blackbox;

import core.shared.BlackBoxServerJobs;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LifeCheck extends HttpServlet
{

	private static final Logger sLogger = LogManager.getLogger("LifeCheck");

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		sLogger.debug("Recieved life check");
		if(BlackBoxServerJobs.getLifeCheck())
		{
			response.setContentLength(0);
			sLogger.debug("Passed life check");
		}
		else{
			sLogger.debug("Failed life check");
			response.setContentLength(0);
			response.setStatus(500);
		}
	}

}
