/*
 * Caches one event row's views so getView need not look them up again.
 */
package com.torvotia.icam;

import android.widget.ImageView;
import android.widget.TextView;

public final class EventViewHolder { public TextView nameView, countView; public ImageView thumbView; }
