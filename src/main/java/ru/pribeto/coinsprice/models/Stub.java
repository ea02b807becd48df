package ru.pribeto.coinsprice.models;

/**
 * A caption row in the price and news lists: id_caption is the string resource it shows.
 */
public class Stub {

    public int id_caption;

    public Stub(int _id_caption)
    {
        id_caption = _id_caption;
    }
}
