package com.mx.aldador.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FavoritesDatabaseTest {

    /**
     * A favorite is handed to AddFavoriteActivity as a Serializable extra.
     */
    @Test
    public void favoriteSurvivesSerialization() throws Exception {
        FavoritesDatabase.Favorite favorite = new FavoritesDatabase.Favorite();
        favorite.id = 3;
        favorite.name = "Casa";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(favorite);
        FavoritesDatabase.Favorite copy = (FavoritesDatabase.Favorite)
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Casa", copy.name);
        assertEquals(3, copy.id);
    }
}
