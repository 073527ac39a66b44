/*
 * Renders a trip's steps as a list in which each StepInfo.type picks both the layout and the views
 * to fill. getItemViewType returns that type, and onCreateViewHolder inflates the matching layout:
 * 0 stop, 1 bus info, 2 transit, 3 final, 4 version. Each holder looks up only its own layout's
 * views, and onBindViewHolder writes the step's text into them. An unknown type gets the stop
 * layout with a type-0 holder, but binding leaves it as inflated.
 */
package com.mx.aldador.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mx.aldador.R;

import java.util.List;

public class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepViewHolder> {

    /**
     * The fields mean different things by type. For 0: description, duration in label and distance
     * in detail. For 1: description, wait time in label and route name in secondaryText. For 2, 3
     * and 4: description only.
     */
    public static class StepInfo{
        public int type;
        public String description;
        public String label;
        public String detail;
        public String secondaryText;
    }

    private List<StepInfo> steps;

    public class StepViewHolder extends RecyclerView.ViewHolder{
        /**
         * Views of other types stay null, so a holder may only be bound to a step of its own type.
         * getItemViewType returning step.type is what ensures this.
         */
        public StepViewHolder(View itemView, int type){
            super(itemView);
            this.stepType = type;

            if(this.stepType == 0){
                // first
                this.firstDescription = itemView.findViewById(R.id.travel_first_description);
                this.firstDuration = itemView.findViewById(R.id.travel_first_duration);
                this.firstDistance = itemView.findViewById(R.id.travel_first_distance);
            }else if(this.stepType == 1){
                // wait
                this.waitDescription = itemView.findViewById(R.id.travel_wait_description);
                this.waitTime = itemView.findViewById(R.id.travel_wait_time);
                this.waitRouteName = itemView.findViewById(R.id.travel_wait_route_name);
                this.waitCapacity = itemView.findViewById(R.id.travel_wait_capacity);
                this.waitHour = itemView.findViewById(R.id.travel_wait_hour);
            }else if(this.stepType == 2){
                // transit
                this.transitDescription = itemView.findViewById(R.id.travel_transit_description);
            }else if(this.stepType == 3 || this.stepType == 4){
                // last
                this.lastDescription = itemView.findViewById(R.id.travel_last_description);
            }
        }

        public int stepType;

        // first step
        TextView firstDescription;
        TextView firstDuration;
        TextView firstDistance;

        // wait step
        TextView waitDescription;
        TextView waitTime;
        TextView waitRouteName;
        TextView waitCapacity;
        TextView waitHour;

        // transit step
        TextView transitDescription;

        // last step
        TextView lastDescription;
    }

    public StepsAdapter(List<StepInfo> steps){
        this.steps = steps;
    }

    @Override
    public void onBindViewHolder(StepViewHolder holder, int position) {
        if(this.steps != null){
            // position is always below steps.size(), because getItemCount reports that size.
            StepInfo step = this.steps.get(position);

            switch (step.type){
                case 0: {
                    // first
                    holder.firstDescription.setText(step.description);
                    holder.firstDuration.setText(step.label);
                    holder.firstDistance.setText(step.detail);
                    break;
                }
                case 1: {
                    // wait
                    holder.waitDescription.setText(step.description);
                    holder.waitTime.setText(step.label);
                    holder.waitRouteName.setText(step.secondaryText);
                    break;
                }
                case 2:
                    // transit
                    holder.transitDescription.setText(step.description);
                    break;
                case 3:
                case 4:
                    // fin
                    holder.lastDescription.setText(step.description);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("StepsAdapter", "onCreateViewHolder: called");
        // viewType is the StepInfo.type from getItemViewType, so each branch inflates that type's
        // layout and passes the same type to the holder.
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.step_item_stop, parent, false);

            return new StepViewHolder(view , 0);
        }else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.step_item_bus_info, parent, false);

            return new StepViewHolder(view , 1);
        }else if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.step_item, parent, false);

            return new StepViewHolder(view , 2);
        }else if(viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.step_item_final, parent, false);

            return new StepViewHolder(view , 3);
        }else if(viewType == 4) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.step_item_version, parent, false);

            return new StepViewHolder(view , 4);
        }else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.step_item_stop, parent, false);

            return new StepViewHolder(view , 0);
        }
    }


    @Override
    public int getItemCount() {
        return (this.steps != null ? this.steps.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list fall back to type 0.
        if(this.steps != null && this.steps.size() > position){
            return this.steps.get(position).type;
        }
        return 0;
    }

}
