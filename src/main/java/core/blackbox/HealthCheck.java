/*
 * Reports server health as an empty response. It sends the default status when BlackBoxServerJobs
 * reports healthy, otherwise a configured custom code or the last status BlackBoxServerJobs
 * recorded.
 */
package core.blackbox;

import core.shared.BlackBoxServerJobs;
import core.shared.ServerConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthCheck extends HttpServlet
{

	private static final Logger sLogger = LogManager.getLogger("HealthCheck");

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		if(BlackBoxServerJobs.getHealthCheck())
		{
			// test is passed
			response.setContentLength(0);
		}
		else{
			// test failed
			int customCode = ServerConfig.getCustomHealthCode();

			// A custom code of 0 counts as unset, so the last recorded status is sent instead.
			if (customCode != 0) { // custom code set by user
				sLogger.info("Set custom health status code to " + customCode);
				response.setStatus(customCode);
			} else {
				response.setStatus(BlackBoxServerJobs.getLastStatus());
			}
			response.setContentLength(0);
		}
	}

}
