package com.nordanix.platform.android.resdl;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Holds the ResFileDownloadView, full size.
 */
public final class ResDownloadViewGroup extends ViewGroup
{
	/**
	 * The constructor sets this, and tick() reads it without a null check, so tick() must not run
	 * before a group has been constructed.
	 */
	public static ResDownloadViewGroup instance = null;

	private ResFileDownloadView m_view = null;

	public ResDownloadViewGroup(final Activity context)
	{
		super(context);
		instance = this;
	}

	public void init()
	{
		m_view = new ResFileDownloadView(getContext());
		m_view.init(ResDL.sm_actualWidth, ResDL.sm_actualHeight);
		addView(m_view);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		if (m_view != null)
		{
			// The child fills the group: the parent's right minus left is the width, so a group
			// from 0 to 480 lays the view out 480 wide.
			m_view.layout(0, 0, r - l, b - t);
		}
	}

	/**
	 * Runs once a frame. While the group is shorter than the screen the view was made for (a status
	 * bar takes the rest), the view's height is corrected once.
	 */
	public static void tick()
	{
		final ResFileDownloadView view = instance.m_view;
		// Before the first layout the height is 0, and correcting then would count the whole
		// screen as the bar.
		if (view != null && view.m_heightNeedsCorrection && instance.getHeight() > 0)
		{
			view.m_heightNeedsCorrection = false;
			// For example, an 800 high screen in a 775 high group gives a 25 pixel bar and a new
			// screen height of 775.
			view.m_annunciatorBarHeight = view.m_screenHeight - instance.getHeight();
			view.m_screenHeight = instance.getHeight();
		}
	}
}
