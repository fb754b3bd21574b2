/*
 * Plays short WAV effects and MIDI music through the MIDP Mobile Media API, with one static player
 * for effects and one for music. Effect requests start a background thread that runs _playSound,
 * so the caller never waits for a player to be created or prefetched. The object is also the
 * PlayerListener for both players: playerUpdate closes them when they stop or finish and clears
 * the static references once they report CLOSED. The on/off flags and volumes are static, so State
 * can load and save them and every instance sees the same values.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Handles playing sounds/music with platform MMA API.
 */
class Sounds implements PlayerListener {

    /**
     * Checked both when an effect is requested and again inside the worker thread, so turning
     * sounds off also skips a request that was already queued.
     */
    public static boolean soundsOn;
    public static byte soundsVol;
    /**
     * Priority of the effect now held in soundPlayer; a new effect must have a strictly higher
     * value to replace it.
     */
    private static int currentSoundPriority = 0;
    private static String sndRes;
 
    /**
     * Maps effect ids 0 to 10 to WAV resource paths in the jar root; any other id gives an empty
     * path.
     */
    static String getSoundFile(int sndID) {
        switch (sndID) {
            case 0:
                return "/p1.wav";
            case 1:
                return "/p2.wav";
            case 2:
                return "/p3.wav";
            case 3:
                return "/p4.wav";
            case 4:
                return "/h1.wav";
            case 5:
                return "/h2.wav";
            case 6:
                return "/h3.wav";
            case 7:
                return "/n1.wav";
            case 8:
                return "/n2.wav";
            case 9:
                 return "/n3.wav";
            case 10:
                 return "/b1.wav";
            default:
            
            return "";
        }
    }

    void playSoundTest() {
        stopMusic();
    }

    void playSound_Pop() {
            // Integer division by 100 turns the random value into an effect id, e.g. 250 / 100 =
            // 2, which selects /p3.wav.
            playSound(SOUND_PLAYER_A, Common.getRandomUInt(400) / 100, SOUND_PRIORITY_LOW);
    }

    void playSound_Bounce() {
                    // Id 10 maps to /b1.wav in getSoundFile.
                    playSound(SOUND_PLAYER_B, 10, SOUND_PRIORITY_LOW);
    }

    void playMusic_LevelWon() {
        playSong("/mlw.mid", 1);
    }

    void playMusic_LevelLost() {
        playSong("/mll.mid", 1);
    }

    void playMusic_LevelSelection() {
        // A count of -1 makes the track loop without end, both through setLoopCount and through
        // the restart in playerUpdate.
        playSong("/mls.mid", -1);
    }

    void playMusic_LevelStart() {
        playSong("/mlst.mid", 1);
    }

    void playMusic_Achievement() {
        playSong("/mac.mid", 1);
    }

    void playMusic_MainMenu() {
        // Skipping the call while a track is running keeps the current music going instead of
        // restarting it.
        if (musicPlaying() == false) {
            playSong("/mm.mid", -1);
        }
    }

    Sounds() {
        soundPlayer = null;
    }
    // sound player
    final static int SOUND_PLAYER_A = 0;
    final static int SOUND_PLAYER_B = 1;

    final static int SOUND_PRIORITY_LOW = 0;

    public static boolean musicOn;
    public static byte musicVol;

