package core.blackbox;

import core.shared.CacheManager;
import core.shared.DocReference;
import core.shared.ServerConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BB Servlet that allows external systems to check if a resource exists in the Blackbox Cache.
 */
public class CacheCheck extends HttpServlet {
    private static final Logger sLogger = LogManager.getLogger("CacheCheck");

    /**
     * Answers 200 with an empty body if the referenced document is cached, 404 otherwise.
     *
     * @param request  HTTP Request for servlet.
     * @param response HTTP Response for servlet.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            final String uri = request.getParameter("uri");
            // The uri is masked in every log line whenever ServerConfig asks for stripped URLs.
            sLogger.info("Recieved cache check for {}", (ServerConfig.shouldStripURLs()) ? "[REDACTED]" : uri);
            DocReference ret = new DocReference(
                uri,
                null,
                request.getParameter("ext"),
                null,
                request.getParameter("password"),
                request.getParameter("cacheKey"),
                request.getParameter("officeOptions"),
                request.getParameter("rastOptions"),
                request.getParameter("cadOptions")
            );
            // The answer depends on ret.localFile(), not on the uri alone, so a caller must pass
            // the same parameters it used when the document was cached.
            if (CacheManager.isCached(ret.localFile())) {
                response.setStatus(200);
                response.setContentLength(0);
                sLogger.debug(((ServerConfig.shouldStripURLs()) ? "[REDACTED]" : uri) + " exists");
            } else {
                response.setStatus(404);
                sLogger.debug(((ServerConfig.shouldStripURLs()) ? "[REDACTED]" : uri) + " does not exist");
            }
        } catch (Exception ex) {
            // Any failure, including a missing or malformed uri, is reported as 404 rather than
            // 500, so callers cannot tell an error from a cache miss.
            response.setStatus(404);
            sLogger.error("Exception while checking cache: ", ex);
        }
    }
}
