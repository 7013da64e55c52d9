package core.blackbox;

import core.shared.Util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class DocumentsTest extends TestServer {
    private static final String GET_PDF = "/blackbox/GetPDF?uri=" + PDF;

    /**
     * The URL a JSON answer names, resolved against the request's.
     */
    private static URI answeredURL(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = send(request);
        String json = response.body();
        assertTrue(response.statusCode() == 200 && json.startsWith("{\"uri\":\"../Data/"), json);
        return response.uri().resolve(json.substring(8, json.length() - 2));
    }

    private static URI answeredURL(String path) throws Exception {
        return answeredURL(HttpRequest.newBuilder(URI.create(BASE + path)));
    }

    private static PDDocument answeredPDF(String path) throws Exception {
        return Loader.loadPDF(bytes(answeredURL(path)));
    }

    @Test
    void getPDFAnswersTheDocumentsURLOrARedirectToIt() throws Exception {
        byte[] original = Files.readAllBytes(Path.of(URI.create(PDF)));
        assertArrayEquals(original, bytes(answeredURL(GET_PDF)));

        HttpResponse<String> redirect = get(GET_PDF + "&fmt=data");
        assertEquals(302, redirect.statusCode());
        assertArrayEquals(original, bytes(redirect.uri().resolve(redirect.headers().firstValue("Location").get())));
    }

    @Test
    void getPDFMakesLinearizedAndPDFACopies() throws Exception {
        assertNotEquals(answeredURL(GET_PDF), answeredURL(GET_PDF + "&linearize=true"));
        try (PDDocument doc = answeredPDF(GET_PDF + "&linearize=true")) {
            assertEquals(2, doc.getNumberOfPages());
        }

        assertEquals(answeredURL(GET_PDF + "&pdfa=2b"), answeredURL(GET_PDF + "&pdfa=2b"));
        assertEquals(1, new File(Util.mapToInternalLocation("AuxUpload")).list().length); // no temp copies left
        try (PDDocument doc = answeredPDF(GET_PDF + "&pdfa=2b")) {
            String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray());
            assertTrue(xmp.contains("<pdfaid:part>2</pdfaid:part>") && xmp.contains("<pdfaid:conformance>B<"), xmp);
        }
    }

    @Test
    void postedXFDFAnnotationsAreMergedIntoThePDF() throws Exception {
        String body = "--b0\r\nContent-Disposition: form-data; name=\"xfdf\"; filename=\"a.xfdf\"\r\n\r\n"
                + "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots><square page=\"1\" rect=\"50,50,250,250\" name=\"a1\"/>"
                + "</annots></xfdf>\r\n--b0--\r\n";
        URI merged = answeredURL(HttpRequest.newBuilder(URI.create(BASE + GET_PDF))
                .header("Content-Type", "multipart/form-data; boundary=b0").POST(HttpRequest.BodyPublishers.ofString(body)));
        try (PDDocument doc = Loader.loadPDF(bytes(merged))) {
            assertEquals(0, doc.getPage(0).getAnnotations().size());
            assertEquals("a1", doc.getPage(1).getAnnotations().get(0).getAnnotationName());
        }
    }

    @Test
    void anImageBecomesAOnePagePDF() throws Exception {
        try (PDDocument doc = answeredPDF("/blackbox/GetPDF?ext=png&uri=" + PNG)) {
            assertEquals(1, doc.getNumberOfPages());
            assertEquals(40, doc.getPage(0).getMediaBox().getWidth());
        }
    }

    @Test
    void getThumbRendersAPageToTheAskedSize() throws Exception {
        BufferedImage small = ImageIO.read(new ByteArrayInputStream(
                bytes(answeredURL("/blackbox/GetThumb?size=small&page=1&uri=" + PDF))));
        assertEquals("320x160", small.getWidth() + "x" + small.getHeight());
        BufferedImage large = ImageIO.read(new ByteArrayInputStream(
                bytes(answeredURL("/blackbox/GetThumb?uri=" + PDF))));
        assertEquals(1280, large.getHeight());
    }

    @Test
    void cacheCheckFindsOnlyFetchedDocuments() throws Exception {
        String query = "?cacheKey=check" + PDF + "&uri=" + PDF;
        assertEquals(404, get("/blackbox/CacheCheck" + query).statusCode());
        answeredURL("/blackbox/GetPDF" + query);
        assertEquals(200, get("/blackbox/CacheCheck" + query).statusCode());
        assertEquals(404, get("/blackbox/CacheCheck").statusCode());
    }

    @Test
    void failuresAnswerWithTheirStatus() throws Exception {
        HttpResponse<String> unreachable = get("/blackbox/GetPDF?uri=http://localhost:1/none.pdf");
        assertTrue(unreachable.statusCode() == 500 && unreachable.body().contains("Connection refused"));
        assertEquals(500, get(GET_PDF + "&ext=docx").statusCode());
        assertEquals(500, get("/blackbox/GetThumb?page=abc&uri=" + PDF).statusCode());
        HttpResponse<String> pastTheEnd = get("/blackbox/GetThumb?page=2&uri=" + PDF);
        assertTrue(pastTheEnd.statusCode() == 500 && pastTheEnd.body().contains("Page 2 does not exist"));

        setting("preventRawDocumentAccess", "true");
        assertEquals(403, get(GET_PDF).statusCode());
        setting("healthCheckUri", PDF);
        assertEquals(200, get(GET_PDF).statusCode());
    }
}
