/*
 * Shows a checklist of buses drawn from one or more lists, laid end to end as one flat
 * RecyclerView list. getItemCount adds up the list sizes, and onBindViewHolder turns a flat
 * position into a list and an index within it. Tapping a row flips its checkbox, adds or removes
 * the bus's unitNumber in the adapter's selected set, and reports the change to a
 * BusCheckListener.
 */
package com.mx.aldador.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mx.aldador.R;
import com.mx.aldador.utils.EconomicRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BusSelectionAdapter extends RecyclerView.Adapter<BusSelectionAdapter.BusViewHolder> {

    /**
     * The lists are shown one after another in array order. Every flat position falls in exactly
     * one of them.
     */
    private List<EconomicRecord>[] sections;
    private BusCheckListener listener;

    // Ids of the checked buses, so a recycled row shows the state of the bus it now holds.
    private Set<Long> selected = new HashSet<>();

    public BusSelectionAdapter(List<EconomicRecord> buses, BusCheckListener listener) {
        // A single list is wrapped in a one-element array, so binding and counting work the same
        // way for both constructors.
        this.sections = new List[1];
        this.sections[0] = buses;
        this.listener = listener;
    }


    public BusSelectionAdapter(List<EconomicRecord>[] buses, BusCheckListener listener) {
        this.sections = buses;
        this.listener = listener;
    }

    @Override
    public BusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alert, parent, false);

        return new BusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BusViewHolder holder, int position) {
        try {
            if (this.sections != null) {
                // p starts as the flat position and loses the size of each list it passes.
                // Example: with lists of sizes 3 and 2, position 4 passes the first list (p
                // becomes 1) and binds index 1 of the second.
                int p = position;
                for (int i = 0; i < sections.length; i++) {
                    List<EconomicRecord> buses = sections[i];
                    if (p < buses.size()) {
                        EconomicRecord bus = buses.get(p);
                        holder.busName.setText(bus.label);
                        // The check state comes from the selected set, not from the holder, so a
                        // recycled row never shows the previous bus's check.
                        holder.checkBox.setChecked(selected.contains(bus.unitNumber));
                        // The listener is set again on every bind, so a tap acts on the bus the
                        // holder shows now.
                        holder.rootView.setOnClickListener((View v) -> {
                            toggleSelection(holder, bus, v);
                        });
                        break;
                    } else {
                        p = p - buses.size();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * The checkbox's current state picks the direction, and the listener is called before the set
     * changes. With a null listener a tap changes nothing.
     */
    private void toggleSelection(BusViewHolder holder, EconomicRecord bus, View v) {
        if (listener != null) {
            if (!holder.checkBox.isChecked()) {
                listener.onBusSelected(bus.unitNumber);
                selected.add(bus.unitNumber);
                holder.checkBox.setChecked(true);
            } else {
                listener.onBusDeselected(bus.unitNumber);
                selected.remove(bus.unitNumber);
                holder.checkBox.setChecked(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: lists of sizes 3 and 2 give 5. If any list is null, the exception is caught and
        // the count is 0.
        if (this.sections != null) {
            int size = 0;
            try {
                for (int i = 0; i < sections.length; i++) {
                    List<EconomicRecord> buses = sections[i];
                    size += buses.size();
                }
                return size;
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public class BusViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView busName;
        CheckBox checkBox;

        public BusViewHolder(View view) {
            super(view);
            this.rootView = view;
            busName = view.findViewById(R.id.bus_name);
            checkBox = view.findViewById(R.id.checkBox);
        }
    }

    /**
     * Both callbacks receive the unitNumber of the bus that was toggled.
     */
    public interface BusCheckListener {
        void onBusSelected(Long clave);
        void onBusDeselected(Long clave);
    }
}
