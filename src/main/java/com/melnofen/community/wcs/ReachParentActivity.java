package com.melnofen.community.wcs;

import net.dorrilin.common.PDFViewer;

// The reach web page: hosted the same way as PDFViewer (extras url, title).
public class ReachParentActivity extends PDFViewer {
}
