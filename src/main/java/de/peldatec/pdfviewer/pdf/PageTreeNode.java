package de.peldatec.pdfviewer.pdf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node in the PDF page tree.
 * 
 * @see PdfDocument
 */
public final class PageTreeNode extends PdfPageNode {

  /**
   * Create a page tree node
   *
   * @param doc  the parent document
   * @param node the node representing this page tree node
   */
  public PageTreeNode( PdfDocument doc, PdfObject node ) {
    // The base constructor runs before the check, so it also sees nodes that are then rejected
    // here.
    super( doc, node );

    // the node has to be a dictionary with type "Pages"
    if( node.getType() != PdfObject.DICTIONARY || !( (PdfObject) node.getDictionary().get( "Type" ) ).getName().matchesString( "Pages" ) ) {
      throw new IllegalArgumentException( "Not a PDF page tree node: " + node + "!" );
    }
  }

  /**
   * Get the number of pages below this page tree node
   *
   * @return number of pages
   */
  public final int pageCount() {
    // This is the Count entry as stored in the dictionary, not a count of the kids.
    return ( (PdfObject) this.dictionary.get( "Count" ) ).getInt();
  }

  /**
   * Get all kids of this node
   *
   * @return list of all kids
   */
  private List kids() {
    return ( (PdfObject) this.dictionary.get( "Kids" ) ).getArray();
  }

  /**
   * Get all nested pages in this page tree node.
   *
   * @depend - - - PdfPage
   * @return all pages
   * @supplierCardinality 1..*
   */
  public final List getPages() {
    final List pages = new ArrayList();

    // Depth-first walk, so pages come out in Kids order with nested subtrees expanded where they
    // occur.
    for( Iterator it = kids().iterator(); it.hasNext(); ) {
      final PdfPageNode kid = createNode( (PdfObject) it.next() );

      if( kid instanceof PdfPage ) {
        pages.add( kid );
      } else {
        // Every kid that is not a PdfPage is cast to PageTreeNode, so any other node kind throws
        // ClassCastException.
        pages.addAll( ( (PageTreeNode) kid ).getPages() );
      }
    }

    return pages;
  }

  /**
   * Get the page at a specific index in this page tree node
   *
   * @param pageIndex index of the page (zero-based)
   * @return the page
   */
  public final PdfPage pageAt( int pageIndex ) {
    PdfPage page = null;
    final List kids = kids();
    final int numKids = kids.size();

    // sum is the number of pages in the kids before i, and the loop stops as soon as a page is
    // found.
    for( int i = 0, sum = 0; page == null && i < numKids; ++i ) {
      final PdfPageNode kid = createNode( (PdfObject) kids.get( i ) );

      if( kid instanceof PdfPage ) {
        if( pageIndex == sum ) {
          page = (PdfPage) kid;
        } else {
          ++sum;
        }
      } else {
        final PageTreeNode pageTreeNode = (PageTreeNode) kid;

        if( pageIndex == sum ) {
          page = pageTreeNode.pageAt( 0 );
        } else {
          final int pageCount = pageTreeNode.pageCount();

          // Example: pageIndex 5, sum 3, subtree Count 4; since 4 > 2, the page is index 2 within
          // that subtree.
          if( pageCount > pageIndex - sum ) {
            page = pageTreeNode.pageAt( pageIndex - sum );
          } else {
            sum += pageCount;
          }
        }
      }
    }

    // Null if no kid covers pageIndex, for instance when it is not below the number of pages
    // counted.
    return page;
  }
}
