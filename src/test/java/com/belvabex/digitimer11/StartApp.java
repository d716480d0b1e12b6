package com.belvabex.digitimer11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (the README's start command): launches the
 * launcher activity and prints what the scoreboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Board.launch();
        System.out.println("Scoreboard: " + Board.board());
    }
}
