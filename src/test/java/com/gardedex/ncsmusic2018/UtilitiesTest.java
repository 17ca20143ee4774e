/*
 * Tests TimeFormatter's minutes-and-seconds text and Blinker's repeating runs on the main looper.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void formatsMinutesAndPaddedSeconds() {
		// 999 ms is 0 whole seconds, giving 0:00; 65432 ms is 65 s, giving 1:05; 3700000 ms is
		// 3700 s, giving 61:40, with no hours field.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65432));
		assertEquals("61:40", TimeFormatter.format(3700000));
	}

	@Test
	public void blinkerRepeatsOnTheLooperUntilStopped() {
		final int[] runs = {0};
		Blinker blinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		});
		blinker.start();
		// A second start must not add another repeating chain, since the count after 1.6 seconds
		// is still 3.
		blinker.start();
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		assertEquals(3, runs[0]);

		blinker.stop();
		// Five more seconds after stop add no runs, so stop removes every pending run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(3, runs[0]);
	}
}
