package unnamed;

/**
 * Told of a ScrollListCanvas's selection and keys.
 */
public interface ListListener {

    void onSelectionChanged(ScrollListCanvas canvas);

    /** FIRE or a double tap on the selected row */
    void onItemSelected(ScrollListCanvas canvas);

    /** event: 1 pressed, 2 repeated, 3 released */
    void onKey(ScrollListCanvas canvas, int keyCode, int event);
}
