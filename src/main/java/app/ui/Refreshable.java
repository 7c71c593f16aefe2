package app.ui;

public interface Refreshable
{
    void refresh();
}
