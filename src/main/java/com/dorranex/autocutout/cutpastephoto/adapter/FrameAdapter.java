/*
 * Binds an array of drawable resource ids to a RecyclerView as square image tiles. Each tile is an
 * ImageView built in code and sized from the screen density. Binding sets the drawable for its
 * position, and taps report the current adapter position through the ItemClickListener.
 */
package com.dorranex.autocutout.cutpastephoto.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One square image per drawable id; the item views are built in code.
 */
public class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final Context context;
    private final int[] drawableIds;
    private final ItemClickListener listener;

    public FrameAdapter(Context context, int[] drawableIds, ItemClickListener listener)
    {
        this.context = context;
        this.drawableIds = drawableIds;
        this.listener = listener;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // 60 dp converted to pixels and truncated; at density 2.0 that is 120 px.
        int size = (int)(60 * context.getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // CENTER_CROP fills the square, cropping images that are not square.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Padding is given in raw pixels.
        image.setPadding(4, 4, 4, 4);
        // ViewHolder is abstract, hence the empty subclass.
        return new RecyclerView.ViewHolder(image)
        {
        };
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        ((ImageView)holder.itemView).setImageResource(drawableIds[position]);
        // The position is read when the tap happens, not when the item is bound, so it stays
        // correct after items shift.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                listener.onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    public int getItemCount()
    {
        return drawableIds.length;
    }
}
