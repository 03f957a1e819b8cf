/**
 * Receives the chosen menu item together with an item count and a selection type.
 */
public interface Callback {
    public void onMenuAction(MenuItem item, int itemCount, int selectionType);
}
