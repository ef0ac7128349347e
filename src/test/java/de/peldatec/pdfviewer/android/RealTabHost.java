/*
 * Declares Robolectric shadows for TabHost and TabHost.TabSpec that add no methods of their own,
 * so calls to either class reach the framework's code.
 */
package de.peldatec.pdfviewer.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code on Robolectric, whose default TabHost and TabSpec shadows keep the tabs out of
 * the widget: registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
