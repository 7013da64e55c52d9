/*
 * Tells the caller whether this server runs as an annotation server. The reply is a small JSON
 * object whose isAnnotServer field is the string "true" or "false", not a JSON boolean.
 */
package core.blackbox;

import core.shared.ServerConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

public class ServerCheck extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Only this branch catches write errors and turns them into a 500; in the other branch an
		// IOException propagates out of doGet.
		if(ServerConfig.isAnnotationServer()){
			try
			{
				String json_check = "{\"isAnnotServer\":\"true\"}";

				response.setContentType("application/json");
				OutputStream os = response.getOutputStream();
				os.write(json_check.getBytes("UTF8"));
				os.close();
			}
			catch (Exception ex)
			{
				System.err.println(ex.getMessage());
				ex.printStackTrace(System.err);

				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			}
		}
		else {
			String json_check = "{\"isAnnotServer\":\"false\"}";

			response.setContentType("application/json");
			OutputStream os = response.getOutputStream();
			os.write(json_check.getBytes("UTF8"));
			os.close();
		}
	}
}
