/*
 * Shows the steps of one trip as rows of a RecyclerView, each a single label with a leading icon.
 * Walking steps show the walk icon and the step's label, and transport steps show a green marker
 * and the stop name. getItemViewType picks the row type from each step's kind, and
 * onCreateViewHolder stores that type on the holder. onBindViewHolder then fills the row by that
 * stored type and hides the row's image on the last step only.
 */
package com.mx.aldador.adapter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mx.aldador.R;
import com.mx.aldador.model.Route;

public class TransbordoAdapter extends RecyclerView.Adapter<TransbordoAdapter.ViewHolder> {

    /**
     * May be null, and getItemCount then reports no rows.
     */
    private Route.RouteStep[] steps;
    private int walkViewType = 0;
    private int transportViewType = 1;
    private Context context;

    public TransbordoAdapter(Context context, Route.RouteStep[] data) {
        this.steps = data;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position >= steps.length)
            return;
        // Both branches set visibility because holders are reused, so a row that was once last
        // would otherwise keep its image hidden. INVISIBLE keeps the image's space, so the label
        // does not shift.
        if (position == steps.length - 1) {
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
        }
        Route.RouteStep step = steps[position];
        // Chooses by the holder's stored type rather than by step.kind. RecyclerView only rebinds
        // a holder at positions of the same view type, so the two always agree.
        if (holder.viewType == transportViewType) {
            holder.routeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.marker_green, 0, 0, 0);
            holder.routeLabel.setText(step.stopName);
            // The layout's size is kept in pixels but setTextSize takes sp, so names over 4
            // characters shrink sharply, e.g. 40 px becomes 12 sp; shorter ones get the layout's size.
            if (step.stopName.length() > 4) {
                float s = 0.3f * holder.textSize;
                holder.routeLabel.setTextSize(s);
            } else {
                // Restores the layout's size, since a reused transport row may have been shrunk by
                // a longer name bound earlier.
                holder.routeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textSize);
            }
        } else {
            holder.routeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_walk_ico, 0, 0, 0);
            holder.routeLabel.setText(step.label);
        }

    }

    @Override
    public TransbordoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("TransbordosAdapter", "onCreateViewHolder: called");
        View transbordoItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.transbordo_item, parent, false);
        // Both types inflate the same layout and differ only in the stored type. Any value other
        // than the transport type becomes a walk row.
        if (viewType == transportViewType) {
            return new ViewHolder(transbordoItem, transportViewType);
        }
        return new ViewHolder(transbordoItem, walkViewType);
    }

    @Override
    public int getItemCount() {
        return steps != null ? steps.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null array, a position past the end or a null step all count as walking.
        if (steps != null && steps.length > position && steps[position] != null && steps[position].kind == Route.StepType.TRANSPORT) {
            return transportViewType;
        } else {
            return walkViewType;
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView routeLabel;
        ImageView icon;
        public int viewType;
        float textSize;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            this.icon = (ImageView) itemView.findViewById(R.id.imageView20);
            this.routeLabel = (TextView) itemView.findViewById(R.id.txt_ruta);
            // Read once, in pixels, before any bind changes it, so it keeps the layout's own size
            // for later restores.
            this.textSize = routeLabel.getTextSize();

        }
    }
}
