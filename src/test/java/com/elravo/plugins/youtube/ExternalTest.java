/*
 * Checks that each youtube host line starts the standalone player once, with its developer key,
 * its video or playlist id and its autoplay flag among the printed extras.
 */
package com.elravo.plugins.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravo.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class ExternalTest {
    @Test
    public void videoAndPlaylistStartThePlayerWithTheirArguments() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Closing the host at the end of the try block happens before output is read.
        try (Host host = new Host(new PrintStream(output, true))) {
            host.line("activity create");
            host.line("youtube video key-1 vid-1 true");
            host.line("youtube playlist key-2 list-2 false");
        }
        String printed = output.toString();
        assertTrue(printed, printed.contains("started youtube.standalone.PLAY autoplay=true developer_key=key-1 lightbox_mode=false start_time_millis=0 video_id=vid-1\n"));
        assertTrue(printed, printed.contains("started youtube.standalone.PLAY autoplay=false developer_key=key-2 lightbox_mode=false playlist_id=list-2 start_index=0 start_time_millis=0\n"));
        // Splitting on "started " gives one more part than there are matches, so this asserts that
        // exactly two players were started.
        assertEquals(2, printed.split("started ").length - 1);
    }
}
