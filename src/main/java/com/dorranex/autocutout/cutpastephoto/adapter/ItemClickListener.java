package com.dorranex.autocutout.cutpastephoto.adapter;

import android.view.View;

// Called with the adapter position of the tapped item
public interface ItemClickListener
{
    void onItemClick(View view, int position);
}
