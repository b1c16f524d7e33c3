// Stand-in for AdMarvel's banner view (the AdMarvel ad SDK cannot be had): a view of a fixed banner
// size. A request is answered later on the main thread, as an answer from the network would come: the
// view then holds a plain banner view in its background colour and tells the listener onReceiveAd, or,
// when a run has set failWith, tells it onFailedToReceiveAd with that reason. No network is used; each
// request's site id is kept in requests.
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdMarvelView extends FrameLayout
{
	/** When set by a run, every request fails with this reason. */
	public static Utils.ErrorReason failWith = null;

	/** The site id of each request, oldest first. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static final int BANNER_WIDTH_DP = 320;
	private static final int BANNER_HEIGHT_DP = 50;

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener m_listener = null;
	private int m_backgroundColor = 0;

	public AdMarvelView(Context context)
	{
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (BANNER_WIDTH_DP * density), (int) (BANNER_HEIGHT_DP * density)));
	}

	public void setAdMarvelBackgroundColor(int color)
	{
		m_backgroundColor = color;
	}

	public void setTextBackgroundColor(int color)
	{
	}

	public void setTextBorderColor(int color)
	{
	}

	public void setTextFontColor(int color)
	{
	}

	public void setListener(AdMarvelViewListener listener)
	{
		m_listener = listener;
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId)
	{
		requests.add(siteId);
		m_listener.onRequestAd(this);
		m_handler.post(new Runnable()
		{
			public void run()
			{
				answerRequest();
			}
		});
	}

	private void answerRequest()
	{
		Utils.ErrorReason reason = failWith;
		if (reason != null)
		{
			m_listener.onFailedToReceiveAd(this, reason.ordinal(), reason);
			return;
		}
		View banner = new View(getContext());
		banner.setBackgroundColor(m_backgroundColor);
		removeAllViews();
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_listener.onReceiveAd(this);
	}

	/** The callbacks a banner's owner gets. */
	public interface AdMarvelViewListener
	{
		void onRequestAd(AdMarvelView adView);

		void onReceiveAd(AdMarvelView adView);

		void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason errorReason);

		void onClickAd(AdMarvelView adView, String clickUrl);

		void onClose();

		void onExpand();
	}
}
