package com.ci123.kitchen;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's own TabHost run, so FragmentTabHost puts its tabs on the TabWidget. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The same for its tab specs. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
