/*
 * Shows a list of report reasons fetched from the server and submits a report for one bookmark id.
 * show requests the reason list, copies it into m_vListViewItem on the UI thread, and only then
 * calls showWindow, which builds the popup around that same list. Tapping a row sends that
 * reason's uid with the bookmark id through add_report and closes the popup; the report's outcome
 * is only logged.
 */
package com.fenrotix.ufiselect.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;

import java.util.ArrayList;

public class ReportWindow implements AdapterView.OnItemClickListener, View.OnClickListener{
    
    public final static String TAG = "ReportWindow";
    private Activity m_Activity;
    /**
     * Reason list shared by reference with the adapter, so filling it before showWindow is what
     * supplies the rows.
     */
    private ArrayList<ListItem> m_vListViewItem;
    private String m_BookmarkId;
    private PopupWindow m_PopupWindow;
    private View contentView;
    private LayoutInflater m_LayoutInflater;
    
    public ReportWindow(Activity activity, String bookmark_id) {
        m_Activity = activity;
        m_LayoutInflater = (LayoutInflater)m_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_vListViewItem = new ArrayList<ListItem>();
        m_BookmarkId = bookmark_id;
    }
    
    /**
     * Builds and shows the popup; it is called from show after the reason list has been loaded.
     */
    public void showWindow(View view) {	
        Debug.d(TAG, "showWindow");

        contentView = m_LayoutInflater.inflate(R.layout.dialog_report, null);
        contentView.setOnClickListener(this);
       
      
	    Button cancel = (Button) contentView.findViewById(R.id.dialog_msg_btn_cancel);
	    cancel.setOnClickListener(this);
  	      
	    
	    ListView list = (ListView) contentView.findViewById(R.id.report_type_list);
        ReportListViewAdapter itemsAdapter =
                new ReportListViewAdapter(m_Activity, R.layout.item_option, m_vListViewItem);
		list.setAdapter(itemsAdapter);
		list.setOnItemClickListener(this);
        
        m_PopupWindow = new PopupWindow(
            contentView,
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);

        m_PopupWindow.setFocusable(true);
        m_PopupWindow.setOutsideTouchable(true);
        m_PopupWindow.setBackgroundDrawable(new BitmapDrawable());
             
        // The popup is anchored to the parent of the given view, so that view must still be
        // attached to a parent when the response arrives.
        m_PopupWindow.showAtLocation((View)view.getParent(), Gravity.BOTTOM, 0, 0);    
               
    }
    
    public void show(final View view) {
        Debug.d(TAG, "show");

        ShareMuchClient.get_report_list(new IHttpPostListener() {
            @Override
            public void onResponse(String response) {                
                Debug.i(TAG, response);
                final ListItemResponse res = ResponseParser.parseListItemResponse(response);
               
                // The list and popup are changed inside runOnUiThread because Android views may
                // only be touched on the UI thread.
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a failed response the popup is never shown.
                        if (res.isSuccess()) {
                        	
                            // An empty reason list leaves the previous contents (empty for a new
                            // window) in place, and the popup still opens.
                            if (res.listItem.size() > 0) {
                                m_vListViewItem.clear();
                                m_vListViewItem.addAll(res.listItem);
                            }

                            showWindow(view);                            
                        }

                    }
                });
            }
        });
        
    }
    
    /**
     * Gets the same ArrayList as m_vListViewItem, so ArrayAdapter's row count follows that list,
     * and getView reads titles from it by position.
     */
    public class ReportListViewAdapter extends ArrayAdapter<ListItem> {
        public Context m_Context;
        private int m_Resource;
        private ArrayList<ListItem> m_Objects = null;
        private LayoutInflater m_Inflater;
        
        public ReportListViewAdapter(Context context, int resource, ArrayList<ListItem> items) {
            super(context, resource, items);
            m_Context = context;
            m_Objects = items;
            m_Resource = resource;            
            m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private class ViewHolder {
            TextView name;
        };
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            
            ListItem item = m_Objects.get(position);
           
            if (convertView == null) {
                convertView = m_Inflater.inflate(m_Resource, parent, false);
                
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.report_type_text);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.name.setText(item.title);
            
            return convertView;
        }
       
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = m_vListViewItem.get(position);
        String uid = item.uid;
        Debug.d(TAG, "uid=" + uid);

        // The report is sent only with a non-empty bookmark id and a non-null reason uid; the
        // popup closes either way.
        if (m_BookmarkId != null && m_BookmarkId.length() > 0 && uid != null) {
            report(m_BookmarkId, uid);
        }
        
        m_PopupWindow.dismiss();
    }
    
    /**
     * The result is only logged, and the user sees nothing from it.
     */
    private void report(String bookmarkId, String report_id) {
        ShareMuchClient.add_report(bookmarkId, report_id, new IHttpPostListener() {
            @Override
            public void onResponse(String response) {
                BaseResponse res = ResponseParser.parseResult(response);

                if (res.isSuccess()) {
                    Debug.d(TAG, "report bookmark success");
                } else {
                	Debug.d(TAG, "report bookmark fail");
                }
            }
        });
        
        m_PopupWindow.dismiss();
    }

	@Override
	public void onClick(View v) {
		m_PopupWindow.dismiss();	      
	}
	

    
}
