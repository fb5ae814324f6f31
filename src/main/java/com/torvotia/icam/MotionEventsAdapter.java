/*
 * Backs the motion events list: it holds MotionEventItem rows, builds each row with a cached
 * EventViewHolder, and fills in thumbnails as they arrive. Thumbnails are fetched one at a time.
 * refreshThumbnails gives the service the name of the first event that has images but no
 * thumbnail. updateThumbnails stores what came back, draws it into any visible row, then calls
 * refreshThumbnails for the next one. The thumbnail edge is taken from the first measured
 * ImageView height.
 */
package com.torvotia.icam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

final class MotionEventsAdapter extends BaseAdapter
{
  final MotionEventsActivity activity;
  
  /**
   * Edge length for square thumbnails; it stays 0 until a thumbnail view reports a height.
   */
  private int thumbSize = 0;
  private Vector<MotionEventItem> items = new Vector<MotionEventItem>();
  private LayoutInflater inflater;

  public MotionEventsAdapter(MotionEventsActivity a)
  {
    super();
    activity = a;
    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    items = new Vector<MotionEventItem>();
    // A new adapter starts with no selected event, which MotionEventsServiceConnection checks on
    // connect.
    iCamService.selectedEvent = null;
    iCamService.selectedIndex = -1;
  }
  
  public final void refreshThumbnails()
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).imageCount > 0 && items.get(i).thumbnail == null)
      {
        // setPendingName holds only one name, so each call requests only the first missing
        // thumbnail. For example, items with counts 0, 3 and 2 and no thumbnails request the
        // second item.
        iCamService.setPendingName(items.get(i).name);
        return;
      }
    }
  }
  
  public final void removeItem(int index)
  {
    items.remove(index);
    notifyDataSetChanged();
  }
  
  /**
   * Keeps the caller's vector itself as the list, so the caller and the adapter share it.
   */
  public final void setItems(Vector l)
  {
    items = l;
    notifyDataSetChanged();
  }
  
  public final void updateThumbnails(Vector list, ListView listView)
  {    
    // Each incoming item is matched to a row by name, and only the first matching item takes its
    // thumbnail before the inner loop stops.
    for (int i = 0; i < list.size(); i++)
    {
      // Find a match for the thumbnail in the list of items.
      for (int j = 0; j < items.size(); j++)
      {
        if (items.get(j).name.equals(((MotionEventItem)list.get(i)).name))
        {
          // When found, set the thumbnail in the list item.
          items.get(j).thumbnail = ((MotionEventItem)list.get(i)).thumbnail;
          
          // If the item is visible, set the thumbnail into the ImageView.
          final int last = listView.getChildCount();
          // Only rows attached to the ListView are redrawn here; other rows pick up the stored
          // thumbnail when getView builds them.
          for (int k = 0; k < last; k++)
          {
            View view = listView.getChildAt(k);
            if (view == null) continue;
            TextView nameView = (TextView)view.findViewById(R.id.meli_name);
            if (nameView.getText().equals(((MotionEventItem)list.get(i)).name))
            {
              ImageView thumb = (ImageView)view.findViewById(R.id.meli_thumb);
              if (thumbSize == 0) thumbSize = thumb.getHeight();
              Bitmap bmp = BitmapFactory.decodeByteArray(
                  items.get(j).thumbnail.array(),
                  0,
                  items.get(j).thumbnail.array().length);
              if (bmp != null)
                thumb.setImageBitmap(Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize, true));
              break;
            }
          }
          break;
        }
      }
    }
    refreshThumbnails();
  }
  
  public final MotionEventItem getItem(int position)
  { return items.get(position); }
  
  public final int getCount()
  { return items.size(); }

  /**
   * Row ids are positions, so they shift when removeItem takes out an earlier row.
   */
  public final long getItemId(int position)
  { return position; }

  public final View getView(int position, View convertView, ViewGroup parent) 
  {
    View view;
    EventViewHolder holder;
    if (convertView == null)
    {
      view = inflater.inflate(R.layout.motion_events_list_item, null);
      holder = new EventViewHolder();
      holder.nameView = (TextView)view.findViewById(R.id.meli_name);
      holder.countView = (TextView)view.findViewById(R.id.meli_num_images);
      holder.thumbView = (ImageView)view.findViewById(R.id.meli_thumb);
      view.setTag(holder);
    }
    else
    {
      view = convertView;
      holder = (EventViewHolder)convertView.getTag();
    }
    holder.nameView.setText(items.get(position).name);
    final int count = items.get(position).imageCount;
    // Only exactly one takes the singular: 1 gives "1 Image" and 0 gives "0 Images".
    if (count == 1)
      holder.countView.setText(Integer.toString(count) + " Image");
    else
      holder.countView.setText(Integer.toString(count) + " Images");
    
    if (items.get(position).thumbnail == null)
    {
      // Events without a thumbnail show the default image, which also replaces any image left in a
      // recycled row.
      Drawable defaultDrawable = activity.getResources().getDrawable(R.drawable.default_thumb);
      holder.thumbView.setImageDrawable(defaultDrawable);
    }
    else
    {
      if (thumbSize == 0)
        thumbSize = holder.thumbView.getHeight();
      
      Bitmap bmp = BitmapFactory.decodeByteArray(
          items.get(position).thumbnail.array(),
          0,
          items.get(position).thumbnail.array().length);
      // A row not yet measured shows the image unscaled; an image that can't be decoded shows none.
      if (bmp != null && thumbSize > 0)
        bmp = Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize, true);
      holder.thumbView.setImageBitmap(bmp);
    }
    return view;
  }
}
