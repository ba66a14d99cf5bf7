/*
 * STAND-IN: the speaker device class that Browser rings its bell through. No served package holds
 * org.sikuli.api.audio.DesktopSpeaker, so this small replacement plays a WAV file through
 * javax.sound.sampled and, where it can't (no network, no sound device), prints the failure.
 */
package org.sikuli.api.audio;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class DesktopSpeaker {

	public void play(URL url) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
			Clip clip = AudioSystem.getClip();
			clip.open(in);
			clip.start();
		} catch (Exception e) {
			System.out.println("DesktopSpeaker: can't play " + url + ": " + e);
		}
	}
}
