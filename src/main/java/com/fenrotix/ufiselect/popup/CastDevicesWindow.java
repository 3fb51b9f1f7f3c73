/*
 * Lists media routes in a bottom-aligned dialog so the user can pick a cast device. show()
 * inflates the layout, binds the given route list to a ListView through the inner ListViewAdapter,
 * passes item clicks straight to the constructor's listener and builds the dialog. Item clicks do
 * not close the dialog, so the caller's listener must call dismiss() if it should close. The
 * cancel button closes it through onClick and dismiss(). m_AlertDialog holds only the dialog from
 * the latest show(), so dismiss() affects that one alone.
 */
package com.fenrotix.ufiselect.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.ufiselect.R;

import java.util.ArrayList;

/*
 * Cast devices Window
 */
@SuppressLint("InflateParams") public class CastDevicesWindow implements View.OnClickListener{
	/***********************************************************************************
	**	Data members
	***********************************************************************************/
	private Context m_Context;
	private LayoutInflater m_LayoutInflater;
	private View contentView;
	private AlertDialog m_AlertDialog;
    /**
     * Set on every list that show() builds. Its position argument indexes into the route list that
     * was passed to show().
     */
    AdapterView.OnItemClickListener m_Listener;

	/***********************************************************************************
	**	Class for ListView view holder
	***********************************************************************************/
	private class ViewHolder
	{
		/**
		 * Caches the row's label so a recycled row skips findViewById.
		 */
		TextView name;
	}

	/***********************************************************************************
	**	Class for ListView adapter
	***********************************************************************************/
	public class ListViewAdapter extends ArrayAdapter<MediaRouter.RouteInfo>
    {
		/**
		 * The same list reference the caller passed in, also given to the superclass; getView
		 * reads routes from it by position.
		 */
		private ArrayList<MediaRouter.RouteInfo> m_Objects = null;
        public Context m_Context;
        private int m_Resource;
        private LayoutInflater m_Inflater;

        /**
         * resource is the row layout that is inflated whenever the ListView has no recycled row to
         * reuse.
         */
        public ListViewAdapter(Context context, int resource, ArrayList<MediaRouter.RouteInfo> items)
        {
            super(context, resource, items);
            m_Context    = context;
            m_Objects    = items;
            m_Resource = resource;
            m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when the ListView supplies one, taking its holder from the tag; only
         * new rows are inflated and tagged. Either way, the label is then set from the route at
         * this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // obtain data
        	MediaRouter.RouteInfo item = m_Objects.get(position);
        	ViewHolder holder;

            // inflate view in first row of ListView
            if (convertView == null)
            {
                // obtain view inflater
            	convertView = m_Inflater.inflate(m_Resource, parent, false);

                // obtain data holder
            	holder = new ViewHolder();
            	// The row layout must contain this id, or the name cannot be set below.
            	holder.name = (TextView)convertView.findViewById(R.id.report_type_text);
            	convertView.setTag(holder);
            }
            else
            {
				// obtain data holder
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getName());
            // Every row is marked selected, whatever its position.
            convertView.setSelected(true);

            // finish
            return convertView;
        }
    }
	
	/***********************************************************************************
	**	Constructor
	***********************************************************************************/
	public CastDevicesWindow(Context context, AdapterView.OnItemClickListener listener){
		m_Context = context;
		m_LayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_Listener = listener;
	}

	/***********************************************************************************
	 **	Show dialog
	 **
	 **  Parameters:
	 **		mRouteInfos		ArrayList	cast routes to list
	 ***********************************************************************************/
	public void show(ArrayList<MediaRouter.RouteInfo> mRouteInfos){
		// inflate layout and create dialog for cast device selection
		contentView = m_LayoutInflater.inflate(R.layout.dialog_google_cast, null);
		
		ListView list = (ListView)contentView.findViewById(R.id.google_cast_list);
		// A new adapter is built on each show(), wrapping the caller's list as it is at that
		// moment.
		ListViewAdapter itemsAdapter = new ListViewAdapter(m_Context, R.layout.item_option, mRouteInfos);
        list.setOnItemClickListener(m_Listener);
		list.setAdapter(itemsAdapter);

		Button cancel = (Button)contentView.findViewById(R.id.dialog_msg_btn_cancel);
		// The cancel button shares onClick, which only dismisses.
		cancel.setOnClickListener(this);
		
		// Build AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(m_Context.getApplicationContext(), R.style.AppTheme));
	    builder.setView(contentView);
	    // A cancelable dialog also closes on the back key or a touch outside it.
	    builder.setCancelable(true);
	    
	    m_AlertDialog = builder.create();
	    // The window is configured after create() and before show(), so gravity and type apply
	    // when the dialog first appears.
	    Window window = m_AlertDialog.getWindow();
	    window.setGravity(Gravity.BOTTOM);
	    // The builder uses the application context rather than an activity, so the window is given
	    // the system-alert type to be shown without an activity token; this type requires the
	    // system-alert-window permission.
	    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    m_AlertDialog.show();
	}
	
	/*************************************************
	**	Purpose:			Dismiss cast devices dialog
	*************************************************/
	public void dismiss()
	{
		// Stays null until show() has run, so calling dismiss() earlier does nothing.
		if( m_AlertDialog != null )
		{
			m_AlertDialog.dismiss();
		}
	}
		
	/***********************************************************************************
	**	Handle button event
	**
	**  Parameters:
	**		view			View		view that was clicked
	***********************************************************************************/
	@Override
	public void onClick(View view)
	{	
		// note, all buttons in dialog box are handled here
		this.dismiss();
	}
}
