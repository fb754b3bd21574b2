/*
 * Stand-in for MicroEmulator 2.0.4's wav player, whose getState() answers 0 whatever is done to it:
 * this one plays the wav through javax.sound's Clip. It is compiled apart from the game and put
 * ahead of MicroEmulator's jar on the classpath, so that Manager.createPlayer makes this one.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.MIDletBridge;

class SampledAudioPlayer implements Player, LineListener {

    private final Vector listeners = new Vector();
    private Clip clip;
    private String contentType;
    private int loopCount = 1;
    private volatile int state = UNREALIZED;

    public boolean open(InputStream is, String type) {
        contentType = type;
        try {
            clip = AudioSystem.getClip();
            clip.addLineListener(this);
            clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(is)));
            return true;
        } catch (Exception ex) {
            clip = null;
            return false;
        }
    }

    public void realize() throws MediaException {
        if (clip == null) {
            throw new MediaException("wav not opened");
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            clip.loop(loopCount == -1 ? Clip.LOOP_CONTINUOUSLY : loopCount - 1);
        }
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
            notifyListeners(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
    }

    // the clip stops by itself at its end
    public void update(LineEvent event) {
        if (event.getType() == LineEvent.Type.STOP && state == STARTED) {
            state = PREFETCHED;
            clip.setFramePosition(0);
            notifyListeners(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        if (clip != null) {
            clip.close();
        }
        MIDletBridge.removeMediaPlayer(this);
        notifyListeners(PlayerListener.CLOSED, null);
    }

    private void notifyListeners(String event, Object eventData) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, eventData);
        }
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public int getState() {
        return state;
    }

    /**
     * Returns the requested time rather than the time actually reached, and has no state check,
     * unlike the JSR-135 Player.
     */
    public long setMediaTime(long now) {
        clip.setMicrosecondPosition(now);
        return now;
    }

    public long getMediaTime() {
        return clip.getMicrosecondPosition();
    }

    public long getDuration() {
        return clip.getMicrosecondLength();
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * No checks here, unlike the JSR-135 Player, which throws IllegalStateException while started
     * and IllegalArgumentException for a count of 0; a new count only takes effect at the next
     * start.
     */
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public Control getControl(String controlType) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }
}
