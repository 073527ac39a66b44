/*
 * Lists saved favorites, with each row showing the name and offering edit and delete buttons.
 * Every action goes to the DestinationFragment. Edit starts AddFavoriteActivity for a result with
 * request code 200, carrying the Favorite under "favorito". Delete asks the fragment to confirm,
 * and tapping the label asks it to select that favorite.
 */
package com.mx.aldador.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.businfo.DestinationFragment;

import com.mx.aldador.AddFavoriteActivity;
import com.mx.aldador.R;
import com.mx.aldador.utils.FavoritesDatabase.Favorite;

import java.util.List;

public class FavoriteAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Favorite> items;

    /**
     * With a null context, getView returns null instead of a row.
     */
    private Context context;

    private DestinationFragment fragment;

    public FavoriteAdapter(Context context, DestinationFragment fragment, List<Favorite> favoriteList) {
        this.items = favoriteList;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Rows never look items up through getItem or getItemId. Each row's lambdas capture their
        // Favorite directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (this.context == null) return null;

        // A fresh row is inflated on every call, so listeners from an earlier position never carry
        // over.
        View view = LayoutInflater.from(this.context).inflate(R.layout.favorite_item_test, parent, false);

        // A position past the end leaves the inflated row empty and without listeners.
        if (position < this.items.size()) {
            Favorite fav = this.items.get(position);

            TextView tv = view.findViewById(R.id.item_favorite_label);
            tv.setText(fav.name);

            view.findViewById(R.id.edit_button).setOnClickListener(v -> {
                openEdit(fav, v);
            });
            view.findViewById(R.id.delete_button).setOnClickListener(v -> {
                deleteFavorite(fav, v);
            });

            view.findViewById(R.id.item_favorite_label).setOnClickListener(v -> {
                onFavoriteSelected(fav, v);
            });
        }

        return view;
    }

    private void openEdit(Favorite fav, View v) {
        Intent intent = new Intent(context, AddFavoriteActivity.class);
        Bundle b = new Bundle();
        // The Favorite is put in the bundle as a Serializable under "favorito", so it must be
        // Serializable.
        b.putSerializable("favorito", fav);
        intent.putExtras(b);
        Fragment fragment = this.fragment;
        // Starting from the fragment sends result code 200 to the fragment's onActivityResult.
        // With no fragment, nothing opens.
        if (fragment != null) fragment.startActivityForResult(intent,  200);
    }

    private void deleteFavorite(Favorite fav, View v) {
        if (this.fragment != null) this.fragment.confirmDeleteFavorite(fav);
    }

    private void onFavoriteSelected(Favorite fav, View v) {
        if (this.fragment != null) this.fragment.selectFavorite(fav);
    }

    @Override
    public void onClick(View v) {

    }
}