    /**
     * Handles events for both players by identity: END_OF_MEDIA or STOPPED leads to close(), and
     * the CLOSED event that close() raises is where the static reference is set to null. Events
     * from any other player are ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (player == soundPlayer) {
            if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
                soundPlayer.close();
                soundPlayer = null;
            } else {
                if (event.compareTo(PlayerListener.STOPPED) == 0) {
                    soundPlayer.close();
                } else if (event.compareTo(PlayerListener.CLOSED) == 0) {
                    soundPlayer = null;
                }
            }
        }
        if (player == musicPlayer) {
            if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
                // For an endless track, the music is rewound, its volume is set again and it is
                // started, and the method returns so the player is not closed.
                if (iMusicLoop == -1) {
                    try {
                        musicPlayer.setMediaTime(0);
                        setMusicVol(musicVol);
                        musicPlayer.start();
                    } catch (Exception ex) {
                    }
                    return;
                }
                musicPlayer.close();
            } else {
                if (event.compareTo(PlayerListener.STOPPED) == 0) {
                    musicPlayer.close();
                } else if (event.compareTo(PlayerListener.CLOSED) == 0) {
                    musicPlayer = null;
                }
            }
        }
    }

    // SFX
    public void playSound(final int playerSlot, final int sndID, final int priority) {
        System.out.println("playSound() - in");
        if (soundsOn == false) {
            System.out.println("playSound() - skipped");
            return;
        }
        // At most one worker thread runs at a time; a request made while the previous thread is
        // still alive is dropped, not queued.
        if (thSoundPlayer != null) {
            if (thSoundPlayer.isAlive() == true) {
                return;
            }
        }
        thSoundPlayer = new Thread() {
            public void run() {
                _playSound(playerSlot, sndID, priority);
            }
        };
        thSoundPlayer.start();
        System.out.println("playSound() - out");
    }
    private static InputStream is = null;
    private static int currentSound = -1;

    static final void releaseInputStream() {
        if (is == null) {
            return;            
        }
        try {
            is.close();
        } catch (Throwable ex) {
        }
        is = null;
        System.gc();
    }

    /**
     * Runs on the worker thread: it resolves the resource path, decides whether the current effect
     * may be interrupted, reuses or replaces the player, and starts it.
     */
    final void _playSound(int playerSlot, int sndID, int priority) {
        if (soundsOn == false) {
            return;
        }
        sndRes = getSoundFile(sndID);
        releaseInputStream();
        try {
            if (soundPlayer != null) {
                // With both sounds at SOUND_PRIORITY_LOW, 0 <= 0 holds, so a new effect is dropped
                // for as long as soundPlayer is still set.
                if (priority <= currentSoundPriority) //Low priority sound?
                {
                    return;                    
                }
            }
            stopSoundPlayer(soundPlayer);
            if (soundPlayer != null) {
                // A player left over from the same id is kept for reuse; a player for another id
                // is closed so that a new one can be built from the other resource.
                if (currentSound != sndID) {
                    destroySoundPlayer(soundPlayer);
                }
            }
            if (soundPlayer == null) {
                is = this.getClass().getResourceAsStream(sndRes);
                soundPlayer = Manager.createPlayer(is, "audio/x-wav");
                 soundPlayer.addPlayerListener(this);
                soundPlayer.prefetch();                
            }
            // A player that did not reach PREFETCHED is dropped here rather than started.
            if (soundPlayer.getState() != Player.PREFETCHED) {
                soundPlayer = null;
                releaseInputStream();
                return;
            }
            soundPlayer.start();
            currentSoundPriority = priority;
            currentSound = sndID;
        } catch (Throwable ex) {
            Debug.trace("playSound Exception ...");
            Debug.trace(ex.toString());
        }
        // The input stream is closed on every path that reaches the end, including after an
        // exception.
        releaseInputStream();
    }
    private static Player soundPlayer = null;
    private static Thread thSoundPlayer = null;

    // Music Player
    public void playSong(String songFile, int count) {
        if (musicOn == false) {
            return;
        }
        // Any previous track is fully released first, so only one music player exists at a time.
        stopMusic();
        try {
            //if sounds ON then this would still work ?
            stopSounds();
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(songFile),
                    "audio/midi");
            musicPlayer.addPlayerListener(this);
            musicPlayer.realize();
            musicPlayer.prefetch();
            // The volume is applied after prefetch, when the player can supply its VolumeControl,
            // and before start, so the track does not begin at the wrong level.
            setMusicVol(musicVol);
            iMusicLoop = count;
            musicPlayer.setLoopCount(count);
            musicPlayer.start();
        } catch (Throwable ex) {
            Debug.trace(ex.toString());
        }
    }

    /**
     * Does nothing when no track is loaded; otherwise the level is passed to VolumeControl, which
     * uses the 0 to 100 range.
     */
    public void setMusicVol(int vol) {
        if (musicPlayer != null) {
            VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
            vc.setLevel(vol);
        }
    }
    private static Player musicPlayer = null;
    private static int iMusicLoop;

    public static boolean musicPlaying() {
        if (musicPlayer == null) {
            return false;
        }
        // Tests the STARTED state by masking the value returned by getState.
        return ((musicPlayer.getState() & Player.STARTED) == Player.STARTED);
    }

    /**
     * Stops, deallocates and closes the track, then clears the reference; if any step throws, the
     * exception is swallowed and musicPlayer keeps its old value.
     */
    final void stopMusic() {
        try {
             if (musicPlayer != null) {
                musicPlayer.stop();                
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Throwable ex) {
        }
    }

    void stopSounds() {
        stopSoundPlayer(soundPlayer);
    }

    /**
     * Stops a started player, then spins until its state leaves STARTED, so when it returns the
     * player is no longer running.
     */
    static void stopSoundPlayer(Player t) {
        if (t == null) {
            return;            
        }
        if (t.getState() == Player.STARTED) {
            try {
                t.stop();
                while ((t != null) && (t .getState() == Player.STARTED )){
                }
            } catch (Throwable ex) {
                Debug.trace(ex.toString());
            }
        }
        while (t .getState() == Player.STARTED) {
        }
    }

    /**
     * Only a player in PREFETCHED state is closed, which is the state a started player falls back
     * to once it has been stopped.
     */
    void destroySoundPlayer(Player t) {
        if (t.getState() != Player.PREFETCHED) {
            return;
        }
        t.close();
    }
}
