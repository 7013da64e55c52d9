package core.shared;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import pdfengine.PDFDoc;

/**
 * A document by its uri and the options it is fetched and converted with. Its files live in the
 * static directory under Data/ and its identity.
 */
public class DocReference {
    private interface FileMaker {
        void make(File out) throws Exception;
    }

    /**
     * Mixed into the identity, so that a session's documents are cached apart.
     */
    public String extraHash;

    private final String mUri;
    private final String mExt;
    private final String mPassword;
    private final String mCacheKey;
    private final String mOptions;
    private boolean mRenderImageAnnots = false;

    public DocReference(String uri, String filename, String ext, String extraHash, String password,
                        String cacheKey, String officeOptions, String rastOptions, String cadOptions) {
        mUri = uri;
        mExt = (ext != null ? ext : extensionOf(filename != null ? filename : uri)).toLowerCase();
        this.extraHash = extraHash;
        mPassword = password;
        mCacheKey = cacheKey != null ? cacheKey : uri;
        mOptions = officeOptions + "|" + rastOptions + "|" + cadOptions;
    }

    /**
     * The extension of a file name or of a uri's path; pdf when it has none.
     */
    private static String extensionOf(String name) {
        String path = name == null ? "" : name.replaceAll("[?#].*", "").replaceFirst("^\\w+://[^/]*", "");
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "pdf" : last.substring(dot + 1);
    }

    /**
     * The URL, relative to the web root, of one of this document's files.
     */
    String dataURL(String name) {
        return "Data/" + Util.createUniqueHash(mCacheKey + "|" + mExt + "|" + extraHash + "|" + mOptions) + "/" + name;
    }

    /**
     * The path of the fetched document.
     */
    public String localFile() {
        return Util.mapToStaticLocation(dataURL("doc." + mExt));
    }

    public String publicPDFURL() {
        return dataURL("doc.pdf");
    }

    public String linearizedPDFURL() {
        return dataURL("doc_linearized.pdf");
    }

    public void setRenderImageAnnots(boolean renderImageAnnots) {
        mRenderImageAnnots = renderImageAnnots;
    }

    /**
     * Makes the file at url unless it exists: maker writes a temp file that then takes its place,
     * so a half-made file is never seen. underWay counts the makers running.
     */
    private void makeOnce(String url, AtomicInteger underWay, FileMaker maker) throws Exception {
        File file = new File(Util.mapToStaticLocation(url));
        if (file.exists()) {
            return;
        }
        File temp = Util.createStaticTempFile("make", "tmp", new File(url).getParent());
        underWay.incrementAndGet();
        try {
            maker.make(temp);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            underWay.decrementAndGet();
            temp.delete();
        }
    }

    /**
     * Downloads the document when it is not cached (with the request's cookies when they are
     * forwarded; request may be null), makes its PDF when it is not one, and with linearize a
     * linearized copy. Returns when done.
     */
    public void fetchLocalBlocking(HttpServletRequest request, boolean linearize) throws Exception {
        makeOnce(dataURL("doc." + mExt), BlackBoxMonitor.sFetches, out -> {
            URLConnection connection = new URL(mUri).openConnection();
            String cookies = request != null ? request.getHeader("Cookie") : null;
            if (ServerConfig.shouldForwardCookies() && cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copyInputStreamToFile(in, out);
            }
        });
        makeOnce(publicPDFURL(), BlackBoxMonitor.sConversions, out -> {
            try (PDFDoc doc = PDFDoc.open(new File(localFile()), mExt, mPassword)) {
                doc.save(out);
            }
        });
        if (linearize) {
            makeOnce(linearizedPDFURL(), BlackBoxMonitor.sConversions, out -> {
                try (PDFDoc doc = openPDF()) {
                    doc.saveLinearized(out);
                }
            });
        }
    }

    private PDFDoc openPDF() throws Exception {
        return PDFDoc.open(new File(Util.mapToStaticLocation(publicPDFURL())), "pdf", mPassword);
    }

    /**
     * Applies each merge element by its extension (.xfdf: annotations and field values; .pdfa:
     * the PDF/A conformance the file holds) and returns the URL of the new PDF, named from reqID
     * and the elements.
     */
    String modify(String reqID, List<String> mergeElements) throws Exception {
        fetchLocalBlocking(null, false);
        String url = dataURL(Util.createUniqueHash(reqID + mergeElements) + ".pdf");
        makeOnce(url, BlackBoxMonitor.sConversions, out -> {
            try (PDFDoc doc = openPDF()) {
                for (String element : mergeElements) {
                    if (element.endsWith(".xfdf")) {
                        doc.importXFDF(new File(element));
                    } else if (element.endsWith(".pdfa")) {
                        doc.setPDFAIdentification(FileUtils.readFileToString(new File(element), "UTF-8").trim());
                    } else {
                        throw new Exception("Unknown merge element " + new File(element).getName());
                    }
                }
                doc.save(out);
            }
        });
        return url;
    }

    /**
     * Renders page (0 is the first) to a PNG whose longer side is size pixels and returns its URL.
     */
    String renderPage(int page, int size) throws Exception {
        fetchLocalBlocking(null, false);
        String url = dataURL("page" + page + "_" + size + (mRenderImageAnnots ? "_annots" : "") + ".png");
        makeOnce(url, BlackBoxMonitor.sConversions, out -> {
            try (PDFDoc doc = openPDF()) {
                doc.renderPage(page, size, mRenderImageAnnots, out);
            }
        });
        return url;
    }
}
