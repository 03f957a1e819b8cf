public interface Callback {
    public void onSelect(MenuItem item, int itemCount, int selectionType);
}
