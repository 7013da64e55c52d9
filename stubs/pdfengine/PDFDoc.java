/*
 * Stand-in for the PDF and conversion engine of a real deployment, which can't be had here; the
 * work is handed to Apache PDFBox. It can't linearize or convert to PDF/A, nor read office or CAD
 * documents.
 */
package pdfengine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Wraps one PDFBox document for its whole life. open loads a PDF with the password, or builds a
 * one-page PDF whose page matches an image's pixel size; any other extension fails. Later calls
 * edit or read that same document, and close releases it, so no call should follow close.
 * Linearized saving writes an ordinary PDF. PDF/A support only writes the identification into the
 * XMP metadata and converts no content. Rendering uses PDFBox's own renderer.
 */
public class PDFDoc implements Closeable {
    private static final Pattern PDFA_LEVEL = Pattern.compile("([1-4])([abuABU])");

    private final PDDocument mDoc;

    private PDFDoc(PDDocument doc) {
        mDoc = doc;
    }

    /**
     * Opens a document of the given type (its extension); the password opens an encrypted PDF.
     */
    public static PDFDoc open(File file, String ext, String password) throws IOException {
        switch (ext) {
            case "pdf":
                return new PDFDoc(Loader.loadPDF(file, password));
            case "png":
            case "jpg":
            case "jpeg":
                PDDocument doc = new PDDocument();
                PDImageXObject image = PDImageXObject.createFromFileByContent(file, doc);
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(image, 0, 0);
                }
                return new PDFDoc(doc);
            default:
                throw new IOException("Conversion of ." + ext + " documents needs the document engine of a full deployment");
        }
    }

    public void save(File out) throws IOException {
        mDoc.save(out);
    }

    /**
     * Writes the PDF out again: no linearizer is at hand.
     */
    public void saveLinearized(File out) throws IOException {
        mDoc.save(out);
    }

    /**
     * Adds the XFDF's annotations to their pages and its field values to the form.
     */
    public void importXFDF(File xfdf) throws IOException {
        try (FDFDocument fdf = Loader.loadXFDF(xfdf)) {
            List<FDFAnnotation> annotations = fdf.getCatalog().getFDF().getAnnotations();
            for (FDFAnnotation fdfAnnotation : annotations != null ? annotations : List.<FDFAnnotation>of()) {
                PDPage page = mDoc.getPage(fdfAnnotation.getPage());
                PDAnnotation annotation = PDAnnotation.createAnnotation(fdfAnnotation.getCOSObject());
                annotation.setPage(page);
                annotation.constructAppearances(mDoc);
                List<PDAnnotation> pageAnnotations = page.getAnnotations();
                pageAnnotations.add(annotation);
                page.setAnnotations(pageAnnotations);
            }
            PDAcroForm form = mDoc.getDocumentCatalog().getAcroForm();
            if (form != null) {
                form.importFDF(fdf);
            }
        }
    }

    /**
     * Writes the PDF/A identification, such as "2b" (part 2, conformance B), into the XMP
     * metadata.
     */
    public void setPDFAIdentification(String conformance) throws Exception {
        Matcher level = PDFA_LEVEL.matcher(conformance);
        if (!level.matches()) {
            throw new IOException("Unknown PDF/A conformance: " + conformance);
        }
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();
        PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
        id.setPart(Integer.valueOf(level.group(1)));
        id.setConformance(level.group(2).toUpperCase());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new XmpSerializer().serialize(xmp, bytes, true);
        PDMetadata metadata = new PDMetadata(mDoc);
        metadata.importXMPMetadata(bytes.toByteArray());
        mDoc.getDocumentCatalog().setMetadata(metadata);
    }

    /**
     * Renders page (0 is the first) to a PNG whose longer side is size pixels.
     */
    public void renderPage(int page, int size, boolean annotations, File png) throws IOException {
        if (page < 0 || page >= mDoc.getNumberOfPages()) {
            throw new IOException("Page " + page + " does not exist");
        }
        PDPage pdPage = mDoc.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        boolean turned = pdPage.getRotation() % 180 != 0;
        float width = turned ? box.getHeight() : box.getWidth();
        float height = turned ? box.getWidth() : box.getHeight();
        float scale = size / Math.max(width, height);
        BufferedImage image = new BufferedImage(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, image.getWidth(), image.getHeight());
        PDFRenderer renderer = new PDFRenderer(mDoc);
        if (!annotations) {
            renderer.setAnnotationsFilter(annotation -> false);
        }
        renderer.renderPageToGraphics(page, graphics, scale);
        graphics.dispose();
        ImageIO.write(image, "png", png);
    }

    @Override
    public void close() throws IOException {
        mDoc.close();
    }
}
