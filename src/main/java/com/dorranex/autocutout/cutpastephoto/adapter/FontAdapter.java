/*
 * Binds an array of font asset paths to a RecyclerView, one item per font. Each item is a TextView
 * built in code that shows fixed sample text, and binding loads the typeface for its position from
 * the assets. Taps are reported through the ItemClickListener with the item's current adapter
 * position.
 */
package com.dorranex.autocutout.cutpastephoto.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One sample text per font file, drawn in that font from the assets.
 */
public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final Context context;
    /**
     * Paths relative to the assets folder, as Typeface.createFromAsset expects.
     */
    private final String[] fontFiles;
    private final ItemClickListener listener;

    public FontAdapter(Context context, String[] fontFiles, ItemClickListener listener)
    {
        this.context = context;
        this.fontFiles = fontFiles;
        this.listener = listener;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        TextView text = new TextView(context);
        // -2 is WRAP_CONTENT for both width and height.
        text.setLayoutParams(new RecyclerView.LayoutParams(-2, -2));
        // Padding is given in raw pixels, not dp.
        text.setPadding(16, 8, 16, 8);
        text.setTextSize(20);
        text.setText("Abc");
        // ViewHolder is abstract, so an empty anonymous subclass wraps the view.
        return new RecyclerView.ViewHolder(text)
        {
        };
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        ((TextView)holder.itemView).setTypeface(Typeface.createFromAsset(context.getAssets(), fontFiles[position]));
        // The listener is set again on each bind. The position is read at tap time, so it is
        // current after items move, though it can be NO_POSITION while the layout is changing.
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
        // One item per font path.
        return fontFiles.length;
    }
}
