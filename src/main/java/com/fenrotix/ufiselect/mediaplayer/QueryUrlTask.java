/*
 * Looks up a playable VideoURL for one video id through the API chosen by the type set in
 * startQuery, then reports success, failure or cancellation to an IQueryTaskListener. Exceptions
 * from the lookups are logged and handled like an empty result.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrotix.common.Debug;
import com.fenrotix.player.VideoURL;
import com.fenrotix.player.dailymotion.DailyMotionAPI;
import com.fenrotix.player.youku.YoukuAPI;
import com.fenrotix.player.youtube.YouTubeAPI;

/**
 * Resolves a video id to a VideoURL on a background thread. The outcome reaches the listener
 * through onPostExecute, or onCancelled for a cancelled task, on the main thread.
 */
public class QueryUrlTask extends AsyncTask<String, String, VideoURL>
{
	private final static String TAG = "QueryUrlTask";

	protected IQueryTaskListener m_IQueryTaskListener;
	protected Context m_context;
	protected int m_videoType = 0;

	public QueryUrlTask(Context context, IQueryTaskListener iQueryTaskListener)
	{
		m_IQueryTaskListener = iQueryTaskListener;
		m_context = context;
	}

	/**
	 * The type is stored before execute so that doInBackground sees it. An AsyncTask can be
	 * executed only once, so each query needs a new task.
	 */
	public void startQuery(String vid,int videotype)
	{
		m_videoType = videotype;
		execute(vid);
	}

	@Override
	protected VideoURL doInBackground(final String... params)
	{
		// Only params[0] is used. The result stays null when the type matches none of the three
		// constants or when a lookup throws, and onPostExecute then reports onQueryFail.
		VideoURL video = null;

		if (isCancelled())
		{
			return video;
		}

		try
		{
			// video type: 1 YouTube, 2 DailyMotion, 3 Youku
			if ( m_videoType == VideoInfo.VIDEO_YOUTUBE)
			{
		       video = YouTubeAPI.getYouTubeUrl(m_context, true, params[0]);
			}
			else if ( m_videoType == VideoInfo.VIDEO_DAILYMOTION)
			{
			   video = DailyMotionAPI.getDailyMotionUrl(m_context,params[0]);
			}
			else if ( m_videoType == VideoInfo.VIDEO_YOUKU)
			{
			   video = YoukuAPI.getYoukuUrl(m_context,params[0]);
			}
		}
		catch (Exception e)
		{
			Debug.e(TAG, "Error occurred while retrieving information from YouTube.", e);
		}
		return video;
	}

	@Override
	protected void onPostExecute(VideoURL result)
	{
		if (null != m_IQueryTaskListener)
		{
			if ( isCancelled())
			{
				m_IQueryTaskListener.onQueryCancel();
			}
			else if ( result != null )
			{
				m_IQueryTaskListener.onQueryResponse(result);
			}
			else
			{
			   m_IQueryTaskListener.onQueryFail();
			}
		}
	}

	@Override
	protected void onCancelled(VideoURL result)
	{
		// Cancellation reaches the listener through this callback as onQueryCancel, whatever
		// result the background work produced.
		if (null != m_IQueryTaskListener)
			m_IQueryTaskListener.onQueryCancel();
	}
}
