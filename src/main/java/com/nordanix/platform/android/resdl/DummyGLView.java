package com.nordanix.platform.android.resdl;

import android.graphics.Canvas;
import android.view.View;

/**
 * The first content view. Once laid out it knows the real screen size, asks for one frame through
 * ResDL's handler, and when that frame is drawn hands over to the download view.
 */
public final class DummyGLView extends View
{
	private boolean m_frameRequested = false;

	public DummyGLView()
	{
		super(ResDL.getContext());
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The real size is known only after layout; setBuildVariant and GluUtil's scaling helpers
		// read these values.
		ResDL.sm_actualWidth = w;
		ResDL.sm_actualHeight = h;
		Debug.log("DummyGLView size " + w + "x" + h);
		ResDL.m_viewManipulationHandler.sendEmptyMessage(0);
	}

	public void onRequestRenderFrame()
	{
		m_frameRequested = true;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// Only a requested frame in the view that is still current hands over, so a late draw of a
		// replaced view does nothing.
		if (m_frameRequested && ResDL.sm_dummyView == this)
		{
			ResDL.onReadyToSwitchToResView();
		}
	}
}
