/*
 * Starts MainActivity through MainActivityTest's helpers and prints the address bar, the page URL
 * and each laid-out news row.
 */
package com.elritec.hd;

import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher: runs MainActivity in Robolectric, its host here, and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws InterruptedException {
        MainActivityTest screen = new MainActivityTest();
        // JUnit runs no @Before or @BeforeClass method of MainActivityTest here, so start is
        // called by hand and startApi never runs.
        screen.start();
        RecyclerView news = screen.news(null);
        System.out.println("Address bar: " + screen.address.getText());
        System.out.println("Page: " + screen.url());
        for (int i = 0; i < news.getChildCount(); i++) {
            System.out.println("News: " + MainActivityTest.row(news, i));
        }
    }
}
