/*
 * Launches MyActivity through AppTestBase and runs the services it queued. It then waits until the
 * price server has recorded a push registration, and prints that registration, the action bar
 * title and each row of the category list.
 */
package ru.pribeto.coinsprice;

import android.widget.ListView;

import org.junit.Test;

/**
 * Starts the app in its host (Robolectric) over the sample data and prints what the screen shows.
 * Run with: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
    @Test
    public void showStartScreen() throws Exception {
        MyActivity activity = launch().get();
        System.out.println("Services started: " + runStartedServices());
        // The registration arrives asynchronously, so without this wait the next line could print
        // an empty list.
        waitFor(() -> !server.registrations.isEmpty());
        System.out.println("Push registration sent: " + server.registrations);
        System.out.println("== " + activity.getActionBar().getTitle() + " ==");
        for (String row : rows((ListView) activity.findViewById(R.id.listCategory))) System.out.println(row);
    }
}
