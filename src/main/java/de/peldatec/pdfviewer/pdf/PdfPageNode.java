/*
 * Base class for nodes of a PDF page tree, holding the node's dictionary and walking Parent links
 * to find inherited attributes. createNode builds a PdfPage or PageTreeNode from the /Type entry,
 * getParent uses it on the Parent entry, and the crop box, media box and resources lookups climb
 * these parents until a node has the entry. A missing parent ends the walk with null, which the
 * lookups either catch or rely on never reaching.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.RectF;

import java.util.List;
import java.util.Map;

/**
 * Base class of a node in a PDF page tree
 */
public class PdfPageNode {

    /**
     * PDF document parser
     */
    protected final PdfDocument parser;
    /**
     * corresponding PDF object
     */
    protected final PdfObject node;
    /**
     * we use the node dictionary a lot
     */
    protected final Map dictionary;

    /**
     * Create a new node for the page tree
     *
     * @param parser parser
     * @param node   corresponding node
     */
    public PdfPageNode(final PdfDocument parser, final PdfObject node) {
        this.parser = parser;
        this.node = node;
        // Resolved once at construction; for a stream node getDictionary returns the stream's
        // dictionary.
        this.dictionary = node.getDictionary();
    }

    /**
     * Get this page's parent
     *
     * @return parent node
     */
    private PdfPageNode getParent() {
        PdfPageNode rc = null;

        try {
            // A missing Parent entry passes null to createNode, which throws on it; the catch
            // turns this into null, so the root node has no parent.
            rc = createNode((PdfObject) dictionary.get("Parent"));
        } catch (final Exception e) {
            // may happen if node is not part of a page tree
        }

        return rc;
    }

    /**
     * Create a new PDF page tree node
     *
     * @param node node object
     * @return new PdfPageNode
     */
    protected final PdfPageNode createNode(final PdfObject node) {
        final PdfPageNode rc;
        final ByteBuilder type = ((PdfObject) node.getDictionary().get("Type")).getName();

        // Only the exact names Page and Pages are accepted; any other /Type throws.
        if (type.matchesString("Page")) {
            rc = new PdfPage(parser, node);
        } else if (type.matchesString("Pages")) {
            rc = new PageTreeNode(parser, node);
        } else {
            throw new IllegalStateException("Given object is neither a PDF page nor a PDF page tree node: " + node + "!");
        }

        return rc;
    }

    /**
     * Convert a PDF array of coordinates to a rectangle
     *
     * @param rectangle an PDF array of coordinates representing a rectangle
     * @return rectangle
     */
    protected static RectF parseRect(final PdfObject rectangle) {
        final List numbers = rectangle.getArray();
        final float x0 = ((PdfObject) numbers.get(0)).getFloat();
        final float y0 = ((PdfObject) numbers.get(1)).getFloat();
        final float x1 = ((PdfObject) numbers.get(2)).getFloat();
        final float y1 = ((PdfObject) numbers.get(3)).getFloat();

        // Corners are normalised so left <= right and top <= bottom whatever their order, e.g.
        // [612 792 0 0] gives (0, 0, 612, 792).
        return new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
    }

    /**
     * Test, whether this page or node of the page tree has a specified, inheritable property
     *
     * @param name property name without leading slash
     * @return true if this page or one of its ancestors has an inheritable property with the given name
     */
    private boolean hasInheritable(final String name) {
        boolean rc = false;

        try {
            // At the root getParent returns null and the call on it throws, which the catch turns
            // into false, ending the search.
            rc = dictionary.containsKey(name) || getParent().hasInheritable(name);
        } catch (final Exception e) {
            // may happen if the node is not part of a page tree
        }

        return rc;
    }

    /**
     * Find the MediaBox value which can be inherited from one of this page's ancestors
     *
     * @return media box
     */
    private RectF findMediaBox() {
        PdfPageNode node = this;

        // we simply move up the page tree hierarchy until we find the first inheritable MediaBox resource
        // this is a short version for testing this page's and its parents' resources
        while (true) {
            final PdfObject mediaBox = (PdfObject) node.dictionary.get("MediaBox");

            if (mediaBox != null) {
                return parseRect(mediaBox);
            } else {
                // Precondition: some node on the path to the root has a MediaBox, since at the
                // root getParent returns null and the next iteration would dereference it.
                node = node.getParent();
            }
        }
    }

    /**
     * Get PDF page crop box.
     * The crop box, if present, shall an optional rectangle, specified in default user space units, defining the
     * region to which the contents of the page shall be clipped (cropped) when displayed or printed. Unlike
     * the other boxes, the crop box has no defined meaning in terms of physical page geometry or intended use;
     * it merely imposes clipping on the page contents. However, in the absence of additional information the
     * crop box shall determine how the page's contents shall be positioned on the output medium.
     * The default value is the page's media box.
     *
     * @return crop box
     */
    public final RectF getCropBox() {
        final RectF rc;

        // does this page or node of the page tree have a CropBox value?
        if (hasInheritable("CropBox")) {
            // hasInheritable may have found the entry in an ancestor only, in which case the own
            // entry is null and the parent is asked instead.
            final PdfObject cropBox = (PdfObject) dictionary.get("CropBox");

            // if we have this page's CropBox value then return it
            if (cropBox != null) {
                rc = parseRect(cropBox);
            } else {
                // otherwise get the inherited CropBox value
                rc = getParent().getCropBox();
            }
        } else {
            // With no CropBox anywhere up the tree the media box is used.
            rc = findMediaBox();
        }

        return rc;
    }

    /**
     * Get this node or its ancestors' resources map
     *
     * @return resources map
     */
    public final Map getResources() {
        PdfPageNode node = this;

        // we simply move up the page tree hierarchy until we find the first inheritable Resources entry
        // this is a short version for testing this page's and its parents' resources
        while (true) {
            final PdfObject resources = (PdfObject) node.dictionary.get("Resources");

            // The nearest node with Resources wins, so a page's own entry overrides its
            // ancestors'; the same non-null parent precondition as findMediaBox applies.
            if (resources != null) {
                return resources.getDictionary();
            } else {
                node = node.getParent();
            }
        }
    }
}
