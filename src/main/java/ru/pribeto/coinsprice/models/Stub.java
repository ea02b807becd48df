package ru.pribeto.coinsprice.models;

/**
 * Holds one int, id_caption, set by the constructor.
 */
public class Stub {

    public int id_caption;

    public Stub(int _id_caption)
    {
        id_caption = _id_caption;
    }
}
