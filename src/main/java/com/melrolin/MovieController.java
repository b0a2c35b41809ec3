package com.melrolin;

import java.awt.Rectangle;
import java.net.URL;

/**
 * Facade over the player. Setters that change content restart playback when auto play is on.
 */
public class MovieController
extends ImPlayer
{
	
	private boolean autoPlay;
	private String movieUrl;
	
	private String movieTitle;
	
	private int trackIndex;
	
	private int rangeX;
	
	private int rangeY;
	private int videoIndex;
	
	public MovieController() {
		this.autoPlay = true;
		this.movieUrl = "file:///c:/";
		this.movieTitle = "";
		this.trackIndex = 1;
		this.videoIndex = 1;
	}

	
	public final void playIfEnabled() {
		if (this.autoPlay) {
			start();
		}
	}
	
	public final void reloadMovie() {
		invalidateFrame();
	}
	
	public final Rectangle getBounds() {
		return bounds();
	}
		
	public final int getDuration() {
		return this.duration;
	}
	
	public final int getTrackIndex() {
		return this.trackIndex;
	}
	
	public final int getTrackRate() {
		// Track elements are addressed at trackIndex + 7, while field text and member names use
		// trackIndex itself.
		return getRate(this.trackIndex + 7);
	}
	
	public final String getTrackTitle() {
		ImList element = getElement(this.trackIndex + 7);
		if (element != null)
			return (String)element.getValue(5);
		return "";
	}
	
	public final String getTrackLocation() {
		String str = getFieldText(this.trackIndex);
		if (str == null) {
			str = "";
		}
		return str;
	}
	
	public final int getTrackDuration() {
		return getElementDuration(this.trackIndex + 7);
	}
	
	public final int getCurrentTime() {
		return this.currentFrame;
	}
	
	public final int findTrackIndex(String str) {
		return findResource(4, str);
	}
	
	public final int getRangeIndex() {
		// spriteAt returns -1 when nothing is hit, and that is reported as 0.
		int i = spriteAt(this.rangeX, this.rangeY, 0);
		if (i == -1) {
			i = 0;
		}
		return i;
	}
	
	public final int getVideoWidth() {
		return spriteProperty(this.videoIndex, 11);
	}
	
	public final int getVideoHeight() {
		return spriteProperty(this.videoIndex, 12);
	}
	
	public final int getVideoFrameCount() {
		return getFrameCount(this.videoIndex);
	}
	
	public final int getVideoValue(int index, int frame) {
		return getElementValue(this.videoIndex, index, frame);
	}
	
	public final int getCurrentFrame() {
		ImVi video = getVideo(this.videoIndex);
		if (video == null)
			return 0;
		// where it was started, and what it has played since (nothing before its first samples)
		AudioStreamBase stream = video.stream;
		boolean started = video.isReady() && (stream.position > 0);
		return video.position + (started ? stream.getPlaybackFrames() : 0);
	}
	
	public final boolean isVideoPlaying() {
		ImVi video = getVideo(this.videoIndex);
		if (video == null)
			return false;
		return video.isReady();
	}
	
	public final void prefetchChunk() {
		super.prefetchChunk();
	}
	
	public final void setAutoPlay(boolean enabled) {
		// Only a change has any effect. Turning auto play on starts playback at once.
		if (enabled != this.autoPlay) {
			this.autoPlay = enabled;
			if (enabled) {
				playIfEnabled();
			}
		}
	}
	
	public final void setTrackIndex(int index) {
		this.trackIndex = index;
	}
	 
	
	// Copies the data of the given track to the end of the first chunk and points the current track at it.
	public final void appendTrack(int fromTrack) {
		ImList target = createElement(this.trackIndex + 7);
		ImList source = getElement(fromTrack + 7);
		if ((target == null) || (source == null)) {
			return;
		}
		target.setInt(9, source.getInt(9));
		// Chunk 0 is filled before its size is read, so the copy is appended after all of its
		// current data.
		fillChunk(0, this.chunkSizes[0]);
		int end = this.chunkSizes[0];
		target.setInt(11, end);
		openResource(fromTrack + 7);
		int length = elementLength();
		target.setInt(7, length);
		// Grows with 5000 bytes of slack so that later appends need not reallocate every time.
		if (chunkData[0].length - end < length) {
			byte[] grown = new byte[chunkData[0].length + length + 5000];
			System.arraycopy(chunkData[0], 0, grown, 0, chunkData[0].length);
			chunkData[0] = grown;
		}
		// Copies the opened resource's bytes from dataOffset to the former end of chunk 0. The
		// target element records that end at 11 and the length at 7.
		System.arraycopy(chunkData[0], this.dataOffset, chunkData[0], end, length);
		this.chunkSizes[0] += length;
		// Marks the appended bytes as already loaded.
		this.chunkFill[0] = this.chunkSizes[0];
		closeResource();
	}
	
	public final void setTrackLocation(String location) {
		setFieldText(this.trackIndex, location);
		playIfEnabled();
	}
	
	public final void setTrackTitleString(String title) {
		setTrackIndex(findResource(4, title));
	}
	
	public final void setTrackKey(String key) {
		if (setMemberName(this.trackIndex, key)) {
			playIfEnabled();
		}
	}
	
	public final void setVolume(int value) {
		setTrackValue(0, 134217727, value);
	}
	
	public final void setTrackValue(int first, int second, int value) {
		setElementValue(this.trackIndex, first, second, value);
		playIfEnabled();
	}
	
	public final void setMovieUrl(URL base, String url) {
		// Null-aware comparison. It reloads only when the URL actually changes, and stops only if
		// a movie was set before.
		if (this.movieUrl == null ? url != null : !this.movieUrl.equals(url)) {
			if (this.movieUrl != null) {
				stop();
			}
			this.movieUrl = url;
			if (url != null) {
				try {
					if (load(base, url)) {
						rewind();
						playIfEnabled();
					}
				} catch (Error error) {
					System.out.println("setMovieURL: " + error.getMessage());
				}
			}
		}
	}
	
	public final void jumpTo(int time) {
		// Stops before seeking. Playback resumes only when auto play is on.
		stop();
		seekTo(time);
		playIfEnabled();
	}
	
	public final void setRange(int x, int y) {
		this.rangeX = x;
		this.rangeY = y;
	}
	
	public final void setSize(int width, int height) {
		applySize(width, height);
	}
	
	public final void setVideoIndex(int index) {
		this.videoIndex = index;
	}
	
	public final void setFrameRate(int rate) {
		applyFrameRate(rate);
		playIfEnabled();
	}
	
	public final void setVideoWidth(int width) {
		// Playback is stopped around the element change and resumed only when auto play is on.
		stopIfRunning();
		setElementInt(this.videoIndex, 11, width);
		playIfEnabled();
	}
	
	public final void setVideoHeight(int height) {
		stopIfRunning();
		setElementInt(this.videoIndex, 12, height);
		playIfEnabled();
	}
	
	public final void setVideoName(String name) {
		setVideoTimeScale(findResource(4, name));
	}
	
	public final void setVideoTimeScale(int value) {
		stopIfRunning();
		setElementInt(this.videoIndex, 14, value);
		playIfEnabled();
	}
	
	public final void setVideoPlaying(boolean playing) {
		ImVi video = getVideo(this.videoIndex);
		// Nothing happens when the video is already in the requested state.
		if ((video == null) || (video.isReady() == playing))
			return;
		if (playing)
			video.start();
		else
			video.stop();
	}
	
	public final void setVideoTimeValue(int value) {
		setElementTime(this.videoIndex, value);
		playIfEnabled();
	}
	
	public final void setVideoVolume(int value) {
		ImVi video = getVideo(this.videoIndex);
		if (video != null) {
			video.setVolume(value);
		}
	}
	
	public final void setVideoBalance(int value) {
		ImVi video = getVideo(this.videoIndex);
		if (video != null) {
			video.setVolume(value);
		}
	}
	
	public final int getRunningTime() {
		// Reading the running time also decodes pending commands and may start playback.
		decodeCommands();
		playIfEnabled();
		return this.runningTime;
	}
	
	private void stopIfRunning() {
		// Calls the superclass stop directly, skipping any override of stop.
		if (this.running) {
			super.stop();
		}
	}
}
